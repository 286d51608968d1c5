package com.welvaren.lagurepvblikoffline;

/**
 * Reports changes of the download cache's entries to the screen that shows the playlist.
 */
public interface PlaylistCallback {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
