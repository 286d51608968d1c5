package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public class AssetLoadTask extends BackgroundTask<android.content.res.AssetFileDescriptor, String> {

    public AssetLoadTask(final BackgroundTask.Listener<String> listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(final android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
