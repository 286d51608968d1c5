/*
 * Tests how Audio546448_PlaylistManager builds, saves, loads and refreshes the playlist, judged by
 * its local broadcasts and by Audio546448_playlist.json in app storage. Before each test, listen
 * registers a receiver for the manager's five broadcast actions and collects every intent in
 * answers; actions strips the shared prefix so tests can compare short names. writeFile fakes a
 * saved playlist of a chosen age and current index: it saves through PlaylistLoader and then
 * overwrites the timestamp. The shown playlist is the one the track list adapter holds.
 */
package com.welvaren.lagurepvblikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist: built, kept in its file, loaded again, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The shared start of the manager's action and broadcast names; with its trailing dot dropped,
     * it is also the name of the preferences file that holds the manager's STATUS.
     */
    private static final String PREFIX = "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, such as STATUS, FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.";
    /**
     * The bundled track titles in the order that an expansion yields them.
     */
    private static final String[] TITLES = {"Morning Tune", "Evening Tune", "Rainy Day", "Radio Live"};
    /**
     * One day in milliseconds, the unit for the file ages and maximum ages below.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final File file = app.getFileStreamPath("Audio546448_playlist.json");
    /**
     * Every broadcast received since the last clear, in order of arrival.
     */
    private final List<Intent> answers = new ArrayList<>();
    private SystemHost host;

    @Before
    public void listen() {
        host = new SystemHost();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // The default category is added so that broadcasts carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent answer : answers) {
            // Drops PREFIX plus broadcast. from each action, leaving names such as PLAYLIST_SAVED.
            actions.add(answer.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    private static Playlist shown(final Activity activity) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static MenuItem refresh(final Activity activity) {
        return SystemHost.optionsMenu(activity).findItem(R.id.refresh);
    }

    /**
     * Saves a two-item playlist into memory, then sets its timestamp to now minus age and writes
     * the file, so a negative age dates it in the future. Its items come in the reverse of the
     * bundled order, so seeing TITLES afterwards shows that the file's list was not used.
     */
    private void writeFile(final long age, final int currentIndex) throws Exception {
        final Playlist playlist = new Playlist();
        playlist.id = "Audio546448/playlist_988459_636870_546448";
        playlist.items.add(new AudioItem("evening_tune.wav", "Evening Tune", "", "asset"));
        playlist.items.add(new AudioItem("morning_tune.wav", "Morning Tune", "", "asset"));
        playlist.setCurrentIndex(currentIndex);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(playlist).save(new DataOutputStream(bytes));
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheArraysShowsThemAndWritesTheFile() throws Exception {
        // The startup work is run one step at a time with host.step, so the refresh item's spinner
        // can be caught while expanded and then found collapsed at the end.
        final Activity activity = host.open().get();
        boolean spinnerShown = false;
        while (host.step()) {
            spinnerShown |= refresh(activity).isActionViewExpanded();
        }
        assertTrue(spinnerShown);
        assertFalse(refresh(activity).isActionViewExpanded());
        // A first start finds no file, expands the resource arrays and then saves them, in that
        // order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(List.of(TITLES), titles(shown(activity)));
        // Only the rows that are laid out are compared, in order, against the start of TITLES.
        assertEquals(List.of(TITLES).subList(0, SystemHost.rows(activity).size()), SystemHost.rows(activity));
        assertEquals(4, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("items").length());
    }

    private static List<String> titles(final Playlist playlist) {
        final List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void nextStartWithinADayLoadsTheFileWithItsCurrentTrack() {
        // Playing row 2 and closing the screen saves the list with current index 2; the next
        // launch loads that file, so index 2 comes back.
        final ActivityController<? extends Activity> first = host.launch();
        SystemHost.row(first.get(), 2).performClick();
        first.pause().stop().destroy();
        host.settle();
        answers.clear();
        final Activity next = new SystemHost().launch().get();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertEquals(2, shown(next).getCurrentIndex());
        assertEquals(titles(shown(next)), List.of(TITLES));
    }

    @Test
    public void aStaleOrUnreadableFileIsExpandedAgain() throws Exception {
        // A file two days old is reported STALE on launch, and the list is expanded again into
        // TITLES.
        writeFile(2 * DAY, 1);
        Activity activity = host.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED", actions().get(0));
        assertEquals(PlaylistStatus.STALE.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of(TITLES), titles(shown(activity)));
        activity.finish();

        // Text that is not JSON makes the load report ERROR_LOADING, and the list is still
        // expanded from the arrays.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        answers.clear();
        activity = new SystemHost().launch().get();
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of(TITLES), titles(shown(activity)));
    }

    @Test
    public void refreshExpandsAgainAndItsSpinnerStopsAfterASuccessOrAFailure() {
        final Activity activity = host.launch().get();
        answers.clear();
        // Refresh expands the spinner at once, before settle, and it collapses once
        // PLAYLIST_EXPANDED has arrived.
        activity.onOptionsItemSelected(refresh(activity));
        assertTrue(refresh(activity).isActionViewExpanded());
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", actions().get(0));
        assertFalse(refresh(activity).isActionViewExpanded());

        activity.onOptionsItemSelected(refresh(activity));
        // Clearing the shared playlist between the request and its run makes this expansion report
        // ERROR_EXPANDING; the spinner must collapse in this case too.
        Audio546448_PlaylistManager.setSharedPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(),
                answers.get(answers.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(refresh(activity).isActionViewExpanded());
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysItsExpansion() {
        // The shared playlist gets the id that the PLAY intent names, so the play waits for it;
        // EXPAND then fills it from the four resource arrays, and the waiting play starts index 1,
        // Evening Tune.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "Audio546448/playlist_988459_636870_546448";
        Audio546448_PlaylistManager.setSharedPlaylist(builder.build());
        final String extra = "com.welvaren.lagurepvblikoffline.extra.";
        app.startService(new Intent("com.welvaren.lagurepvblikoffline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1).putExtra(extra + "PLAYLIST_ID", builder.key));
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio546448_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546448_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546448_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546448_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546448_track_types));
        host.settle();
        assertEquals("Evening Tune", host.get(AudioService.class).getTrackTitle());
    }

    @Test
    public void leavingTheScreenSavesTheListUnlessTheManagerIsSavingOrExpanding() throws Exception {
        final ActivityController<? extends Activity> controller = host.launch();
        SystemHost.row(controller.get(), 1).performClick();
        // Pausing and stopping the screen writes the file with the clicked row, 1, as
        // currentIndex.
        controller.pause().stop();
        host.settle();
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getInt("currentIndex"));

        controller.restart().resume();
        host.settle();
        // Setting the manager's stored STATUS to EXPANDING makes the next leave skip its save, so
        // no PLAYLIST_SAVED follows.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        answers.clear();
        controller.pause().stop();
        host.settle();
        assertFalse(actions().contains("PLAYLIST_SAVED"));
    }

    @Test
    public void theManagerReportsAgeCancelAndErrors() throws Exception {
        // Four loads: a file half a day old against a quarter-day maximum is STALE, a file dated a
        // day ahead against a one-day maximum is also STALE, a ten-day-old file with maximum 0
        // loads, and an empty filename gives ERROR with ERROR_LOADING.
        writeFile(DAY / 2, 0);
        load(DAY / 4);
        writeFile(-DAY, 0);
        load(DAY);
        writeFile(10 * DAY, 0);
        load(0);
        load(DAY, "");
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR"),
                actions().subList(0, 4));
        assertEquals(PlaylistStatus.STALE.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE.name(), answers.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), answers.get(3).getStringExtra(EXTRA + "STATUS"));

        answers.clear();
        // With the file deleted, the load reports NOT_FOUND.
        file.delete();
        load(0);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));

        answers.clear();
        // A save with no shared playlist set reports ERROR_SAVING.
        Audio546448_PlaylistManager.setSharedPlaylist(null);
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio546448_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio546448_playlist.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelledExpansionAndLoadYieldNoPlaylist() {
        // A cancelled expander gives a null playlist, and so does one whose last array has a
        // single entry against four; four arrays of equal length give the titles in order.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        assertNull(expander.expand(TITLES, TITLES, TITLES, TITLES).toPlaylist());
        assertNull(new Playlist.PlaylistExpander("id", "name")
                .expand(TITLES, TITLES, TITLES, new String[] {"asset"}).toPlaylist());
        final Playlist built = new Playlist.PlaylistExpander("id", "name").expand(TITLES, TITLES, TITLES, TITLES).toPlaylist();
        assertArrayEquals(TITLES, titles(built).toArray());
    }

    private void load(final long maxAge) {
        load(maxAge, "Audio546448_playlist.json");
    }

    /**
     * Starts a load of the named file with the given maximum age, then settles so that its
     * broadcast is in answers.
     */
    private void load(final long maxAge, final String filename) {
        app.startService(Audio546448_PlaylistManager.createLoadIntent(app, filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.settle();
    }
}
