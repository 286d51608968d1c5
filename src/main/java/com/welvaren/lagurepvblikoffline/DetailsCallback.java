package com.welvaren.lagurepvblikoffline;

/**
 * Receives the tags found in a track's file.
 */
public interface DetailsCallback {
    void onDetails(TrackDetails details);
}
