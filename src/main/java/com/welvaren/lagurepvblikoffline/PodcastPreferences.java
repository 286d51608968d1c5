/*
 * Reads the player type saved in the private "PodcastPreferences" store, or STREAM when none is
 * saved.
 */
package com.welvaren.lagurepvblikoffline;

import android.content.Context;

/**
 * The player's stored settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        // Enum valueOf throws IllegalArgumentException for a stored string that names no
        // PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
