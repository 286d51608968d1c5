package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public class ContentLoadTask extends BackgroundTask<String, String> {

    public ContentLoadTask(final BackgroundTask.Listener<String> listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(final String... params) {
        return null;
    }
}
