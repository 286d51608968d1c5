package com.welvaren.lagurepvblikoffline;

import android.os.AsyncTask;

/**
 * An AsyncTask that tells its listener when it starts and hands it the result when it ends; a
 * cancelled task hands it nothing.
 */
public abstract class BackgroundTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener<R> {
        void onLoadStarted();
        void onLoadCompleted(R result);
    }

    protected final Listener<R> listener;

    protected BackgroundTask(final Listener<R> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onLoadStarted();
    }

    @Override
    protected void onPostExecute(final R result) {
        listener.onLoadCompleted(result);
    }
}
