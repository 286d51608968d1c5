/*
 * Keeps an in-memory cache map of downloaded audio entries for one current cache file and drives
 * helper services around it: FileDownloader fetches files, AudioCacheSaver writes the map,
 * AudioCacheLoader reads one back, and AudioCacheUpdater updates entries that belong to a cache
 * file other than the current one. Requests arrive as start-command actions or as direct calls
 * through the binder, and results come back as local broadcasts that four inner receivers turn
 * into status changes on the map and into this service's own AudioCache broadcasts. A static
 * registry keyed by filename holds cache maps, and startSaver puts the map there before starting
 * the saver because the intent carries only the filename. activeCount and pendingDownloads follow
 * downloads in flight, so that when the last one ends the map is saved and the foreground
 * notification is removed.
 */
package com.welvaren.lagurepvblikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistCallback {

    /**
     * Registry from cache filename to map, shared by every instance and created lazily by
     * putCacheMap; it is null until the first put, and getCacheMap returns null until then. A
     * ConcurrentHashMap rejects null values, and that is why putCacheMap removes the entry instead
     * of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Extra listener that statusListener forwards each status change to, after the local
     * broadcast, when it is not null.
     */
    private PlaylistCallback.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started by startDownload that have not yet reported an outcome. It is raised
     * before startForeground and lowered by the receivers, clamped at zero, and when it reaches
     * zero saveCurrent and stopForeground run.
     */
    private int activeCount;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Filename of the save in flight, or empty. startSaver refuses a second save of the same name
     * while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that
     * name.
     */
    private String savingFile;

    /**
     * Name of the cache file that cacheMap belongs to. It is the fallback filename for SAVE_CACHE
     * and LOAD_CACHE and is sent with each download, so the downloader receiver can tell which map
     * a reply belongs to.
     */
    String currentFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a download in flight. The set is created lazily and set back to null whenever it
     * empties, and isPending treats null as empty. startDownload returns early for a key already
     * here.
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the load in flight. loadCache ignores a repeat request for it, and the loader
     * receiver clears it when a non-merge load ends.
     */
    private String loadingFile;
    /**
     * Filename waiting to be loaded once the save in flight ends; the saver receiver loads it on
     * every outcome of that save and then clears it.
     */
    private String queuedFile = "";

    /**
     * Start time of the latest save that reported SAVED, not the time it finished;
     * hasChangedSinceSave compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /** When the save in flight started; a change after it is not in that save. */
    private long saveStartTime;
    /**
     * Set by statusListener on every status change and by the loader receiver after a load, so any
     * of these marks the map as unsaved.
     */
    private long lastChangeTime;

    /**
     * Attached to each map this service creates or adopts. It turns the map's delete results into
     * DELETED broadcasts, or into ERROR broadcasts with the path formatted into the message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer builds a map before onCreate runs. onCreate replaces it only when it
     * is null or the shared EMPTY instance, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stores the map under filename, or removes the entry when the map is null. A null or empty
     * filename does nothing, and the registry is created on the first call that passes that check.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Records, in the private "AudioCacheService" preferences under the key notfound_ followed by
     * the filename, that a cache file is gone. apply writes to disk asynchronously, but the
     * in-memory value can be read at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Reads the flag that markNotFound sets, giving false when the key is absent or the name is
     * empty; this class only ever writes true to it.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }

    /**
     * Example: a change at 1300 while a save that started at 1200 runs; SAVED sets lastSaveTime to
     * 1200, and 1300 > 1200 keeps this true, so the next saveCurrent saves again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts a save of currentFile only if something changed since the last finished save. It is
     * called when the last active download ends and from onDestroy.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or while a save of the same name is in flight.
     * The map is put in the static registry under the filename before the saver is started, and
     * saveStartTime is taken before the start, so changes made during the save count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later the platform expects a service started with startForegroundService
        // to call startForeground shortly after it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Builds the ongoing download notification once and reuses it. Callers set text and progress
     * on this same builder, so a value set earlier stays until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel that onCreate creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the pending set on first use; it is an ArraySet, so adding the same key twice keeps
     * one copy.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioServiceBinder that wraps this service, and clients call the
        // public methods through it.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives AudioCacheMap the application context through a static field before this service
        // creates any map.
        AudioCacheMap.context = getApplicationContext();
        // Notification channels exist only from API 26. Low importance, with no lights, vibration
        // or badge, keeps the progress notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set before onCreate is kept unless it is the EMPTY placeholder. In both cases
        // statusListener is attached so that status changes set lastChangeTime.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onDestroy unregisters it and sets the field back to null. Every filter adds
        // CATEGORY_DEFAULT, which the matching broadcasts carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new instance starts with no load in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START_NOT_STICKY means the system does not recreate the
        // service to redeliver a command if it kills the process.
        String action = intent.getAction();
        if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        }
        else if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // gets the empty name and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // finished save. Without it the save runs anyway, still subject to startSaver's check
            // for a save already in flight.
            boolean ifChanged = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name and a name already
            // loading.
            loadCache(filename);
        }
        else if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE take the entry key from FROM_URI, and the boolean results of
            // startDownload and delete are not used here.
            String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", false);
            PendingIntent startPlayback = intent.getParcelableExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, startPlayback);
        }
        else if (action.equals("com.welvaren.lagurepvblikoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
            delete(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveCurrent runs, so the outcome of any save
        // started here is not tracked by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // The listeners are detached because the map may stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    void saveCache(String filename) {
        // A public entry point with no change check, unlike saveCurrent; an empty name, no map, or
        // a save of the same name in flight still stops it.
        startSaver(filename, cacheMap);
    }

    void broadcastSaved(String filename) {
        // Repeats a finished save of filename to local listeners under this service's own action.
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String filename, String error) {
        // ERROR puts the key or filename under FILE and the text under ERROR_MESSAGE, while SAVED,
        // CANCELLED and LOADED use FILENAME.
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        // Error with no message: FILE is empty and ERROR_MESSAGE is left out. It is used when the
        // source gave no text.
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This accessor and the ones below forward to the current map. When no map is set, as after
     * onDestroy, getters return false, an empty path or CacheItem.empty() and setters do nothing.
     */
    public boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        else {
            return false;
        }
    }

    public boolean isStored(String key) {
        if (cacheMap != null) {
            return cacheMap.isStored(key);
        }
        else {
            return false;
        }
    }

    public String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        else {
            return "";
        }
    }

    public void setDownloaded(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public boolean download(String key) {
        // Plain download with no overwrite and no autoplay. True means started, already cached or
        // already pending.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true for a key already pending, for a stored entry whose file still exists (marked
     * READY and reported by ALREADY_IN_CACHE), or for a new download. Returns false for no map, an
     * empty key, or storage that is not available. With overwrite set, or when the stored file is
     * missing, a new download starts.
     */
    public boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent startPlayback) {
        if (isPending(key)) {
            return true;
        }
        // Built before the checks but shown only when a download actually starts; the text is
        // cleared, and the progress from an earlier download stays on the builder.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && (key != null && key.length() > 0)) {
            if (!overwrite && cacheMap.isStored(key)) {
                final String path = cacheMap.getPath(key);
                final File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI", key);
                    intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageHelper.isAvailable()) {
                // Each increment here is matched by one decrement when the downloader or the
                // updater reports an outcome for the key.
                ++activeCount;
                // startForeground reuses the same id, so all downloads share one notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                String destDir = cacheMap.getDirectory();
                File dir = new File(destDir);
                dir.mkdirs();
                // The target path is stored on the entry before the downloader starts, so getPath
                // returns it while the download runs.
                String destFile = cacheMap.createPath(key);
                cacheMap.setPath(key, destFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI", key);
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares the AUDIO_CACHE_FILENAME of each downloader
                // broadcast with currentFile to decide whether a reply belongs to the current map.
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (startPlayback != null) {
                    intent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY_INTENT", startPlayback);
                }
                intent.putExtra("com.welvaren.lagurepvblikoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.welvaren.lagurepvblikoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The key is added after startService, and from then on a repeat call for it
                // returns at the top of this method.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    boolean isPending(String key) {
        // A null key or a null set counts as not pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI", key);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for no map, an empty key, storage that is not available, or an entry that is
     * not stored. An existing file is deleted in a FileDeleteTask, and the entry is reset and
     * reported only after that succeeds. A file already gone resets the entry at once with no
     * DELETED broadcast. An empty path changes nothing but still returns true.
     */
    public boolean delete(String key) {
        if (cacheMap != null && (key != null && key.length() > 0)) {
            if (!StorageHelper.isAvailable()) {
                return false;
            }
            if (!cacheMap.isStored(key)) {
                return false;
            }
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    // True here only means that the delete task was started; its result arrives
                    // later through the callback.
                    return true;
                }
                else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI", key);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void loadCache(String filename) {
        // Clears queuedFile when it names the file now loading, so the saver receiver does not
        // load it a second time.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Switches to the map registered for filename, reattaches this service's listeners and, when
     * merge is set, calls mergeFrom with the previous map. With no registered map, a new empty map
     * is registered and a load is started, and merge has no effect. currentFile is set last in
     * both cases.
     */
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newAudioCacheMap = getCacheMap(filename);
        if (newAudioCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            newAudioCacheMap.deleteListener = deleteListener;
            newAudioCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && newAudioCacheMap != cacheMap) {
                newAudioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newAudioCacheMap;
        }
        currentFile = filename;
    }

    /**
     * Every status change stamps lastChangeTime, which keeps hasChangedSinceSave true until a
     * save started after it ends in SAVED. The change is then rebroadcast locally and passed to
     * the bound listener, if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welvaren.lagurepvblikoffline.extra.STATUS", status.name());
            // The key goes under FILE, the same extra that ERROR broadcasts use for it.
            intent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Acts only on replies whose filename equals savingFile. Every outcome clears savingFile first
     * and then loads any queued file, so a queued load waits until the save in flight has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Example: a save starts at 500, a change comes at 700 and SAVED arrives at
                    // 900; lastSaveTime becomes 500, which is less than 700, so the map still
                    // counts as changed.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * A downloader reply is handled for the current map when it carries currentFile, or when its
     * key is already in the current map. DOWNLOADED replies not tagged with currentFile are also
     * passed to AudioCacheUpdater. Each action is checked in its own if statement, and an action
     * matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);
            if ("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending even if startDownload did not run for it in this
                    // instance.
                    addPending(key);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI", key);
                    newIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            if ("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent startPlayback = intent.getParcelableExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY_INTENT");
                            if (startPlayback != null) {
                                try {
                                    startPlayback.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // pending is worked out before the key is removed. A reply tagged with
                        // currentFile counts even if the key is not in the set.
                        boolean pending = (isCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            --activeCount;
                            // Clamped: with a count of 1 and two counted replies, the first takes
                            // it to 0, and the second takes it to -1, which is reset to 0; each of
                            // them saves and stops the foreground state.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrent();
                                // Passing true also removes the notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED reply not tagged with currentFile, even when the
                    // current map matched the key above. The updater gets all the downloader
                    // extras plus the cache name, KEY and PATH.
                    if (!isCurrent) {
                        // For dependent cache maps
                        String path = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent newIntent = new Intent("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // extras
                            if (intent != null) {
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            newIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.KEY", key);
                            newIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            if ("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    // The byte counts are given to setProgress as the maximum and the current
                    // value. The text is the last path segment, split on slash first and on
                    // backslash only when there is no slash; /a/b/song.mp3 gives song.mp3.
                    long progress = intent.getLongExtra("com.welvaren.lagurepvblikoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.welvaren.lagurepvblikoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = path.substring(index+1);
                        }
                        else {
                            fileName = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    // Same bookkeeping as DOWNLOADED, but no file is recorded and nothing is
                    // broadcast for a cancelled download.
                    boolean pending = (isCurrent || isPending(key));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.welvaren.lagurepvblikoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries the key; without one, the
                    // version with no message and an empty FILE is sent.
                    if (msg != null && msg.length() > 0) {
                        broadcastError(key, msg);
                    }
                    else {
                        broadcastError();
                    }
                    boolean pending = (isCurrent || isPending(key));
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads tagged with another cache file. SAVED runs
     * autoplay and is re-announced as DOWNLOADED whether or not the key is pending. All three
     * outcomes lower activeCount only for keys still in pendingDownloads, so replies for keys
     * already removed do not lower it twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent startPlayback = intent.getParcelableExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY_INTENT");
                        if (startPlayback != null) {
                            try {
                                startPlayback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key may already have been removed by FileDownloaderReceiver when the
                    // current map also held it; then only the broadcast below is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A MERGE_AND_DELETE load merges another file's map into the
     * current one and removes that file. A plain load is used only if it is for currentFile, and a
     * load for any other name just clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean loadedOrDeleted = false;
                        // For a different file: its registered map takes in the current map's
                        // entries and becomes current under the currentFile name, and the old file
                        // is deleted, marked not found and removed from the registry. If nothing
                        // is registered under it, nothing changes and no broadcast is sent.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap newAudioCacheMap = getCacheMap(filename);
                            if (newAudioCacheMap != null) {
                                newAudioCacheMap.deleteListener = deleteListener;
                                newAudioCacheMap.statusListener = statusListener;
                                if (newAudioCacheMap != cacheMap && cacheMap != null) {
                                    newAudioCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newAudioCacheMap;
                                putCacheMap(currentFile, cacheMap);
                                loadedOrDeleted = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the result of the delete is ignored.
                                final File file = getFileStreamPath(filename);
                                final String oldFilename = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(oldFilename);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.putCacheMap(filename, null);
                            }
                        }
                        if (loadedOrDeleted) {
                            // Stamped so the merged map counts as unsaved and the next saveCurrent
                            // writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Takes the map registered under the current name and merges in the
                        // entries that the previous map held while the load was running.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // The file is no longer current, so the result is dropped and only
                        // loadingFile is cleared.
                        loadingFile = "";
                    }
                }
            }
            if ("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.MERGE_AND_DELETE", false);
                // In a merge load, a missing source file is only marked not found. Otherwise a
                // load in flight for that name reports an error with no message.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.welvaren.lagurepvblikoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only a non-merge load in flight for that
                // name is reported and cleared.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
