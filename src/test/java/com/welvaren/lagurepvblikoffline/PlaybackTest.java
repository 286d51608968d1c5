/*
 * Drives playback from the Audio546448 screen, then checks what AudioService and the views report.
 * Each test gets a fresh SystemHost in start and acts through tap, click or select; each of these
 * calls host.settle, so the asserts that follow see the state the action leads to. host.advance
 * moves the clock to test timed changes such as the elapsed time, the pause blink and the end of a
 * track. In row order the fixture tracks are Morning Tune, Evening Tune, Rainy Day and Radio Live.
 * The last two tests call Playlist and TimeFormatter directly, without the screen.
 */
package com.welvaren.lagurepvblikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

/** Playback from the screen: the transport controls, the modes, share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Created anew for each test in start; the controller and the activity both come from its
     * launch.
     */
    private SystemHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void start() {
        host = new SystemHost();
        controller = host.launch();
        activity = controller.get();
    }

    /**
     * Clicks the given row of the track list, then settles so the click's effect is in place
     * before the caller asserts.
     */
    private void tap(final int row) {
        SystemHost.row(activity, row).performClick();
        host.settle();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Calls onOptionsItemSelected directly with the menu item of this id, as picking it from the
     * options menu would, then settles.
     */
    private void select(final int menuItemId) {
        activity.onOptionsItemSelected(SystemHost.optionsMenu(activity).findItem(menuItemId));
        host.settle();
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    /**
     * The playlist held by the track list adapter, which is the object that the screen sets modes
     * and the current index on.
     */
    private Playlist screenPlaylist() {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Row 1 is Evening Tune; the seek bar's maximum becomes the track length in milliseconds,
        // and the total time shows it as 3:00.
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals("Evening Tune", SystemHost.text(activity, R.id.track_title));
        assertFalse(SystemHost.shown(activity, R.id.play));
        assertTrue(SystemHost.shown(activity, R.id.pause));
        assertEquals(SystemHost.TRACK_LENGTH_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("3:00", SystemHost.text(activity, R.id.time_total));
        // After 3.1 s of play, TimeFormatter truncates to whole seconds, so the elapsed time reads
        // 0:03.
        host.advance(Duration.ofMillis(3100));
        assertEquals("0:03", SystemHost.text(activity, R.id.time_current));
        // The service's foreground notification carries the playing title as its content title.
        assertEquals("Evening Tune", shadowOf(shadowOf(service()).getLastForegroundNotification())
                .getContentTitle());
    }

    @Test
    public void aPlayForAnotherPlaylistPlaysOnceItsFileIsLoaded() {
        // The first screen and host are torn down, so only the PLAY intent below can start
        // playback, and it does so on a new host.
        controller.pause().stop().destroy();
        host.end();
        final SystemHost next = new SystemHost();
        final Context app = RuntimeEnvironment.getApplication();
        final String extra = "com.welvaren.lagurepvblikoffline.extra.";
        // The PLAY intent names track index 1 and a playlist id, and carries a PendingIntent that
        // loads the playlist file; once settle lets that load run, Evening Tune must be playing.
        app.startService(new Intent("com.welvaren.lagurepvblikoffline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", "Audio546448/playlist_988459_636870_546448")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio546448_PlaylistManager.createLoadIntent(app, "Audio546448_playlist.json"), 0)));
        next.settle();
        assertEquals("Evening Tune", next.get(AudioService.class).getTrackTitle());
        assertTrue(next.get(AudioService.class).isPlaying());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tap(0);
        host.advance(Duration.ofSeconds(2));
        // After 2 s of play, pause is pressed; the elapsed time then blinks, hidden at 500 ms and
        // visible again at 1000 ms.
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(SystemHost.shown(activity, R.id.play));
        host.advance(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming continues from the paused position, 2000 ms within a 100 ms tolerance, rather
        // than from the start.
        assertEquals(2000, service().getCurrentPosition(), 100);
        assertTrue(SystemHost.shown(activity, R.id.pause));
    }

    @Test
    public void stopFromTheOptionsMenuResetsTheControls() {
        tap(0);
        host.advance(Duration.ofSeconds(2));
        // Stop empties the title to an empty string, which differs from the no_track text of a
        // fresh launch, and resets the elapsed time to 0:00.
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("0:00", SystemHost.text(activity, R.id.time_current));
        assertEquals("", SystemHost.text(activity, R.id.track_title));
        assertTrue(SystemHost.shown(activity, R.id.play));
    }

    @Test
    public void nextAndPreviousPlayOrOnlyMoveTheCurrentRow() {
        // With nothing playing, next and previous only move the current row: next on a fresh list
        // gives 0, and previous from 0 wraps to 3, the last of four rows.
        click(R.id.next);
        assertEquals(0, screenPlaylist().getCurrentIndex());
        assertFalse(service().isPlaying());
        click(R.id.prev);
        assertEquals(3, screenPlaylist().getCurrentIndex());
        // Once row 1 plays, next plays row 2, and two previous steps go back to row 0 while
        // playback stays on.
        tap(1);
        click(R.id.next);
        assertEquals("Rainy Day", service().getTrackTitle());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Tune", service().getTrackTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        // Starting from repeat off, each click on the repeat indicator cycles to one track, then
        // all tracks, then off, and each change is reported by its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist().repeatMode);

        // A second launch restores shuffle and single-track repeat, both in its menu checks and in
        // its playlist.
        final Activity next = new SystemHost().launch().get();
        final Menu menu = SystemHost.optionsMenu(next);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((TrackListAdapter) ((RecyclerView) next.findViewById(R.id.recycler))
                .getAdapter()).playlist.shuffleMode);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A down and an up at the bar's middle set a progress above zero; the service position and
        // the elapsed time must then match that progress exactly.
        final long now = SystemClock.uptimeMillis();
        final float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
        host.settle();
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(seekBar.getProgress(), service().getCurrentPosition());
        assertEquals(TimeFormatter.format(seekBar.getProgress()), SystemHost.text(activity, R.id.time_current));
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
        // With repeat all, the end of the last row, 3, wraps to row 0, Morning Tune, and playback
        // continues; with repeat off, the end of row 3 stops playback.
        select(R.id.repeat_mode_all);
        tap(3);
        // The clock runs 100 ms past the track length so that the track has ended before the title
        // is read.
        host.advance(Duration.ofMillis(SystemHost.TRACK_LENGTH_MS + 100));
        assertEquals("Morning Tune", service().getTrackTitle());
        assertTrue(service().isPlaying());
        select(R.id.repeat_mode_off);
        tap(3);
        host.advance(Duration.ofMillis(SystemHost.TRACK_LENGTH_MS + 100));
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // Sharing while row 2 plays sends plain text with its title and address; the context-menu
        // share of row 0, group 4, sends the title alone.
        tap(2);
        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Rainy Day http://localhost:8765/tracks/rainy_day.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(SystemHost.item(SystemHost.contextMenu(activity, 0), 4));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Morning Tune", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // With no track current yet, going to the current track only shows the no_current_track
        // toast.
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorShowsItsMessageInTheTitle() {
        // ShadowMediaPlayer is set to throw an IOException for the live stream's data source, so
        // playing row 3 fails; the title then shows unable_to_play with the track name, and the
        // state is Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("gone"));
        tap(3);
        assertEquals(activity.getString(R.string.unable_to_play, "Radio Live"), SystemHost.text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void advanceFollowsTheRepeatModeAndTheShuffleOrder() {
        final String[] tracks = {"a", "b", "c", "d"};
        // The expander gets the same four strings for each of its four arrays, giving items a to d
        // at indexes 0 to 3.
        final Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(tracks, tracks, tracks, tracks).toPlaylist();
        playlist.setCurrentIndex(3);
        // Under the default repeat mode, an automatic advance from the last index returns false
        // and stays on 3, while a manual one wraps to 0.
        assertFalse(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Repeat one keeps the index on an automatic advance, but a manual advance still moves on,
        // from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // Repeat all wraps automatically from 3 to 0, and previous wraps from 0 back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        // In shuffle, advancing follows shuffleOrder: starting at its first entry, four automatic
        // advances visit the other three and, since repeat all is still set, return to the first,
        // giving five entries.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        final List<Integer> played = new ArrayList<>(List.of(playlist.getCurrentIndex()));
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.Advance.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        final List<Integer> expected = new ArrayList<>(playlist.shuffleOrder);
        expected.add(playlist.shuffleOrder.get(0));
        assertEquals(expected, played);
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Formatting truncates to whole seconds, so 999 ms reads 0:00, and minutes are never
        // carried into hours, so 3,661,000 ms reads 61:01.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:15", TimeFormatter.format(75_000));
        assertEquals("61:01", TimeFormatter.format(3_661_000));
    }
}
