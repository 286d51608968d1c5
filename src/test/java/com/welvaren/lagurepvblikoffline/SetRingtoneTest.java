/*
 * Tests setting a track as the default ringtone, notification or alarm sound, both from a row's
 * context menu on the Audio546448 screen and straight through SetRingtoneService. start can grant
 * storage write, launches the screen and collects the service's RINGTONE_SET and ERROR broadcasts
 * in answers by short name. Each result is read back from the media store through the default
 * sound's URI: its kind flag, its folder and its bytes. Per test, the write-settings app op, the
 * storage permission, the storage state and the phone type are switched to drive the dialogs, the
 * settings screen and the refusals.
 */
package com.welvaren.lagurepvblikoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String PREFIX = "com.welvaren.lagurepvblikoffline.SetRingtoneService.";
    /**
     * Context-menu groups for the three kinds of sound; a storage request is made under the chosen
     * group's number, as the ALARM test checks.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemHost host = new SystemHost();
    private final List<String> answers = new ArrayList<>();
    private Audio546448 activity;

    /**
     * Storage write is granted before the launch when asked for; the receiver is registered after
     * the launch, so it only hears what the test triggers.
     */
    private void start(final boolean storageGranted) {
        if (storageGranted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity = (Audio546448) host.launch().get();
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** The row's context-menu entry of the group, as a long press offers it; null if not offered. */
    private MenuItem entry(final int group, final int row) {
        return SystemHost.item(SystemHost.contextMenu(activity, row), group);
    }

    private void choose(final int group, final int row) {
        activity.onContextItemSelected(entry(group, row));
        host.settle();
    }

    /** Presses a button of the dialog on show and returns its message. */
    private String press(final int button) {
        // Takes the latest dialog as an AlertDialog, reads its message, then clicks the button and
        // settles.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.settle();
        return message;
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package to MODE_ALLOWED or
     * MODE_ERRORED, which decides whether the screen asks before changing a system sound.
     */
    private void canWriteSettings(final boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Reads the whole stream and closes it, even when reading fails.
     */
    private static byte[] bytes(final InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** The default sound of the type is a media-store copy of the audio, of its kind and in its folder. */
    private void assertDefault(final int type, final String kind, final String folder, final byte[] audio) throws IOException {
        // Queries the kind column and RELATIVE_PATH of the default URI; the flag must be 1, and
        // the path, with a trailing slash removed, must equal the folder, so Ringtones/ matches
        // Ringtones.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] {kind, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
            assertEquals(folder, row.getString(1).replaceAll("/$", ""));
        }
        // The media-store copy must hold exactly the source bytes.
        assertArrayEquals(audio, bytes(app.getContentResolver().openInputStream(uri)));
    }

    private byte[] asset(final String name) throws IOException {
        return bytes(app.getAssets().open(name));
    }

    @After
    public void forgetStoredDownloads() {
        // Puts null for audio_cache.dat, so a stub cache map from one test does not reach the
        // next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void eachKindOfSoundFromABundledTrackBecomesTheDefault() throws IOException {
        // Rows 0 and 1 come from morning_tune.wav and evening_tune.wav; each kind of sound gets
        // its own copy and its own RINGTONE_SET.
        start(true);
        choose(RINGTONE, 0);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, asset("morning_tune.wav"));
        choose(NOTIFICATION, 1);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, asset("evening_tune.wav"));
        choose(ALARM, 0);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM,
                Environment.DIRECTORY_ALARMS, asset("morning_tune.wav"));
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedThenTheSoundIsSet() throws IOException {
        // Without the write-settings op, the screen first asks in a dialog; accepting opens the
        // manage-write-settings screen for this package under request code 50.
        canWriteSettings(false);
        start(true);
        choose(RINGTONE, 1);
        assertEquals(activity.getString(R.string.write_settings_permission_request), press(AlertDialog.BUTTON_POSITIVE));
        final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + app.getPackageName(), screen.intent.getDataString());
        assertEquals(50, screen.requestCode);
        // Nothing is set while the settings screen is still open; the sound is set only once that
        // screen returns RESULT_OK with the op allowed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        canWriteSettings(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, asset("evening_tune.wav"));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonesWithoutTelephonyAreRefused() {
        start(true);
        // Row 3 is the live stream and is refused by a toast; with external storage removed, the
        // alarm is refused as well, and neither request reaches the service, so answers stays
        // empty.
        choose(NOTIFICATION, 3);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(ALARM, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), answers);
        // On a device without telephony, the ringtone entry is not offered at all, while the
        // notification entry still is.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(RINGTONE, 0));
        assertNotNull(entry(NOTIFICATION, 0));
    }

    @Test
    public void aDeclinedOrDeniedWriteSettingsRequestIsDropped() {
        // Two requests are dropped: the first is declined in the dialog, the second is accepted
        // but cancelled on the settings screen; a later RESULT_OK for code 50 with the op allowed
        // sets nothing for either.
        canWriteSettings(false);
        start(true);
        choose(NOTIFICATION, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        canWriteSettings(true);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        canWriteSettings(false);
        choose(NOTIFICATION, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(List.of(), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** The system's answer to the last permission request, as its permission screen gives it. */
    private void answerPermission(final boolean granted) {
        // Grants the requested permissions only when granted, then delivers a single grant or deny
        // code through the requestPermissions result key, as the system's permission screen would.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {
                                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.settle();
    }

    @Test
    public void theStoragePermissionIsAskedUnderTheGroupsRequestCode() throws IOException {
        // Without storage write, the request is made under the ALARM group's code 3, and a denial
        // drops it; once the rationale flag is set, the next choice first shows the
        // file_save_permission_request dialog, and granting after it sets the alarm from row 1.
        start(false);
        choose(ALARM, 1);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ALARM, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        answerPermission(false);
        assertEquals(List.of(), answers);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(ALARM, 1);
        assertEquals(activity.getString(R.string.file_save_permission_request), press(AlertDialog.BUTTON_POSITIVE));
        answerPermission(true);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM,
                Environment.DIRECTORY_ALARMS, asset("evening_tune.wav"));
    }

    @Test
    public void aDownloadIsCopiedOnlyOnceStoredAndAnAssetIsReadUnderThePlaylistFolder() throws IOException {
        start(true);
        // Row 2 is a download that is not yet stored, so the service answers ERROR and no alarm is
        // set.
        choose(ALARM, 2);
        assertEquals(List.of("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        final File stored = new File(app.getExternalFilesDir(null), "rainy_day.wav");
        final byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(audio);
        }
        // A stub cache map reports any key ending in /rainy_day.wav as stored at the file just
        // written, so the second choice copies those seven bytes.
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap(null) {
            @Override
            public boolean isStored(final String key) {
                return key.endsWith("/rainy_day.wav");
            }

            @Override
            public String getPath(final String key) {
                return stored.getPath();
            }
        });
        choose(ALARM, 2);
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM,
                Environment.DIRECTORY_ALARMS, audio);
        // When asked directly with AUDIO_FOLDER sounds, the service answers ERROR for the asset
        // morning_tune.wav, which makes the third answer after ERROR and RINGTONE_SET.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("morning_tune.wav", "Morning Tune", "", AudioItem.TYPE_ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "sounds")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.settle();
        assertEquals(List.of("ERROR", "RINGTONE_SET", "ERROR"), answers);
    }
}
