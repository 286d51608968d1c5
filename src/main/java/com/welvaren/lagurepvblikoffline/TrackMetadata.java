package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    int onlineStatus;
    String streamName = "";

    public static TrackMetadata empty() { return EMPTY; }
    public String getStreamName() { return streamName; }
}
