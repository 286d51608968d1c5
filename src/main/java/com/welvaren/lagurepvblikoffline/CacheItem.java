package com.welvaren.lagurepvblikoffline;

/**
 * One entry of the download cache: whether the track's file is downloaded, where it is stored,
 * what is happening to it now, and the playback position kept for it.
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

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
