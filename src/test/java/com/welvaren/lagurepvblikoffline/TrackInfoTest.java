/*
 * Tests the Track info choice of a track row's context menu, through the whole app as SystemHost
 * launches it. Bundled tracks take their tags from the shadowed metadata retriever, and the live
 * stream takes its status from a local StreamServer. Each lookup follows the same path: choose
 * opens the row's context menu and picks the item in group 6, which shows a progress dialog and
 * may set activity.pendingTask. Then end waits for that task and runs the main thread, so the
 * dialog it leaves shown can be checked. The static StreamServer parser and its error reports are
 * tested on their own.
 */
package com.welvaren.lagurepvblikoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemHost.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * The live stream's URL, which the app reports back with each status page error and keeps in
     * lastMetadataHtml when a lookup fails.
     */
    private static final String LIVE = "http://localhost:8765/live";
    private StreamServer server;

    /**
     * Stops the server a test started, so that it does not outlive its test; tests that start none
     * leave the field null.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static Audio546448 start() {
        // launch returns the controller, whose get is the launched activity; launch also runs the
        // services started at startup first.
        return (Audio546448) new SystemHost().launch().get();
    }

    /** Chooses Track info on a row: the progress dialog it shows. */
    private static Dialog choose(final Audio546448 activity, final int position) {
        // The menu is built fresh from the row's createContextMenu, and the chosen item is handed
        // to the activity, as a long press and tap would.
        activity.onContextItemSelected(SystemHost.item(SystemHost.contextMenu(activity, position), 6));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the running lookup to end: the dialog shown then. */
    private static Dialog end(final Audio546448 activity) throws Exception {
        // pendingTask is null when no lookup task was started, as for a stream already remembered
        // as bad; get blocks until the background work is done.
        if (activity.pendingTask != null) {
            activity.pendingTask.get();
        }
        // The task's result reaches the activity as posted main thread work, so the dialog it
        // shows exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Dialog dialog, final int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The device's part: the source its media framework knows the bundled morning tune by. */
    private static DataSource morningTune(final Audio546448 activity) throws IOException {
        // Makes the key of an asset's descriptor "asset@" plus its offset, so that the key built
        // here matches the one made when the app hands the same asset to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor fd = activity.getAssets().openFd("morning_tune.wav");
        // Only the offset and length are needed for the key, so the descriptor is closed at once.
        fd.close();
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /** The device's part: the tags it reads from the morning tune's file. */
    private static void tagMorningTune(final Audio546448 activity) throws IOException {
        final DataSource source = morningTune(activity);
        // Tags are tied to this source alone; the evening tune gets none, so its artist, album and
        // year lines stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Welvaren Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Offline Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
    }

    @Test
    public void bundledTrackShowsTitleDescriptionAndTheTagsItsFileCarries() throws Exception {
        final Audio546448 activity = start();
        tagMorningTune(activity);

        final Dialog progress = choose(activity, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = end(activity);
        assertFalse(progress.isShowing());
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Morning Tune", text(info, R.id.title_text));
        assertEquals("Welvaren Band", text(info, R.id.artist_text));
        assertEquals("Offline Songs", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short bright tune for the start of the day.", text(info, R.id.description_text));
        // Only the live stream shows the status section.
        assertFalse(shown(info, R.id.shoutcast_heading));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        choose(activity, 1);
        info = end(activity);
        assertEquals("Evening Tune", text(info, R.id.title_text));
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_text, R.id.year_heading, R.id.year_text}) {
            assertFalse(shown(info, id));
        }
        assertTrue(shown(info, R.id.description_text));
    }

    @Test
    public void bundledTrackWhoseFileCannotBeReadSaysSoWithoutDialog() throws Exception {
        final Audio546448 activity = start();
        // The retriever now throws for this source. The app shows a toast instead of an info
        // dialog, so the latest dialog is still the dismissed progress one.
        ShadowMediaMetadataRetriever.addException(morningTune(activity),
                new IllegalArgumentException("setDataSource failed"));
        final Dialog progress = choose(activity, 0);
        assertTrue(progress == end(activity) && !progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsNameAndTheStatusPage() throws Exception {
        server = new StreamServer(StreamServer.PORT)
                .serveStatus("/live", 3, true, 7, 100, 5, 128, "Sunrise Hour").start();
        final Audio546448 activity = start();
        choose(activity, 3);
        final Dialog info = end(activity);
        assertEquals("Radio Live\n\nSunrise Hour", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertFalse(shown(info, R.id.artist_heading));
        // A lookup that got its status leaves lastMetadataHtml null.
        assertNull(activity.lastMetadataHtml);
    }

    @Test
    public void liveStreamWithServerDownOpensWithoutStatusAndIsRememberedAsBad() throws Exception {
        // No server runs, so the status lookup fails and the stream's URL is kept.
        final Audio546448 activity = start();
        choose(activity, 3);
        Dialog info = end(activity);
        assertTrue(info.isShowing());
        assertEquals("Radio Live", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertEquals(LIVE, activity.lastMetadataHtml);
        info.dismiss();

        // Remembered as bad: the next lookup opens the dialog without asking the server.
        server = new StreamServer(StreamServer.PORT)
                .serveStatus("/live", 3, true, 7, 100, 5, 128, "Sunrise Hour").start();
        choose(activity, 3);
        // Although the server now answers, no task is started for the URL remembered as bad.
        assertNull(activity.pendingTask);
        info = end(activity);
        assertTrue(info.isShowing());
        assertFalse(shown(info, R.id.shoutcast_heading));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        final Audio546448 activity = start();
        final List<Runnable> held = new ArrayList<>();
        // Background work is held in this list instead of being run, so the dialog can be
        // cancelled before the lookup does anything.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        final Dialog progress = choose(activity, 0);
        final BackgroundTask<?, ?> task = activity.pendingTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog cancels the task and clears pendingTask at once.
        assertTrue(task.isCancelled() && (activity.pendingTask == null) && !progress.isShowing());
        // The lookup's thread gets its turn only now.
        for (Runnable work : held) {
            // The cancelled lookup now runs to its end. The latest dialog stays the progress one
            // and trackInfoShowing stays false, so its result is dropped.
            work.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(activity.trackInfoShowing);
    }

    @Test
    @Config(qualifiers = "land")
    public void turningTheDeviceKeepsTheDialogAndItsScrollPosition() throws Exception {
        // The controller is kept so that the activity can be recreated later.
        final ActivityController<? extends android.app.Activity> controller = new SystemHost().launch();
        final Audio546448 activity = (Audio546448) controller.get();
        tagMorningTune(activity);
        choose(activity, 0);
        Dialog info = end(activity);
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        // This offset has to survive recreation; the class's ManagedDialogs shadow runs the real
        // managed dialog code, which saves the dialog and shows it again for the new activity.
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        // The restored dialog belongs to the new activity, not the destroyed one.
        assertTrue(info.isShowing() && (info.getOwnerActivity() == controller.get()));
        assertEquals("Morning Tune", text(info, R.id.title_text));
        assertEquals(30, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageParserReadsTheLineAndRefusesOthers() {
        // Worked example: the body's comma line gives 12 current, 0 online, 40 peak, 500 max, 9
        // total and 64 bitrate. Everything after the sixth comma, commas included, is the name,
        // and its HTML entities are left as they are.
        final TrackMetadata metadata = MetadataLoadTask.parse(
                "<html><meta content=\"no-cache\"><body>12,0,40,500,9,64,Rain, Wind &amp; Sun</body></html>\n");
        assertEquals(12, metadata.currentListeners);
        assertEquals(0, metadata.onlineStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.totalListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Rain, Wind &amp; Sun", metadata.getStreamName());
        // A line of six fields with no name gives null, as do a field that is not a number and an
        // empty page.
        assertNull(MetadataLoadTask.parse("<html><body>12,1,40,500,9,64</body></html>"));
        assertNull(MetadataLoadTask.parse("<html><body>twelve,1,40,500,9,64,Song</body></html>"));
        assertNull(MetadataLoadTask.parse(""));
    }

    @Test
    public void statusPageErrorsReportTheStreamUrlAndGiveEmptyMetadata() throws Exception {
        // A page with no comma line, to be served as a status page.
        final File page = File.createTempFile("status", ".html");
        Files.write(page.toPath(), "<html><body>Stream not found</body></html>".getBytes("UTF-8"));
        // With no server, the lookup reports the URL with -1.
        assertEquals(LIVE + " -1", lookUp());
        server = new StreamServer(StreamServer.PORT).start();
        // A server with nothing at the status path gives -1 too.
        assertEquals(LIVE + " -1", lookUp());
        // Served at the live path plus /7.html, the page is reached but cannot be parsed, which
        // reports -3.
        server.serveFile("/live/7.html", "text/html", page);
        assertEquals(LIVE + " -3", lookUp());
        page.delete();
    }

    /** Runs a status page lookup of the live stream: the error it reports. */
    private static String lookUp() throws Exception {
        final List<String> errors = new ArrayList<>();
        // Only the error listener does anything: it records the URL and code of each report, and
        // joining them with ";" would show a second report.
        final MetadataLoadTask task = new MetadataLoadTask(new BackgroundTask.Listener<TrackMetadata>() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadCompleted(final TrackMetadata result) {
            }
        }, new MetadataLoadTask.Listener() {
            @Override
            public void onTrackMetadataLoaded(final TrackMetadata metadata) {
            }

            @Override
            public void onMetadataError(final String metaDataHtml, final int errorCode) {
                errors.add(metaDataHtml + " " + errorCode);
            }
        });
        // A failed lookup gives the shared empty metadata, which is compared by identity.
        assertTrue(task.execute(LIVE).get() == TrackMetadata.empty());
        return String.join(";", errors);
    }
}
