package com.welvaren.lagurepvblikoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, STREAM_URL/7.html, whose body is the line: current listeners,
 * status (1 online), peak listeners, max listeners, unique listeners, bitrate, song title. A page
 * that can't be fetched is reported with the stream's URL and error code -1, one that isn't such a
 * line with -3; the task's result is then TrackMetadata.empty().
 */
public class MetadataLoadTask extends BackgroundTask<String, TrackMetadata> {

    public interface Listener {
        void onTrackMetadataLoaded(TrackMetadata metadata);
        void onMetadataError(String metaDataHtml, int errorCode);
    }

    private final Listener metadataListener;

    public MetadataLoadTask(final BackgroundTask.Listener<TrackMetadata> listener,
                            final Listener metadataListener) {
        super(listener);
        this.metadataListener = metadataListener;
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        final StringBuilder page = new StringBuilder();
        try {
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(params[0] + "/7.html").openConnection();
            try {
                final BufferedReader reader =
                        new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            metadataListener.onMetadataError(params[0], -1);
            return TrackMetadata.empty();
        }
        final TrackMetadata metadata = parse(page.toString());
        if (metadata == null) {
            metadataListener.onMetadataError(params[0], -3);
            return TrackMetadata.empty();
        }
        return metadata;
    }

    /**
     * The values of the page's status line (its tags dropped; the song title may hold commas), or
     * null when the page holds no such line.
     */
    static TrackMetadata parse(final String page) {
        final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0]);
            metadata.onlineStatus = Integer.parseInt(values[1]);
            metadata.peakListeners = Integer.parseInt(values[2]);
            metadata.maxListeners = Integer.parseInt(values[3]);
            metadata.totalListeners = Integer.parseInt(values[4]);
            metadata.bitrate = Integer.parseInt(values[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.streamName = values[6];
        return metadata;
    }
}
