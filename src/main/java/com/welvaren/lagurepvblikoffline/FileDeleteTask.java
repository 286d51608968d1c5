package com.welvaren.lagurepvblikoffline;

import android.os.AsyncTask;

/**
 * TODO(cache) skeleton.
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
        return false;
    }
}
