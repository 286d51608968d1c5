package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and the repeat and shuffle
 * modes that decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a press of next, which always moves on and wraps round; AUTOMATIC is the end of a
     * track, which follows the repeat mode.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    String id;
    String name;
    String folder;
    ArrayList<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int attributes;
    int options;
    int flags;
    Bundle extras;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist as a loader read it back from its file.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        id = loader.id;
        name = loader.name;
        folder = loader.folder;
        items = loader.items;
        currentIndex = isValidIndex(loader.currentIndex) ? loader.currentIndex : -1;
    }

    /**
     * Whether this player keeps its list in a file through the playlist manager (a setting shipped
     * with the app); otherwise the list is built from the track arrays at every start.
     */
    static boolean hasSavedPlaylist(final Context context) {
        return context.getResources().getBoolean(R.bool.has_saved_playlist);
    }

    /**
     * Playlists are compared by content (id, tracks and current index); there is no state to set
     * up before a comparison.
     */
    static void beginCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(final Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        return isSamePlaylist(other) && items.equals(other.items) && (currentIndex == other.currentIndex);
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    /**
     * Makes a new random order of all the tracks.
     */
    public void shuffle() {
        final ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track. At the end of a track one track repeats itself, all tracks wrap
     * round to the first and off stops after the last: false then, and the index stays. In
     * shuffle mode "next" and "first" follow the shuffle order.
     */
    public boolean advance(final Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        final int position = orderPosition() + 1;
        if (position >= items.size()) {
            if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            currentIndex = orderIndex(0);
        } else {
            currentIndex = orderIndex(position);
        }
        return true;
    }

    /**
     * Moves to the previous track, wrapping round from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        final int position = orderPosition() - 1;
        currentIndex = orderIndex((position < 0) ? items.size() - 1 : position);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            shuffle();
        }
        return true;
    }

    /** The current track's place in play order, -1 when there is none. */
    private int orderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int orderIndex(final int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * Inside the playlist manager expand() does the same off the main thread and can be cancelled.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        String key;
        String name;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        Source source = Source.RESOURCES;
        ShuffleMode shuffleModeSetting = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatModeSetting = RepeatMode.OFF;
        String ownerClassName;
        int attributes;
        int options;
        int flags;
        Bundle extras;
        volatile State state = State.PENDING;
        private ArrayList<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(final Context context) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(final String id, final String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Arrays of different lengths are a failed expansion: no tracks, state FAILED.
         */
        public void setTracks(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types) {
            tracks = new ArrayList<>();
            if ((files.length != titles.length) || (files.length != descriptions.length)
                    || (files.length != types.length)) {
                state = State.FAILED;
                return;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }

        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.items = tracks;
            playlist.shuffleMode = shuffleModeSetting;
            playlist.repeatMode = repeatModeSetting;
            playlist.attributes = attributes;
            playlist.options = options;
            playlist.flags = flags;
            playlist.extras = extras;
            if (shuffleModeSetting == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist toPlaylist() {
            return (state == State.FINISHED) ? build() : null;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file: JSON with the save time, the id, name and folder, the
     * current index and the tracks.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        String id;
        String name;
        String folder;
        int currentIndex = -1;
        ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            folder = playlist.folder;
            currentIndex = playlist.getCurrentIndex();
            items = playlist.items;
        }

        /**
         * Reads the file from the app's private files. A missing file throws
         * FileNotFoundException, one that is not a playlist throws IOException.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                id = json.getString("id");
                name = json.optString("name");
                folder = json.isNull("folder") ? null : json.optString("folder");
                currentIndex = json.optInt("currentIndex", -1);
                final JSONArray tracks = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; (i < tracks.length()) && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        public void save(final DataOutputStream out) throws IOException {
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", id);
                json.put("name", name);
                json.put("folder", folder);
                json.put("currentIndex", currentIndex);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
