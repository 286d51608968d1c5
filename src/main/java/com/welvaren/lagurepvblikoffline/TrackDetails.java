package com.welvaren.lagurepvblikoffline;

/**
 * TODO(info) skeleton.
 */
public class TrackDetails {
    String artist;
    String album;
    String year;
}
