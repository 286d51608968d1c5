package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public interface DetailsCallback {
    void onDetails(TrackDetails details);
}
