package com.welvaren.lagurepvblikoffline;

import android.os.AsyncTask;

/**
 * TODO(info) skeleton.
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
}
