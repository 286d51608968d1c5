package com.welvaren.lagurepvblikoffline;

/**
 * TODO(cache) skeleton.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    PlaylistCallback.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) { return false; }
    public boolean isStored(String key) { return false; }
    public String getPath(String key) { return ""; }
    public void setPath(String key, String path) { }
    public void setDownloaded(String key, boolean value) { }
    public void setStatus(String key, CacheItem.Status status) { }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public void setProgress(String key, int progress) { }
    public void mergeFrom(AudioCacheMap other) { }
    public String getDirectory() { return ""; }
    public String createPath(String key) { return ""; }
}
