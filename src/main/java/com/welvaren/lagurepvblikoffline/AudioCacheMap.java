package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URL. Downloads are kept in the audio_cache folder
 * of the app's external files; each change of an entry's status or downloaded flag is reported to
 * the status listener. The worker services read and write it too, so every access is locked.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The application, set by AudioCacheService when it is created; it gives the folder. */
    static Context context;

    PlaylistCallback.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public void setDownloaded(String key, boolean value) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.downloaded == value) {
                return;
            }
            item.downloaded = value;
            status = item.status;
        }
        changed(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        changed(key, status);
    }

    /** A copy of the entry, or an empty one when the key has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Takes the other map's entries, which replace this map's under the same key: the map being
     * replaced holds the newer state.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(theirs);
        }
    }

    public String getDirectory() {
        File dir = (context != null) ? context.getExternalFilesDir("audio_cache") : null;
        return (dir != null) ? dir.getPath() : "";
    }

    /** The URL's file name in the folder, prefixed by the URL's hash so that names never clash. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + ((name != null) ? name : "")).getPath();
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // A download cut off by the save is still wanted: it is kept as queued, which the
            // screen's sync queues again.
            out.writeUTF(((item.status == CacheItem.Status.DOWNLOADING) ? CacheItem.Status.QUEUED : item.status).name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = map.entry(key);
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.Status status) {
        PlaylistCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
