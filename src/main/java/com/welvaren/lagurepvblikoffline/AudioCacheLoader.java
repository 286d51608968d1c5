package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files, registers the map under that
 * name in AudioCacheService and answers LOADED; a missing file (or one already found missing)
 * answers FILE_NOT_FOUND, an unreadable one ERROR. MERGE_AND_DELETE is handed back as given.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.welvaren.lagurepvblikoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        if (AudioCacheService.isNotFound(this, filename) || !new File(getFilesDir(), filename).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.putCacheMap(filename, read(this, filename));
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, new Intent("com.welvaren.lagurepvblikoffline.AudioCacheLoader.broadcast." + result)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(new File(context.getFilesDir(), filename))))) {
            return AudioCacheMap.read(in);
        }
    }
}
