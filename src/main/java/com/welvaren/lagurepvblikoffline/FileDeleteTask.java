package com.welvaren.lagurepvblikoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the callback true on the main thread when none of
 * them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(final ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
