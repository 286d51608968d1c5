package com.welvaren.lagurepvblikoffline;

/**
 * A live stream's state as its server's status page gives it. empty() stands for no page read.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();
    int currentListeners;
    int totalListeners; // unique listeners
    int peakListeners;
    int maxListeners;
    int bitrate;
    int onlineStatus;
    String streamName = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
