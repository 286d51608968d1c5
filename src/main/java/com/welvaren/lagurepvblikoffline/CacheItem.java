package com.welvaren.lagurepvblikoffline;

/**
 * One entry of the download cache: TODO(cache) skeleton.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    String path = "";
    Status status = Status.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
