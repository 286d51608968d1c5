package com.welvaren.lagurepvblikoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it shows no ad and leaves the ad layout empty,
 * so that the screen's own code runs as it does beside a real ad network.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showAd(final Activity activity, final LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
