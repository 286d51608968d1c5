package com.welvaren.lagurepvblikoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the Audio546448_track_types array: "asset" (a file
 * in the app's assets), "remote" (a downloadable file behind an HTTP URL) or "live" (a stream).
 */
public class AudioItem implements Parcelable {

    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_LIVE = "live";

    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    String url;
    String title;
    String description;
    String type;
    String artist = "";
    String album = "";
    String year = "";
    final MediaInfo mediaInfo;

    /**
     * What is known of the media behind the URL.
     */
    public static class MediaInfo {
        private final boolean live;

        MediaInfo(final boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(final String url, final String title, final String description, final String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        mediaInfo = new MediaInfo(TYPE_LIVE.equals(type));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isRemote() {
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The asset's path: under the playlist's folder when one is set, so folder "music" and url
     * "a.mp3" give "music/a.mp3".
     */
    String assetPath(final String folder) {
        return ((folder != null) && !folder.isEmpty()) ? folder + "/" + url : url;
    }

    /**
     * Only a remote file can be kept in the download cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return isRemote() && !mediaInfo.isLive();
    }

    /**
     * Two items are the same track when their normalized URLs match, whatever their titles.
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        return (a != null) && (b != null) && (a.url != null) && (b.url != null)
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://host/a/" and "http://host/a" match.
     */
    public static String normalizeUrl(final String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return equal(url, other.url) && equal(title, other.title) && equal(type, other.type);
    }

    @Override
    public int hashCode() {
        return (url == null) ? 0 : url.hashCode();
    }

    private static boolean equal(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
