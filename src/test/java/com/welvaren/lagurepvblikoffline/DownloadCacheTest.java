/*
 * Exercises the download cache end to end under Robolectric: row context menus and direct intents
 * drive AudioCacheService downloads from a local StreamServer or a slow HttpServer. Each test
 * checks the cache map in memory, its saved file, the bytes in the app's audio_cache folder and
 * the player service. setUp clears the cache map registration, runs background tasks on the
 * calling thread and records every LOADED and ERROR broadcast in heard. tearDown stops any server
 * a test started so the fixed port is free for the next one.
 */
package com.welvaren.lagurepvblikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * The remote track's address; serve answers its path with TRACK, and serveSlowly answers every
     * path on the same port.
     */
    private static final String URL = "http://localhost:8765/tracks/rainy_day.wav";
    /**
     * Prefix of AudioCacheService's extras, joined with names such as FROM_URI, FILENAME and
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.welvaren.lagurepvblikoffline.extra.";
    /**
     * Row positions of the asset track, the downloadable remote track and the live stream in the
     * launched playlist.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;
    /**
     * The bundled asset served as the remote track, so a download's bytes can be compared with it.
     */
    private static final File TRACK = new File("src/main/assets/evening_tune.wav");

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemHost host = new SystemHost();
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive.
     */
    private final List<Intent> heard = new ArrayList<>();
    private StreamServer server;
    private HttpServer trickle;

    @Before
    public void setUp() {
        // A new process: no cache map registered yet; background tasks run at once.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.ERROR");
        filter.addAction("com.welvaren.lagurepvblikoffline.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        if (trickle != null) {
            // A delay of 0 closes open exchanges at once, cutting a trickling response short.
            trickle.stop(0);
        }
    }

    private void serve(String type) throws IOException {
        server = new StreamServer(StreamServer.PORT).serveFile("/tracks/rainy_day.wav", type, TRACK).start();
    }

    /** Serves the remote track a kilobyte every 20 ms, for longer than any test waits. */
    private void serveSlowly() throws IOException {
        // Binds the port serve uses, on the loopback address that localhost in URL reaches.
        trickle = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StreamServer.PORT), 0);
        trickle.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes the response chunked with no declared size, so the client can't tell
            // where the body ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 1000 chunks 20 ms apart take at least 20 seconds and send 1000 kilobytes.
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        trickle.start();
    }

    private Audio546448 launch() {
        return (Audio546448) host.launch().get();
    }

    private static AudioCacheMap map() {
        // Looked up on each call, so a test sees whichever map is registered under that name at
        // that moment.
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    /** The row's download, cache and playback entries (groups 11 to 19) that its context menu shows. */
    private static List<MenuItem> entries(Audio546448 activity, int row) {
        Menu menu = SystemHost.contextMenu(activity, row);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private static List<String> titles(Audio546448 activity, int row) {
        return entries(activity, row).stream().map(item -> item.getTitle().toString()).collect(Collectors.toList());
    }

    /** The row's entry with this title, or null where the menu leaves it out. */
    private static MenuItem entry(Audio546448 activity, int row, int title) {
        for (MenuItem item : entries(activity, row)) {
            // Entries are matched by their localized title text.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                return item;
            }
        }
        return null;
    }

    private void choose(Audio546448 activity, int row, int title) {
        MenuItem item = entry(activity, row, title);
        // choose fails the test when the row's menu leaves the entry out or the activity does not
        // handle it.
        assertNotNull(item);
        assertTrue(activity.onContextItemSelected(item));
        // Settling after each choice lets the work it started finish before the test checks
        // results.
        host.settle();
    }

    private void startCacheService(String action, String extra, String value) {
        // The action name is appended to the service's action prefix and the value goes into one
        // extra.
        app.startService(new Intent("com.welvaren.lagurepvblikoffline.AudioCache.action." + action, null,
                app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.settle();
    }

    private Intent lastHeard() {
        // With nothing heard, index -1 makes get throw IndexOutOfBoundsException.
        return heard.get(heard.size() - 1);
    }

    /** Starts the app with the server up and downloads the remote track from its context menu. */
    private Audio546448 downloaded() throws IOException {
        serve("audio/wav");
        Audio546448 activity = launch();
        choose(activity, REMOTE, R.string.audio_context_menu_download);
        return activity;
    }

    private static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadFetchesIntoTheCacheSavesAndPlaysTheStoredFile() throws IOException {
        downloaded();
        // getPath gives the stored file's location, which must sit directly in the app's external
        // audio_cache folder.
        File stored = new File(map().getPath(URL));
        assertTrue(map().isStored(URL));
        assertEquals(app.getExternalFilesDir("audio_cache"), stored.getParentFile());
        assertArrayEquals(bytes(TRACK), bytes(stored));
        // Reading the saved cache file back shows that the map was written, not only held in
        // memory.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isStored(URL));
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying());
        // The downloaded track plays from the stored file, not as a stream.
        assertFalse(player.isStreaming());
        assertEquals(URL, player.getCurrentItem().url);
    }

    @Test
    public void stopDownloadingCancelsAndDownloadAgainFetchesAnew() throws Exception {
        Audio546448 activity = launch();
        // The slow server starts after launch and never finishes within the test, so the download
        // stays in progress.
        serveSlowly();
        // Selected without choose, so no settling runs and the download is not driven to its end.
        activity.onContextItemSelected(entry(activity, REMOTE, R.string.audio_context_menu_download));
        // The system runs the download on the downloader's worker while the screen goes on.
        Intent download = shadowOf(app).getNextStartedService();
        // Handing the started intent straight to FileDownloader's onStartCommand begins the
        // transfer while the test keeps the main thread.
        host.get(FileDownloader.class).onStartCommand(download, 0, 1000);
        // Polls at most 500 times, idling the main looper and sleeping 10 ms each time, about 5
        // seconds, until the entry reports DOWNLOADING.
        for (int i = 0; (i < 500) && (map().getItem(URL).status != CacheItem.Status.DOWNLOADING); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.Status.DOWNLOADING, map().getItem(URL).status);
        choose(activity, REMOTE, R.string.audio_context_menu_stop_downloading);
        // Stopping marks the entry CANCELLED and leaves no file in the cache folder, not even a
        // partial one.
        assertEquals(CacheItem.Status.CANCELLED, map().getItem(URL).status);
        assertFalse(map().isStored(URL));
        assertEquals(0, app.getExternalFilesDir("audio_cache").list().length);
        // Once cancelled, the row's menu no longer offers Stop downloading.
        assertNull(entry(activity, REMOTE, R.string.audio_context_menu_stop_downloading));
        // Stopped and cleared so serve can bind the same port and tearDown does not stop it twice.
        trickle.stop(0);
        trickle = null;

        serve("audio/wav");
        choose(activity, REMOTE, R.string.audio_context_menu_download);
        File stored = new File(map().getPath(URL));
        // Overwriting the stored file with three bytes shows that Download again replaces it with
        // a fresh copy.
        Files.write(stored.toPath(), new byte[] {1, 2, 3});
        choose(activity, REMOTE, R.string.audio_context_menu_redownload);
        assertArrayEquals(bytes(TRACK), bytes(stored));
        assertTrue(map().isStored(URL));
    }

    @Test
    public void deleteFromCacheRemovesTheFileAndResetsTheEntry() throws IOException {
        Audio546448 activity = downloaded();
        File stored = new File(map().getPath(URL));
        choose(activity, REMOTE, R.string.audio_context_menu_delete_cache);
        assertFalse(stored.exists());
        assertFalse(map().isStored(URL));
        assertEquals(CacheItem.Status.READY, map().getItem(URL).status);
        // Deleting returns the entry to READY, which brings Download back into the menu.
        assertNotNull(entry(activity, REMOTE, R.string.audio_context_menu_download));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsTheRow() throws IOException {
        Audio546448 activity = downloaded();
        AudioService player = host.get(AudioService.class);
        choose(activity, REMOTE, R.string.audio_context_menu_stop);
        assertFalse(player.isPlaying());
        // Play downloaded restarts the stopped row from its stored file.
        choose(activity, REMOTE, R.string.audio_context_menu_play_downloaded);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        host.advance(Duration.ofSeconds(10));
        // Advancing the host clock ten seconds must move playback at least 10000 ms.
        assertTrue(player.getCurrentPosition() >= 10000);
        choose(activity, REMOTE, R.string.audio_context_menu_rewind);
        // Rewind brings the position back under one second.
        assertTrue(player.getCurrentPosition() < 1000);
        choose(activity, REMOTE, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        choose(activity, ASSET, R.string.audio_context_menu_play);
        assertTrue(player.isPlaying());
        // Playing the asset row switches the player to that track, whose url is its asset file
        // name.
        assertEquals("morning_tune.wav", player.getCurrentItem().url);
    }

    @Test
    public void theCacheSurvivesARestartAndTakesInTheEarlierVersionsFile() throws IOException {
        AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.setDownloaded("http://localhost:8765/tracks/old.wav", true);
        // A cache file under the earlier name holds one stored track that launch must take in.
        AudioCacheSaver.write(app, "Audio546448_cache.dat", earlier);
        serve("audio/wav");
        ActivityController<?> first = host.launch();
        // Launch takes the earlier file in, deletes it and leaves no map registered under its
        // name.
        assertFalse(app.getFileStreamPath("Audio546448_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("Audio546448_cache.dat"));
        choose((Audio546448) first.get(), REMOTE, R.string.audio_context_menu_download);
        String path = map().getPath(URL);
        // Destroys the activity, ends the host's services, stops the server and clears the
        // registration, as a new process starts.
        first.pause().stop().destroy();
        host.end();
        server.stop();
        server = null;
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        Audio546448 activity = launch();
        assertTrue(map().isStored(URL));
        assertEquals(path, map().getPath(URL));
        // The relaunch reads the saved cache: the same stored path, plus the track taken in from
        // the earlier file.
        assertTrue(map().isStored("http://localhost:8765/tracks/old.wav"));
        // The server is down, so this playback can only come from the stored file.
        choose(activity, REMOTE, R.string.audio_context_menu_play_downloaded);
        AudioService player = host.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void theServiceOwnIntentsDownloadSaveDeleteAndLoad() throws IOException {
        serve("audio/wav");
        launch();
        startCacheService("DOWNLOAD", "FROM_URI", URL);
        File stored = new File(map().getPath(URL));
        assertArrayEquals(bytes(TRACK), bytes(stored));
        // A DOWNLOAD intent fetches the file without starting playback.
        assertFalse(host.get(AudioService.class).isPlaying());
        // A track already in the cache is not fetched again and leaves no download notification.
        startCacheService("DOWNLOAD", "FROM_URI", URL);
        assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
        // SAVE_CACHE writes the current map, with the track stored, to copy.dat, and a later
        // LOAD_CACHE of it brings that state back after the delete.
        startCacheService("SAVE_CACHE", "FILENAME", "copy.dat");
        startCacheService("DELETE", "FROM_URI", URL);
        assertFalse(stored.exists());
        assertFalse(map().isStored(URL));
        startCacheService("LOAD_CACHE", "FILENAME", "copy.dat");
        assertTrue(AudioCacheService.getCacheMap("copy.dat").isStored(URL));
        // The same file loads again once its first load is done.
        AudioCacheSaver.write(app, "copy.dat", new AudioCacheMap(null));
        startCacheService("LOAD_CACHE", "FILENAME", "copy.dat");
        // This load reads the empty map just written over copy.dat, so the track no longer shows
        // as stored.
        assertFalse(AudioCacheService.getCacheMap("copy.dat").isStored(URL));
        startCacheService("LOAD_CACHE", "FILENAME", null);
        // A null file name falls back to audio_cache.dat, named in the broadcast's FILENAME extra.
        assertEquals("audio_cache.dat", lastHeard().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aFailedDownloadIsAnErrorAndTheNotificationEndsWithTheLastDownload() throws IOException {
        Audio546448 activity = launch();
        choose(activity, REMOTE, R.string.audio_context_menu_download);
        // No server runs yet, so the download fails with status ERROR and a message naming the
        // URL.
        assertEquals(CacheItem.Status.ERROR, map().getItem(URL).status);
        assertTrue(lastHeard().getStringExtra(EXTRA + "ERROR_MESSAGE").contains(URL));
        // The foreground notification is stopped even though the download failed.
        assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());
        serve("text/html; charset=utf-8");
        choose(activity, REMOTE, R.string.audio_context_menu_download);
        assertEquals(CacheItem.Status.ERROR, map().getItem(URL).status);
        // A server answering text/html is refused too, with the content type in the message and
        // nothing kept.
        assertTrue(lastHeard().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(map().isStored(URL));
        assertEquals(0, app.getExternalFilesDir("audio_cache").list().length);
    }

    @Test
    public void eachEntryShowsOnlyWhereItsHandlerActsOnTheRow() throws IOException {
        serve("audio/wav");
        Audio546448 activity = launch();
        // Asset and live rows offer only Play; the remote row offers Download until it is stored.
        assertEquals(Arrays.asList("Play"), titles(activity, ASSET));
        assertEquals(Arrays.asList("Play"), titles(activity, LIVE));
        assertEquals(Arrays.asList("Download", "Play"), titles(activity, REMOTE));
        activity.onContextItemSelected(entry(activity, REMOTE, R.string.audio_context_menu_download));
        // Before settling the download is still running, so Stop downloading replaces Download.
        assertEquals(Arrays.asList("Stop downloading", "Play"), titles(activity, REMOTE));
        host.settle();
        // Once stored, the remote row gets its full set of cache and playback entries.
        assertEquals(Arrays.asList("Download again", "Play downloaded", "Pause", "Stop", "Rewind",
                "Delete from cache"), titles(activity, REMOTE));
        assertEquals(Arrays.asList("Play"), titles(activity, ASSET));
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsMarkedInItsOwnFile() throws IOException {
        serve("audio/wav");
        launch();
        AudioCacheService service = host.get(AudioCacheService.class);
        AudioCacheMap own = map();
        service.download(URL);
        // The service's current file switches to other.dat before the started download completes.
        service.setCurrentFile("other.dat", false);
        host.settle();
        // The finished download is recorded in the map it started in and in that map's file, not
        // in other.dat.
        assertTrue(own.isStored(URL));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isStored(URL));
        assertFalse(AudioCacheService.getCacheMap("other.dat").contains(URL));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnreadableCacheFileLeavesAnEmptyCacheThatTheNextSaveReplaces() throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("audio_cache.dat", 0))) {
            // One entry: URL, a path, a stored flag and the status text UNKNOWN.
            out.writeInt(1);
            out.writeUTF(URL);
            out.writeUTF("/gone.wav");
            out.writeBoolean(true);
            out.writeUTF("UNKNOWN");
        }
        serve("audio/wav");
        Audio546448 activity = launch();
        // The unreadable file leaves an empty map, without the entry it held.
        assertFalse(map().contains(URL));
        choose(activity, REMOTE, R.string.audio_context_menu_download);
        // Saving after the download replaces the unreadable file with one the loader reads.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isStored(URL));
    }

    @Test
    public void anInterruptedDownloadIsKeptAsQueuedAndAMergeTakesTheReplacedMapsEntries() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        map.setPath("b", "/b.wav");
        map.setDownloaded("b", true);
        AudioCacheSaver.write(app, "t.dat", map);
        AudioCacheMap read = AudioCacheLoader.read(app, "t.dat");
        // A DOWNLOADING entry saved and read back returns as QUEUED, so an interrupted download is
        // pending again.
        assertEquals(CacheItem.Status.QUEUED, read.getItem("a").status);
        assertEquals("/b.wav", read.getPath("b"));
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus("b", CacheItem.Status.READY);
        // mergeFrom takes b's READY entry from newer, so b is no longer stored, and keeps a, which
        // newer lacks.
        read.mergeFrom(newer);
        assertFalse(read.isStored("b"));
        assertEquals(CacheItem.Status.QUEUED, read.getItem("a").status);
    }
}
