package com.welvaren.lagurepvblikoffline;

/**
 * The tags a track's file carries; null where it carries none.
 */
public class TrackDetails {
    String artist;
    String album;
    String year;
}
