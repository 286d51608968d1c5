package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (a stored
 * download, else a bundled asset) into the shared storage folder for that kind of sound, adds the
 * copy to the media store as that kind and makes it the default. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.welvaren.lagurepvblikoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try (InputStream in = openAudio(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Any failed step answers ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * The track's stored download, else its bundled asset (under the playlist's folder when set).
     */
    private InputStream openAudio(final AudioItem item, final String folder) throws IOException {
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        if ((cacheMap != null) && cacheMap.isStored(item.url)) {
            return new FileInputStream(cacheMap.getPath(item.url));
        }
        if (!item.isAsset()) {
            throw new FileNotFoundException("Not downloaded: " + item.url);
        }
        return getAssets().open(item.assetPath(folder));
    }

    /**
     * Writes the audio into the shared folder of its kind and adds it to the media store as that
     * kind. From Android 10 the media store places the file itself and refuses a path; before it,
     * the file is written here and the store is told its path.
     */
    private Uri store(final InputStream in, final AudioItem item, final int type) throws IOException {
        final String directory;
        final String kind;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        final String name = Uri.parse(item.url).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(kind, true);
        final ContentResolver resolver = getContentResolver();
        final Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        return uri;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try (OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }
}
