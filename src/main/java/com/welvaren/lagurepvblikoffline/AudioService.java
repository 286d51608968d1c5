/*
 * Plays one playlist's tracks through a MediaPlayer, driven by start intents and by calls from a
 * bound client. Each track goes from play, which picks the source and starts preparing, to
 * onPrepared, which starts it and goes foreground; onCompletion then advances the playlist or
 * stops, and any failure releases the player and stops. Every state, track, text, position and
 * error change is sent as a local broadcast. A PLAY for a playlist that is not loaded waits in the
 * pending fields until the playlist manager hands that playlist over through the static instance.
 */
package com.welvaren.lagurepvblikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with the device's media player, started with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions and bound by the screen. Changes go out as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; setState also copies each state into the
     * playlist's playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.welvaren.lagurepvblikoffline.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    /** The cache file that the player screen opens; a track stored there plays from its file. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist manager's hand-overs. */
    private static volatile AudioService instance;

    /**
     * Hand-overs are posted to the main looper, so the pending fields and the player are changed
     * on the same thread as the service's lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer; it guards getDuration, getCurrentPosition
     * and seekTo from reaching an unprepared or released player.
     */
    private boolean prepared;
    /**
     * Set by play: true only when the track is read from its URL, not from a stored file or an
     * asset.
     */
    private boolean streaming;
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY for another playlist waits here until the manager hands that playlist over. */
    private String pendingPlaylistId;
    /**
     * -1 means no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;
    /** Where the next track starts, in milliseconds. */
    int startPosition;

    /**
     * The playlist manager has loaded a playlist from its file.
     */
    static void playlistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * The playlist manager has expanded a playlist.
     */
    static void playlistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /**
     * A waiting PLAY for this playlist takes it over and plays its track, on the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        // The volatile field is read once, so the posted task keeps the same service even if
        // onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if ((service == null) || (newPlaylist == null)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a match takes over: with a PLAY for "b" at track 3 waiting, a hand-over of
                // "a" changes nothing and the request keeps waiting, while "b" with five tracks
                // plays track 3.
                if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(newPlaylist.id)
                        && newPlaylist.isValidIndex(service.pendingTrackIndex)) {
                    final int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.playlist = newPlaylist;
                    service.play(index);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; older devices use the builder's channel
        // id without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or action matches none of the branches, so the call does nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the loaded playlist's current track plays, or track 0 when none
            // is loaded.
            final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming a different playlist is deferred; with no PLAYLIST_ID the loaded
            // playlist is used.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if ((state == PlaybackState.Paused) && (playlist != null) && playlist.isCurrentIndex(index)
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                // Resuming needs a paused player at the same index still holding the same track
                // URL; anything else restarts through play.
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous is called unchecked, unlike NEXT, which moves on only when advance
                // reports a move.
                playlist.previous();
                moved();
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.Advance.MANUAL)) {
                moved();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * After next or previous the new current track plays; with nothing playing only the current
     * track moves, and the unchanged state is announced so that clients redraw.
     */
    private void moved() {
        if (state == PlaybackState.Stopped) {
            setState(state);
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void requestPlaylist(final String playlistId, final int index, final PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a load intent the request just waits for the manager; a cancelled intent clears
        // it so a later load cannot start it.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The player is released first so playback stops before the instance is cleared.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index: from its stored file when the download cache holds it,
     * from the app's assets for a bundled track, else streamed from its URL.
     */
    void play(final int index) {
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // With no playlist, or no item at that index, nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Any earlier player is released, so at most one player exists at a time.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // A cached entry is used only if marked downloaded and its file still exists;
            // otherwise the asset or the URL is used.
            final String storedPath = ((cacheMap != null) && cacheMap.isStored(item.url)) ? cacheMap.getPath(item.url) : null;
            if ((storedPath != null) && new File(storedPath).exists()) {
                streaming = false;
                mediaPlayer.setDataSource(storedPath);
            } else if (item.isAsset()) {
                streaming = false;
                // The descriptor is closed once setDataSource returns, which MediaPlayer allows.
                try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.url);
            }
            // Preparing goes out before prepareAsync, so clients can show loading until onPrepared
            // reports Playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcastNowPlaying(item.title);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad paths, missing assets and player state errors all end in the same stopped state
            // with a message naming the track.
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        prepared = true;
        // The start position is used once and reset, so later tracks start at zero.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
        // Foreground starts only once a track plays; fail and stop leave it again.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose the next track; with none
     * left playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer player) {
        if ((playlist != null) && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            // AUTOMATIC lets the playlist's repeat and shuffle modes pick the next index.
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        fail(getString(R.string.unable_to_play, getTrackTitle()));
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(final String message) {
        // Unlike stop, currentItem is kept, so getTrackTitle still names the failed track.
        startPosition = 0;
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
        stopForeground(true);
    }

    void pause() {
        // A pause during Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only after onStartCommand has seen the Paused state, so a paused player exists.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    void stop() {
        releasePlayer();
        // Clearing the item makes hasTrack false and keeps a later PLAY from resuming.
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void seekTo(final int position) {
        // Before preparation a seek is dropped; startPosition is what sets the start of the next
        // track.
        if (prepared) {
            mediaPlayer.seekTo(position);
            final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlaying(final String text) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Receivers' filters must list the default category, since a filter matches only intents
        // whose categories it all contains.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play on, a stopped service starts the new playlist's current track at once.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        // Auto-play starts only from Stopped, so a playing or paused track is not cut off by a new
        // playlist.
        if (autoPlay && (state == PlaybackState.Stopped) && (newPlaylist != null)) {
            play(newPlaylist.getCurrentIndex());
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // After fail the item stays but the state is Stopped, so this is false.
        return (currentItem != null) && (state != PlaybackState.Stopped);
    }

    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /** The track's length in milliseconds, -1 until it is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** The elapsed time in milliseconds, -1 until the track is prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // The mode is kept on the playlist, so with none loaded it is dropped and getRepeatMode
        // reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
