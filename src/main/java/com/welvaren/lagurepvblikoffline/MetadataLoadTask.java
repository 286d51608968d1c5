package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public class MetadataLoadTask extends BackgroundTask<String, TrackMetadata> {

    public interface Listener {
        void onTrackMetadataLoaded(TrackMetadata metadata);
        void onMetadataError(String metaDataHtml, int errorCode);
    }

    public MetadataLoadTask(final BackgroundTask.Listener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        return null;
    }
}
