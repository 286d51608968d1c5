package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY stored at PATH) in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one: in its registered map, or else in the map read from its file,
 * then writes the file. Answers SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts it as a foreground service, which must show a notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new File(getFilesDir(), filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.welvaren.lagurepvblikoffline.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, new Intent("com.welvaren.lagurepvblikoffline.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent));
    }
}
