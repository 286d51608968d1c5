package com.welvaren.lagurepvblikoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI with an HTTP GET into TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was given.
 * The file is written beside TO_PATH and moved there only once complete, so a failed or cancelled
 * download leaves nothing at TO_PATH. A CANCEL for a URI stops its downloads that started before
 * the cancel, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.welvaren.lagurepvblikoffline.";

    /** The time of the latest CANCEL for each URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The worker runs one download at a time, so CANCEL is acted on here, on the main thread; it is
     * then queued like any intent and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (key != null) {
                cancels.put(key, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if ((intent.getAction() != null) || (key == null) || (path == null)) {
            return;
        }
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(key, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File temp = new File(path + ".part");
        String result = "ERROR";
        String error = null;
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((code < 200) || (code >= 300)) {
                error = getString(R.string.download_failed, key, code + " " + connection.getResponseMessage());
            }
            else if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error = getString(R.string.download_failed, key, type);
            }
            else if (copy(connection, temp, intent, key, timestamp) && temp.renameTo(new File(path))) {
                result = "DOWNLOADED";
            }
            else if (isCancelled(key, timestamp)) {
                result = "CANCELLED";
            }
            else {
                error = getString(R.string.download_failed, key, path);
            }
        } catch (IOException e) {
            error = getString(R.string.download_failed, key, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        temp.delete();
        if (error != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        }
        broadcast(intent, result);
    }

    /**
     * Copies the body into file, reporting progress about each hundredth of the length (or each
     * 64 KiB when it is unknown). False when cancelled.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent intent, String key, long timestamp)
            throws IOException {
        long total = Math.max(connection.getContentLength(), 0);
        long step = (total > 0) ? Math.max(total / 100, 1) : 65536;
        long done = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (isCancelled(key, timestamp)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                if (done - reported >= step) {
                    reported = done;
                    broadcast(new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
        }
        return !isCancelled(key, timestamp);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelled = cancels.get(key);
        return (cancelled != null) && (cancelled >= timestamp);
    }

    private void broadcast(Intent intent, String result) {
        AudioCacheSaver.broadcast(this, new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtras(intent));
    }
}
