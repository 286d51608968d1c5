/*
 * Runs a music screen that builds or loads a playlist, shows it in a list and drives playback
 * through a bound AudioService, mirroring the service's broadcasts in the seek bar, time labels,
 * title and play/pause buttons. onCreate takes the playlist either from a saved file, loaded by
 * Audio546448_PlaylistManager, or from four string-array resources. onStart binds the audio and
 * cache services and registers three local receivers, and onStop undoes all of this. Load and
 * expand results come back as broadcasts; they replace the activity's playlist, and
 * updateServicePlaylist and refreshPlaylistAdapter then bring the service and the list into step.
 * Per-track context menu entries cover ringtones (after write-settings and storage permission
 * steps), sharing, downloads, cache handling, rewind and a track info dialog. CacheSyncTask
 * reconciles cache entries with files on disk and with the current playback state.
 */
package com.welvaren.lagurepvblikoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the playback controls and as the track list's click and
 * context-menu listener. The row index it receives is used directly as a playlist index and as the
 * context menu item id.
 */
public class Audio546448 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextListener
 {

    private static boolean flagEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen; in this class only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. serviceConnection can replace it with the service's own
     * instance when both describe the same playlist, and from then on both sides work on one
     * object.
     */
    private Playlist playlist;
    private PlaylistCallback playlistCallback;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set only once the connection callback has delivered the service, so it stays false while a
     * bind is still pending.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. This lets onStart skip a second bind and lets onStop
     * unbind a connection that has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Position of this class in activity_000_classes, worked out once in onCreate. The share texts
     * pass it to ActivityNames.getName as a fallback name.
     */
    int currentActivityIndex = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays the animation. It is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks no pending sound request. pendingRequestCode holds a GROUP_ID value and
     * pendingTrackPosition the track's list position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours start out equal and are overwritten by applyThemeColors. activeColor tints the
     * controls and the "on" mode indicators, and inactiveColor tints the "off" indicators.
     */
    private int activeColor = 0xdfffffff; // mostly opaque white
    private int inactiveColor = 0xdfffffff; // mostly opaque white
    private boolean cacheServiceBound;
    /**
     * These flags decide which context menu entries are added and whether their handlers act;
     * nothing in this class changes them from true.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when a saved playlist file exists. It allows the reload on restart and the save in
     * onStop, and it is kept in the saved state as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * refreshPlaylistAdapter or serviceConnection consumes it and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Flipped on every tick of blinkTimer's runnable, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the activity's thread. Background track-info
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, where -1 means none. It is cleared once it
     * has been used, so a track autoplays at most once per launch.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Decides whether the refresh item stays in the options menu; it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Copy of the text last put into the title view. It is stored even when the view is missing,
     * is compared against the no_track string to decide whether to overwrite the title, and is
     * saved as StatusText.
     */
    private String statusText;

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", then the suffix is appended.
     * Callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so older devices
     * always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a manager that reports
     * PHONE_TYPE_NONE makes this false, which hides the ringtone entry and refuses the ringtone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any type other than the three listed
     * throws IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Stores the pending pair first, because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all read it back later. There are three outcomes: permission already
     * granted, so act at once; rationale needed, so confirm and then ask; otherwise ask directly.
     * The GROUP_ID doubles as the permission request code, and onRequestPermissionsResult switches
     * on it.
     */
    private void requestWriteStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK asks with pendingRequestCode. Cancel, or dismissing the dialog, clears both
                // pending values, so a late result cannot set a sound for a stale row.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio546448.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );

            } else {
                // No rationale is needed here; the answer arrives in onRequestPermissionsResult
                // under the same request code.
                ActivityCompat.requestPermissions(
                        Audio546448.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // The ringtone kind comes from the request code. Unknown codes do nothing.
            switch (requestCode) {
                case GROUP_ID_RINGTONE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_ID_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_ALARM_SOUND:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action already ran synchronously, so the pending pair is cleared at once.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back-press and outside
     * taps, where neither button fires.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener positiveButtonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult matches that 50, re-checks canWriteSettings and continues to the storage
     * step with the saved pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI has to name this app so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.welvaren.lagurepvblikoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * The view is looked up once and then cached. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    /**
     * Null or empty messages are ignored. One Toast is created and then reused, so a new message
     * replaces the text of the existing toast instead of creating another.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        TextView textView = getCurrentTimeView();
        if (textView != null) {
            textView.setText(time);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    /**
     * swatchColor -1 means no swatch. In that case activeColor comes from the toolbar theme's
     * primary colour, if the theme attribute resolves, and otherwise keeps its value. Because -1
     * equals 0xffffffff, a pure opaque white swatch is treated the same as no swatch.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else {
            activeColor = swatchColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's accent colour when the
        // toolbar theme resolves; activeColor is passed to getAccentColor as its second argument.
        // Example: with no resolvable theme both colours stay the starting 0xdfffffff.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels get activeColor, and the
        // shuffle and repeat indicators get inactiveColor. updateShuffleIndicator and
        // updateRepeatIndicator retint those two later according to the mode.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in this order: storage mounted, playlist present, index gives an item, item
     * not live, and either telephony present or the type is not TYPE_RINGTONE. Each failure shows
     * its own long toast. On success SetRingtoneService is started with the item, the playlist
     * folder and the type, and its outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(final int itemIndex, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.mediaInfo.isLive()) {
                        // Example: on a device without telephony, TYPE_NOTIFICATION and TYPE_ALARM
                        // still go through, while TYPE_RINGTONE ends in the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasTelephony() ||
                                (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welvaren.lagurepvblikoffline.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.welvaren.lagurepvblikoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.welvaren.lagurepvblikoffline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeLabel(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and isSamePlaylist matches the
     * service's playlist. The receivers, the seek bar and the prev/next buttons use this as their
     * guard.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist;
        if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            playingThisPlaylist = true;
        } else {
            playingThisPlaylist = false;
        }
        return playingThisPlaylist;
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        TextView textView = getTrackTitleView();
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void setTotalTimeText(final String time) {
        TextView textView = getTotalTimeView();
        if (textView != null) {
            textView.setText(time);
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * Writes to the activity-private preferences: the first fully visible row, plus the player
     * state name and current index when a playlist exists. Nothing is written without a
     * layoutManager. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example on an empty list, is stored as row 0, and
            // refreshPlaylistAdapter then scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFKEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to index, then looks the item up in the adapter's playlist. Both
     * the item and the service must be present; otherwise only the cursor moves. The service gets
     * the playlist, a zero start position and auto play off, and then a play command with the
     * track index.
     */
    private void playTrackAt(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter =
                (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(trackListAdapter != null) {
            item = (trackListAdapter.playlist != null) ?
                    trackListAdapter.playlist.getItem(index) : null;
        }
        if((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio546448.this, audioService.getClass());
            intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes refreshPlaybackUi see a null trackTitleView, which
            // makes it rewrite the title from the service.
            trackTitleView = null;
            // bind to the service if necessary, otherwise refresh the playback controls
            if (!serviceBound) {
                // The same play intent is used for binding, and the connection callback refreshes
                // the controls once the service arrives.
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static final String PREFKEY_LIST_INDEX = "listIndex";

    /**
     * Returns true for any non-null string that differs from lastMetadataHtml; callers pass the
     * stream URL. In this class lastMetadataHtml is only ever restored from saved state, so while
     * it is null every non-null URL counts as new.
     */
    private boolean isNewMetadataHtml(final String metadataHtml) {
        return ((metadataHtml != null) &&
                !metadataHtml.equals(lastMetadataHtml));
    }

    /**
     * SHUFFLE keeps the current icon and tints it activeColor. SEQUENTIAL, and any other value,
     * sets the shuffle icon and inactiveColor. A null mode would make the enum switch throw
     * NullPointerException.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted activeColor;
     * OFF shows the repeat icon in inactiveColor. For ALL_TRACKS the colorPrimary filter set first
     * is overwritten by the setColorFilter after the switch, so the tint that remains is
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        int color;
        if (repeatImageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are re-read from the app preferences rather than from the playlist, so the
     * indicators show what was last stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's playlist (reshuffling when it is SHUFFLE) and to the
     * service's playlist. It then stores the enum name under PREFKEY_SHUFFLE_MODE and shows the
     * optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service playlist takes the activity's shuffle order when the service has no items,
        // or when the order's size matches its item count; otherwise it shuffles on its own.
        // Example: a 10-entry order and 10 service items are copied; a 9-entry order against 10
        // items makes the service call shuffle().
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null) &&
                            ((servicePlaylist.items == null) ||
                                    (servicePlaylist.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        // A new list is made so the two playlists never share one mutable order
                        // list.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedOrder = true;
                    }
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFKEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the app preferences, in that
     * order. Unlike shuffle, no order needs copying.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Builds a playlist descriptor with a fixed key, automatic expand mode, the stored modes and
     * this class name, and places it in the manager's shared slot before the EXPAND service start.
     * The intent names the four track arrays and the file to save the result into. The reply,
     * PLAYLIST_EXPANDED or ERROR, reaches PlaylistManagerReceiver, which stops the refresh
     * animation started at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio546448_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.key = "Audio546448/playlist_988459_636870_546448";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleModeSetting = getShuffleMode();
        builder.repeatModeSetting = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio546448_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546448_track_files);
        intent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546448_track_titles);
        intent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546448_track_descriptions);
        intent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546448_track_types);
        intent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.FILENAME",
                "Audio546448_playlist.json");
        intent.putExtra("com.welvaren.lagurepvblikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved list row (default 0). Autoplay runs only when the service is preparing, or is paused
     * on a different playlist; in any other state nothing plays. The pending request is cleared
     * either way, so it is used at most once.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist));
        }
        else {
            TrackListAdapter adapter =
                    (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREFKEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // When this is called from onCreate before the service connects, audioService is null and
        // the pending autoplay survives for serviceConnection to handle. Example: AutoPlayTrack=4
        // with the service paused on another playlist starts playTrackAt(4) here.
        if((playlist != null) && (audioService != null)) {
            if(pendingAutoPlayTrack >= 0) {
                boolean servicePlaylistSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing() ||
                    (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean servicePlaylistSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing() ||
                    (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one that getPreferences
     * returns. The shuffle and repeat modes live here as enum names.
     */
    private SharedPreferences getAppPreferences() {
                return getSharedPreferences(
                "com.welvaren.lagurepvblikoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored values are RepeatMode and ShuffleMode constant names; the shuffle key is spelled
     * PLAYLIST_MODE.
     */
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Defaults to OFF when nothing is stored. valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the playlist and service fallbacks run only
     * when getAppPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                            preferences.getString(PREFKEY_REPEAT_MODE,
                                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                            preferences.getString(PREFKEY_SHUFFLE_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Puts the current playlist in the manager's shared slot, then asks it to SAVE to the JSON
     * file. The PLAYLIST_SAVED reply is matched by the receiver but triggers nothing.
     */
    private void savePlaylistFile() {
        Intent loadIntent = new Intent(
                "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.action.SAVE",
                                null, Audio546448.this,
                        Audio546448_PlaylistManager.class);
        loadIntent.putExtra(
                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.FILENAME", "Audio546448_playlist.json");
        Audio546448_PlaylistManager.setSharedPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED, which
     * installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFile(final long maxAge) {
        Intent loadIntent = new Intent(
                "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.action.LOAD",
                null, Audio546448.this,
                Audio546448_PlaylistManager.class);
        loadIntent.putExtra("com.welvaren.lagurepvblikoffline.PlaylistManager.extra.FILENAME",
                "Audio546448_playlist.json");
        loadIntent.putExtra("com.welvaren.lagurepvblikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Also requires the playlist's current index to equal index. Playback state is not checked, so
     * a paused current track qualifies too.
     */
    private boolean isPlayingThisTrackOnThisPlaylist(int index) {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (playlist.isCurrentIndex(index));
    }

    /**
     * A file counts as cached only when the cache service is bound and the stored path exists on
     * disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.beginCompare();
                // When the service already holds the activity's own playlist, the index search is
                // skipped and only the playback state is copied. Otherwise a new playlist that
                // isSamePlaylist does not match makes the method return without handing anything
                // to the service.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The first candidate is the old current index, kept only when that slot still
                    // holds the service's current track. Failing that, the new list is searched by
                    // equals and then by URL ignoring case. Example: old index 2 now holds another
                    // track and the playing URL sits at position 5 of the new list, so the index
                    // becomes 5.
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();
                    if ((newCurrentIndex == -1) || !AudioItem.isSameTrack(
                            oldPlaylist.getItem(newCurrentIndex),
                            audioService.getCurrentItem())) {
                        newCurrentIndex = -1;
                        final AudioItem activeItem =
                                audioService.getCurrentItem();
                        if (activeItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size();
                                     i < n; i++) {
                                    if (activeItem.equals(
                                            newPlaylist.items.get(i))) {
                                        newCurrentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newCurrentIndex == -1) {
                                final String activeUri = activeItem.url;
                                if ((newPlaylist.items != null) &&
                                        (activeUri != null)) {
                                    for (int i = 0, n = newPlaylist.items.size();
                                         i < n; i++) {
                                        if (activeUri.equalsIgnoreCase(
                                                newPlaylist.items.get(i).url)) {
                                            newCurrentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1, or any index outside the new list, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // Carries the service's playback state into the playlist the service is about to
                // receive.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; in that case it simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshInProgress is
     * set, so onCreateOptionsMenu starts the animation once the item is found. Example: during
     * onCreate there is no menu yet, so the flag becomes true.
     */
    private void startRefreshAnimation() {
        boolean needFlag = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needFlag = false;
        }
        refreshInProgress = needFlag;
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop drops it. With the service bound on
     * this playlist the controls are enabled and filled from the service; otherwise everything
     * returns to the idle look and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when the title view is not
                    // cached, no status is known, or the status is the no_track text. This keeps
                    // error messages and now-playing text from being overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                    }
                    position = audioService.getDuration();
                    if(position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTimeText(DEFAULT_CURRENT_TIME_TEXT);
                    }
                    if(audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second out; it then
                        // reposts itself every second for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh. Only user drags act: they seek
                // when this playlist is still playing and always update the time label.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekbar) {
                        }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekbar) {
                        }
                        @Override
                        public final void onProgressChanged(
                                SeekBar seekbar, int progress, boolean fromUser) {
                            if(fromUser && (audioService != null)) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button, 0:00 times and the no_track title.
                // The blink cycle is stopped so the time label is left visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                setTotalTimeText(DEFAULT_CURRENT_TIME_TEXT);
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                // recyclerView is assumed non-null here; onCreate sets it from the layout.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is ANDed with
     * isPlayingThisPlaylist, so playback of another playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying = playing && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shown whenever the service reports no position or duration (-1) and after resets.
     */
    private static final String DEFAULT_CURRENT_TIME_TEXT = "0:00";

    private static String formatTime(final int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Called by the base activity when deferred ad loading is ready; it fills the same
     * contentAdLayout container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(
                this,
                findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Receives AudioCacheService through the binder's serviceReference. After the file switching
     * below it starts a new CacheSyncTask on every connection, which onStop cancels. On disconnect
     * only the bound flag and playlistCallback are cleared; audioCacheService keeps its last
     * value.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName className, final IBinder service) {
                    // The cache service is switched to audio_cache.dat. An index already loaded
                    // under another non-empty name is saved before loading. An index
                    // with an empty name is loaded with true as the second argument, and with no
                    // index at all the file is loaded with false.
                    audioCacheService =
                            (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
                    cacheServiceBound = true;

                    // Switch the cache service over to this cache file
                    final AudioCacheService cacheService = audioCacheService;
                    final String cacheFileName =
                            "audio_cache.dat";
                    if (cacheFileName.length() > 0) {
                        if (cacheService.cacheMap != null) {
                            if (!cacheFileName.equals(cacheService.currentFile)) {
                                if ((cacheService.currentFile == null) ||
                                        (cacheService.currentFile.length() <= 0)) {
                                    cacheService.setCurrentFile(cacheFileName, true);
                                } else {
                                    cacheService.saveCache(cacheService.currentFile);
                                    cacheService.setCurrentFile(cacheFileName, false);
                                }
                            }
                        } else {
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }

                    // Start loading the shared cache, if any.
                    final String sharedFileName =
                            "Audio546448_cache.dat";
                    // The shared file is queued for AudioCacheLoader with MERGE_AND_DELETE only
                    // when it is not already in memory and is not the current cache file.
                    if ((sharedFileName.length() > 0) &&
                            (AudioCacheService.getCacheMap(
                                sharedFileName) == null) &&
                            (!sharedFileName.equals(
                                    cacheService.currentFile))) {
                        Intent loadIntent = new Intent(cacheService,
                                        AudioCacheLoader.class);
                        loadIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.FILENAME",
                                sharedFileName);
                        loadIntent.putExtra(
                                "com.welvaren.lagurepvblikoffline.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(loadIntent);
                    }
                    // host must be set before execute, because doInBackground reads the playlist,
                    // the services and cachedFileExists through it.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.host = Audio546448.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(final ComponentName className) {
                    cacheServiceBound = false;
                    playlistCallback = null;
                }
            };

    /**
     * Saved and restored under the key LastBad7Html. isNewMetadataHtml compares stream URLs
     * against it.
     */
    volatile String lastMetadataHtml;
    /**
     * Track whose info is being fetched. Non-null means a lookup is under way, and it is saved as
     * a parcelable so a recreated activity knows one was pending.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * trackInfoShowing and the trackInfo text fields describe the info dialog. They are filled
     * before showDialog, read by onPrepareDialog and saved in onSaveInstanceState, so the dialog
     * can be rebuilt after recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption allowed.
     */
    BackgroundTask pendingTask;

    /**
     * With a title, a parenthesised part lists the present artist, album and year, separated by
     * commas, and remote items get their URL appended. Without a title the URL alone is used.
     * Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". The
     * label always passes through the listening_to string, including the empty label for a null
     * item.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                label = title;
                // A space separates the title part from the URL only when the title part is
                // non-empty.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.url;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * A metadata object other than the TrackMetadata.empty() instance (compared by identity) adds
     * the stream name under two line separators, plus a status block: online or offline, current
     * and total listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared, so those dialog rows stay hidden. item must be non-null.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            final String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamName().length() > 0) ?
                    item.title + lineSep + lineSep + metadata.getStreamName() :
                    item.title;
            shoutcast =
                    getString(metadata.onlineStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                            (lineSep +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.totalListeners)) +
                            (lineSep +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners)) +
                            (lineSep +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners)) +
                            (lineSep +
                                    getString(R.string.metadata_bitrate,
                                            metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a background listener, so only field resets happen here and the dialog
     * work is posted to the handler. removeDialog discards the progress dialog, so the next info
     * request creates a new one through onCreateDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    void unregisterActionReceiver() {
        // Nothing to act on: this screen registers no action receiver.
    }

    /**
     * Trims whitespace at both ends; a null description is left as it is.
     */
    void removeExtraFromDescriptionForTrackInfo() {
        if (trackInfoDescription != null) {
            trackInfoDescription = trackInfoDescription.trim();
        }
    }

    void closeOptionsMenuOnActivity() {
        closeOptionsMenu();
    }

    /**
     * Negative indexes are ignored; RecyclerView.NO_POSITION, for one, is -1. The two analytics
     * getters are called and their results dropped.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }



    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    /**
     * Parent navigation depends on the theme helper allowing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isAllowed(this, "material");
    }





    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the base setup comes first, then the controls are inflated and wired, the
     * list is created, the activity index and saved state are restored, and the playlist source is
     * chosen. Colours come last so they reach the controls that were just inflated.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546448_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(
                    R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from music_controls, which the
            // findViewById calls below and elsewhere look up.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the rest of the class uses recyclerView without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // currentActivityIndex is this class's position in activity_000_classes, whose entries are
        // names relative to the package. An entry "Audio546448" becomes
        // "com.welvaren.lagurepvblikoffline.Audio546448" and matches this class. The index stays -1
        // when the class is not listed.
        if (currentActivityIndex == -1) {
            final String[] classNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            final String thisClassName = getClass().getName();
            final String rootClassName = getPackageName() + ".";
            int index = -1;
            final int nClassNames = classNames.length;
            for (int i = 0; i < nClassNames; ++i) {
                final String fullName = rootClassName + classNames[i];
                if(thisClassName.equals(fullName)) {
                    index = i;
                    break;
                }
            }
            currentActivityIndex = index;
        }

        boolean startGettingTrackInfo = false;
        // Restores the dialog fields, the title and the menu flags. A non-null GettingTrackInfo
        // item marks a lookup that was still running.
        if (savedInstanceState != null) {
            boolean showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastMetadataHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            if (pendingTrackItem != null) {
                startGettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent means no autoplay.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new load starts and its broadcast
        // will deliver the playlist. On a fresh start the flags are derived from whether a saved
        // file exists, and the spinner starts if an expansion is under way.
        if(Audio546448_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if(Audio546448_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while the track info dialog is pending or open.
                // Otherwise one day is passed.
                loadPlaylistFile((startGettingTrackInfo || trackInfoShowing) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // No saved file: the playlist is built in memory from the four track arrays and
                // shown at once. playlistExpandable stays false, so onStop and onRestart do no
                // file work for it.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.key = "Audio546448/playlist_988459_636870_546448";
                builder.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio546448_track_files),
                    resources.getStringArray(R.array.Audio546448_track_titles),
                    resources.getStringArray(R.array.Audio546448_track_descriptions),
                    resources.getStringArray(R.array.Audio546448_track_types)
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleModeSetting = getShuffleMode();
                builder.repeatModeSetting = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(
                this,
                findViewById(R.id.contentAdLayout)
        );

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if(display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the real colours later.
        applyThemeColors(-1);
    }





    /**
     * Code 50 comes from requestWriteSettingsPermission. When the permission is now granted and
     * both pending values are set, the flow moves on to the storage-permission step; when it is
     * still denied, the request is dropped. The result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked control's id. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                // Play hands the activity's playlist to the service and starts its current index,
                // or 0 when there is no playlist, with player type 0. Nothing happens while the
                // service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, Audio546448.this, audioService.getClass());
                    intent.putExtra("com.welvaren.lagurepvblikoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.welvaren.lagurepvblikoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.prev: {
                // isPlayingThisPlaylist guarantees audioService is non-null here, so the service
                // handles the step.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // When the service is not on this playlist, only the local cursor moves and
                    // the list is redrawn; the next play starts from the new position.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            break;
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                // Example: a stored ONE_TRACK becomes ALL_TRACKS with "repeating all songs".
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Stops the blink cycle, not progressUpdater. It removes the blink runnable and forces the
     * time label visible so no blink phase leaves it hidden. Nothing happens while currentTimeView
     * has not been looked up yet.
     */
    private void stopProgressUpdates() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated calls from posting the blink runnable more than once.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * The menu item id is the row position and the group id selects the action, as set by
     * onCreateTrackContextMenu. Item id -1 and unknown groups go to super. Apart from those, every
     * path returns true, including a disabled option that breaks out of the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Only the progress dialog is shown here; its onPrepareDialog case starts the lookup for
        // pendingTrackItem.
        if (groupId == GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        AudioItem audioItem;
        Intent sendIntent = null;
        Intent cacheIntent;
        boolean changed = false;
        boolean trackEvent = false;
        switch (groupId) {
            case GROUP_ID_RINGTONE:
                // Without write-settings the settings step comes first, and onActivityResult
                // continues to the storage step. With it the storage step runs directly, and may
                // set the sound at once.
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(GROUP_ID_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(GROUP_ID_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(GROUP_ID_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            case GROUP_ID_SHARE:
                if (shareOptionEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // An empty label falls back to "listening to" plus this screen's name
                            // from ActivityNames.
                            String text = (label.length() == 0) ?
                                    getString(R.string.listening_to,
                                            ActivityNames.getName(this, currentActivityIndex)) :
                                    label;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.mediaInfo.isLive()) {
                        // A fresh request code from IdGenerator, as the nested load intent below
                        // gets too, keeps these PendingIntents distinct from those of other
                        // downloads.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.welvaren.lagurepvblikoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546448_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.TITLE", title);
                        }
                        // The play intent carries a pending load intent for the saved playlist
                        // file, next to the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio546448_PlaylistManager.createLoadIntent(this,
                                "Audio546448_playlist.json");
                        playIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The autoplay intent goes to the bound cache service directly, or in a
                        // DOWNLOAD intent with AUTOPLAY set when the service is not bound. Break
                        // leads to the analytics calls after the switch.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.url,
                                        false, true, autoplayIntent);
                            }
                            else {
                                cacheIntent = new Intent(
                                    "com.welvaren.lagurepvblikoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                  AudioCacheService.class);
                                cacheIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI",
                                    audioItem.url);
                                cacheIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                    "com.welvaren.lagurepvblikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                            break;
                        }
                        // Reached only when no autoplay PendingIntent could be created.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Redownload goes through the bound service, or sends a DOWNLOAD intent with OVERWRITE
            // true and AUTOPLAY false.
            case GROUP_ID_REDOWNLOAD: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && !audioItem.mediaInfo.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, true, false, null);
                            return true;
                        }
                        cacheIntent = new Intent(
                                "com.welvaren.lagurepvblikoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI",
                                audioItem.url);
                        cacheIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUTOPLAY", false);
                        cacheIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.OVERWRITE", true);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service and an entry that is QUEUED or DOWNLOADING.
            // The cancel intent carries the URL, the current time and the current cache file name.
            case GROUP_ID_STOP_DOWNLOADING: {
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if ((cacheService.cacheMap != null) && (url != null) && (url.length() > 0)) {
                            CacheItem.Status state = cacheService.getItem(url).status;
                            if ((state == CacheItem.Status.QUEUED) ||
                                    (state == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent(
                                        "com.welvaren.lagurepvblikoffline.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.FROM_URI",
                                        url);
                                cancelIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.welvaren.lagurepvblikoffline.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Both entries take the same path; the context menu only shows one label or the other
            // depending on whether the file is stored.
            case GROUP_ID_PLAY_NOW:
            case GROUP_ID_PLAY_DOWNLOADED: {
                playTrackAt(position);
                trackEvent = true;
                break;
            }
            case GROUP_ID_PAUSE_NOW: {
                // Acts only on the playlist's current track while the service holds this playlist;
                // other rows fall through to the common true return.
                if (isPlayingThisTrackOnThisPlaylist(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case GROUP_ID_STOP_NOW: {
                if (isPlayingThisTrackOnThisPlaylist(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // On the current track the service seeks to 0, and the cached progress for that URI is
            // reset when the cache service is bound. Other rows only have their cached progress
            // reset. The list is redrawn when either happened.
            case GROUP_ID_REWIND: {
                if ((audioService != null) && (playlist != null)) {
                    if (isPlayingThisTrackOnThisPlaylist(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case GROUP_ID_DELETE_CACHE: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                            "com.welvaren.lagurepvblikoffline.AudioCache.action.DELETE",
                            null,getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra(
                            "com.welvaren.lagurepvblikoffline.extra.FROM_URI", audioItem.url
                        );
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Only download and play count as track events.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }



    /**
     * Saves the list position and playback snapshot every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * DIALOG_TRACK_INFO fills the inflated view, and DIALOG_GETTING_TRACK_INFO starts the lookup.
     * Both run each time showDialog is called.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    // The title row is always shown, with the track_has_no_title text when there
                    // is no title. Each later row (artist, album, year, stream status,
                    // description) shows its heading, rule line and text only when its text is
                    // non-empty.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        final String title =
                                (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; otherwise the saved offset could exceed the content height.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup for pendingTrackItem. Live streams load stream metadata, asset
            // tracks read the asset file, and other tracks read the URL's content. The live path
            // posts its result back to the handler; the others end in TrackDetailsFound,
            // NoTrackDetails or TrackInfoFailure.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // A live item whose URL does not count as new skips the network lookup and
                    // shows the dialog at once with empty metadata.
                    if (audioItem.mediaInfo.isLive()) {
                        if (isNewMetadataHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            BackgroundTask.Listener<TrackMetadata> listener =
                                    new BackgroundTask.Listener<TrackMetadata>() {
                                @Override
                                public void onLoadStarted() {
                                }
                                @Override
                                public void onLoadCompleted(
                                        final TrackMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            MetadataLoadTask metadataTask =
                                    new MetadataLoadTask(listener, new StreamMetadataListener(this, audioItem));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    BackgroundTask.Listener<String> listener =
                            new BackgroundTask.Listener<String>() {
                                @Override
                                public void onLoadStarted() {
                                }

                                @Override
                                public void onLoadCompleted(
                                        final String result) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = audioItem.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = result;
                                                trackInfoScrollY = 0;
                                                trackInfoShowing = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                    if (audioItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(new TrackDetailsFound(this, audioItem),
                                new NoTrackDetails(this, audioItem), new TrackInfoFailure(this));
                        pendingTask = assetTask;
                        // openFd can fail, for example for a path not found among the assets. The
                        // catch clears the pending state and only removes the progress dialog, so
                        // no info dialog appears.
                        try {
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(audioItem.assetPath(playlist.folder))});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    ContentLoadTask contentTask = new ContentLoadTask(new TrackDetailsFound(this, audioItem),
                            new NoTrackDetails(this, audioItem), new TrackInfoFailure(this));
                    pendingTask = contentTask;
                    contentTask.execute(new String[]{audioItem.url});
                    return;
                }
                // No pending item, for example after a cancel: the progress dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the two managed dialogs; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialog, final int which) {
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and discards the
                // dialog. With no task pending, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The row index becomes every entry's item id, so onContextItemSelected reads the position
     * from getItemId. An index the playlist rejects leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int itemId) {
        String title = null;
        if(playlist != null) {
            if(playlist.isValidIndex(itemId)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    title = audioItem.title;
                    menu.setHeaderTitle(title);
                    // The info entry needs an item; without one only a generic header is set.
                    menu.add(GROUP_ID_TRACK_INFO, itemId, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs telephony, matching setRingtoneFromTrack's own check.
                if (ringtoneOptionEnabled && hasTelephony()) {
                    menu.add(GROUP_ID_RINGTONE, itemId, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationOptionEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION_SOUND, itemId, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmOptionEnabled) {
                    menu.add(GROUP_ID_ALARM_SOUND, itemId, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareOptionEnabled) {
                    menu.add(GROUP_ID_SHARE, itemId, 0,
                            R.string.audio_context_menu_share);
                }
                // Each cache and playback entry shows only where its handler acts on this row.
                final String url = (audioItem != null) ? audioItem.url : null;
                // Without a bound cache service or a URL, CacheItem.empty() stands in. Example: a
                // stored file that is not downloading, with the service bound, a progress above 0
                // and a row that is not current, yields Redownload, Play downloaded, Rewind and
                // Delete cache.
                final CacheItem cacheItem = ((url != null) && (audioCacheService != null)) ?
                        audioCacheService.getItem(url) : CacheItem.empty();
                final boolean stored = cacheItem.downloaded;
                final boolean downloading = (cacheItem.status == CacheItem.Status.QUEUED) ||
                        (cacheItem.status == CacheItem.Status.DOWNLOADING);
                if ((audioItem != null) && audioItem.isDownloadable() && !downloading) {
                    menu.add(stored ? GROUP_ID_REDOWNLOAD : GROUP_ID_DOWNLOAD, itemId, 0, stored ?
                            R.string.audio_context_menu_redownload : R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(GROUP_ID_STOP_DOWNLOADING, itemId, 0,
                            R.string.audio_context_menu_stop_downloading);
                }
                // Play needs the audio service; the label depends on whether the file is stored.
                if ((audioItem != null) && (audioService != null)) {
                    menu.add(stored ? GROUP_ID_PLAY_DOWNLOADED : GROUP_ID_PLAY_NOW, itemId, 0, stored ?
                            R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrackOnThisPlaylist(itemId)) {
                    menu.add(GROUP_ID_PAUSE_NOW, itemId, 0, R.string.audio_context_menu_pause);
                    menu.add(GROUP_ID_STOP_NOW, itemId, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for the current track, or for any row with saved progress
                // above 0 while the audio service is bound.
                if (isPlayingThisTrackOnThisPlaylist(itemId) ||
                        ((audioService != null) && (cacheItem.progress > 0))) {
                    menu.add(GROUP_ID_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                }
                if (stored) {
                    menu.add(GROUP_ID_DELETE_CACHE, itemId, 0,
                            R.string.audio_context_menu_delete_cache);
                }
            }
        }
    }

    /**
     * The first three values also serve as permission request codes, which must stay within the
     * range requestPermissions accepts.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD = 11;
    private static final int GROUP_ID_REDOWNLOAD = 12;
    private static final int GROUP_ID_STOP_DOWNLOADING = 13;
    private static final int GROUP_ID_PLAY_NOW = 14;
    private static final int GROUP_ID_PLAY_DOWNLOADED = 15;
    private static final int GROUP_ID_PAUSE_NOW = 16;
    private static final int GROUP_ID_STOP_NOW = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE_CACHE = 19;

    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only playlists backed by a saved file are refreshed. EXPANDED status expands again, and
     * SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio546448_PlaylistManager
                            .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Share is shown as a permanent action with its icon, or removed. The refresh item stays only
     * when needRefreshAction is set, and a refresh recorded earlier starts animating now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled stays false for the shuffle items and when a repeat item is chosen without a
     * playlist; super then sees the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio546448.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position and playback snapshot first, then expands the playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text order: the service's track title with "listening to", plus the URL for
            // remote items; otherwise the playlist's current item label; otherwise the screen
            // name.
            case R.id.share: {
                Intent intent;
                String eventTrackName = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle =
                            audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(
                                    R.string.no_track)))) {
                        eventTrackName = getString(
                                R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (eventTrackName.length() > 0) {
                            eventTrackName += " ";
                        }
                        eventTrackName += currentItem.url;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    eventTrackName = buildTrackLabel(playlist.getCurrentItem());
                }
                // Example: with the service idle and no current index, this falls back to
                // "listening to" plus the activity name.
                if (eventTrackName.length() == 0) {
                    final String activityName =
                            ActivityNames.getName(this, currentActivityIndex);
                    eventTrackName =
                            getString(R.string.listening_to, activityName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, eventTrackName);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the radio items from the stored modes each time the menu opens, so the menu matches
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                    MenuItem shuffleSubMenuItem =
                            shuffleSubMenu.findItem(
                                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                            R.id.shuffle_mode_off : R.id.shuffle_mode_on
                            );
                    if (shuffleSubMenuItem != null) {
                        shuffleSubMenuItem.setChecked(true);
                    }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                    int id;
                    switch (getRepeatMode()) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem repeatSubMenuItem = repeatSubMenu.findItem(id);
                    if (repeatSubMenuItem != null) {
                        repeatSubMenuItem.setChecked(true);
                    }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the GROUP_ID passed to requestPermissions. Only the first grant result is
     * checked, and an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case GROUP_ID_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, denial included, and after codes forwarded to super.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no value for either argument. The detail text colour becomes the controls'
     * background, and the overflow icon colour feeds applyThemeColors, where -1 falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarDetailTextColor,
            int overflowIconColor) {
        if (toolbarDetailTextColor != -1) {
            toolbarColor = toolbarDetailTextColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(
                        toolbarColor);
            }
        }
        applyThemeColors(overflowIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is showing; otherwise the key is
     * not written and restore reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                        "GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString(
                "LastBad7Html", lastMetadataHtml);
        savedInstanceState.putBoolean(
                "ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY
                );
            }
        }
        savedInstanceState.putString(
                "TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription", trackInfoDescription
        );
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(
                "StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start; the bind intent below still sends PLAYER_TYPE 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed, and serviceConnection takes
        // over when it arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                new Intent("com.welvaren.lagurepvblikoffline.audio.action.START", null, Audio546448.this,
                    AudioService.class);
            intent.putExtra("com.welvaren.lagurepvblikoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.welvaren.lagurepvblikoffline.AudioCache.action.START", null,
                    Audio546448.this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Held from the request on, so that onStop unbinds it even before it connects.
            cacheServiceBound = true;
        }

        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so every start–stop pair registers once.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.welvaren.lagurepvblikoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welvaren.lagurepvblikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welvaren.lagurepvblikoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welvaren.lagurepvblikoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welvaren.lagurepvblikoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.welvaren.lagurepvblikoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welvaren.lagurepvblikoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once; until the service connects this shows the idle
        // state.
        refreshPlaybackUi();
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts. ERROR carries a
     * PlaylistStatus name, and only ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced, because isSamePlaylist has to
                // compare against the list the service was on. A service with no playlist counts
                // as on this one.
                boolean serviceOnThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes stored in preferences override whatever the loaded file held, so a
                // reload does not undo the user's last choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist sharedPlaylist =
                        Audio546448_PlaylistManager
                                .getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the loaded playlist back to its file.
                    savePlaylistFile();
                    // Only a service that was on this playlist, or had none, receives the new
                    // instance.
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from its source instead.
                expandPlaylist();
            } else if ("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the load case, without the save and the control refresh; the
                // spinner stops even when no shared playlist was delivered.
                boolean serviceOnThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist sharedPlaylist =
                        Audio546448_PlaylistManager
                                .getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if("com.welvaren.lagurepvblikoffline.Audio546448.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // An unknown status name makes valueOf throw; a missing extra is skipped.
                String statusString =
                        intent.getStringExtra(
                                "com.welvaren.lagurepvblikoffline.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each run shows or hides the current-time label according to blinkVisible, then flips it;
     * scheduling lives in BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Runs on the UI thread through seekBar.postDelayed. The chain stops once the service is gone,
     * the seek bar was dropped in onStop, or playback has ended.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else {
                // A -1 position is passed as it is, and ProgressBar clamps it to 0.
                seekBar.setProgress(position);
                setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist file is saved unless the manager is already saving or expanding. Unbinding also
     * covers binds that are still pending, and the cached views are dropped so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if((playlistExpandable) &&
                !Audio546448_PlaylistManager
                        .isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * On connect the controls are refreshed, and blinking starts when the service is paused on
     * this playlist. Then the playlists are reconciled and any pending autoplay runs.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName className, final IBinder service) {
                    audioService =
                            (AudioService)((AudioServiceBinder)service).serviceReference.get();
                    serviceBound = true;
                    refreshPlaybackUi();
                    if((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    if((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        if ((servicePlaylist != null) &&
                                (servicePlaylist.size() != 0)) {
                            // When the service already holds a non-empty version of this playlist,
                            // the activity adopts the service's instance and the adapter shows it.
                            // A different non-empty playlist is left alone.
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                TrackListAdapter adapter =
                                        (TrackListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            // A service with no playlist, or an empty one, receives the activity's
                            // playlist.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        // Unlike refreshPlaylistAdapter, this path plays the pending track without
                        // looking at the service state.
                        if (pendingAutoPlayTrack >= 0) {
                            playTrackAt(pendingAutoPlayTrack);
                            pendingAutoPlayTrack = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrackAt(0);
                            pendingAutoPlay = false;
                        }
                    }
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(final ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * Reflects the service's broadcasts in the controls and the list. Everything is ignored while
     * the service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.welvaren.lagurepvblikoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra(
                                "com.welvaren.lagurepvblikoffline.extra.STATE");
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // Clears the title on stop unless it already shows no_track.
                        if ((statusText != null) &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row state icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.welvaren.lagurepvblikoffline.broadcast.POSITION_CHANGED".
                            equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if(seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.welvaren.lagurepvblikoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if("com.welvaren.lagurepvblikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".
                            equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.welvaren.lagurepvblikoffline.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped and the title is not
                // no_track; empty or missing text becomes no_track.
                if ((nowPlayingText != null) &&
                    (nowPlayingText.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(
                                getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.welvaren.lagurepvblikoffline.broadcast.TRACK_CHANGED".
                            equals(action)) {
            } else if("com.welvaren.lagurepvblikoffline.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.welvaren.lagurepvblikoffline.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvaren.lagurepvblikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welvaren.lagurepvblikoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Raw AsyncTask whose background pass reads the host's playlist and services and updates cache
     * entries. It returns whether any entry changed, and onPostExecute then redraws the list on
     * the UI thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546448 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist playlist = host.playlist;
            boolean changed = false;
            if((playlist != null) && (host.audioCacheService != null)) {
                String extStorageState = Environment.getExternalStorageState();
                boolean hasExternalStorage =
                    Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean canDownload = StorageHelper.canDownload();
                if(host.audioService != null) {
                    boolean servicePlaylistSame =
                            host.playlist.isSamePlaylist(
                                    host.audioService.getPlaylist());
                    AudioItem activeItem;
                    // When the service is on another playlist, an empty item stands in, so no row
                    // counts as the current track.
                    if(servicePlaylistSame) {
                        activeItem = host.audioService.getCurrentItem();
                    }
                    else {
                        activeItem = AudioItem.empty();
                    }
                    int n = host.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            boolean currentTrack;
                            if ((activeItem != null) &&
                                    (item.url != null) && (activeItem.url != null)) {
                                // URLs are compared after normalizeUrl and ignoring case, so forms
                                // of one address that normalise alike still match.
                                currentTrack = AudioItem.normalizeUrl(item.url).
                                        equalsIgnoreCase(AudioItem.normalizeUrl(activeItem.url));
                            } else {
                                currentTrack = false;
                            }
                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is missing, or whose storage is
                                // unavailable, is turned off. A DOWNLOADED status without the flag
                                // gets the flag when the file exists and is reset to NONE
                                // otherwise. Example: a deleted cached file sets downloaded false
                                // and changed true, so the list is redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(hasExternalStorage &&
                                            host.cachedFileExists(cacheItem.path))) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasExternalStorage &&
                                            host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading when storage allows it and the
                                // item is downloadable and not live. A PLAYING or STREAMING mark
                                // on any row other than the service's current track is reset to
                                // STOPPED.
                                CacheItem.Status state = cacheItem.status;
                                if (canDownload &&
                                        (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.mediaInfo.isLive()) {
                                        host.audioCacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) &&
                                        (!servicePlaylistSame || !currentTrack)) {
                                    host.audioCacheService.setStatus(
                                            uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused.
                            if (servicePlaylistSame && currentTrack) {
                                CacheItem.Status playState;
                                if(host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused, for
                                    // example preparing or stopped, keeps its status.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                host.audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; entries whose state
                    // already matches the disk are skipped and do not set changed.
                    int n = host.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.url;
                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (hasExternalStorage &&
                                            host.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    host.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage &&
                                            host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Always a non-null Boolean, so the unboxing in onPostExecute cannot meet null.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // Skips the redraw when the task was cancelled, nothing changed, or the host's list is
            // gone.
            if(!isCancelled() && changed && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
