package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME in AudioCacheService to the file of that name in
 * the app's private files, and answers SAVED, or ERROR when there is no such map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.welvaren.lagurepvblikoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts it as a foreground service, which must show a notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        broadcast(this, new Intent("com.welvaren.lagurepvblikoffline.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename));
    }

    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void broadcast(Context context, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Writes a copy beside the file first, so that a failed write leaves the old file whole.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        File file = new File(context.getFilesDir(), filename);
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            cacheMap.write(out);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }
}
