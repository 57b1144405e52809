/*
 * Shows a playable list of audio tracks and drives playback through a bound audio service. It also
 * offers play, pause, seek, shuffle, repeat, share, a track-info dialog and setting a track as
 * ringtone, notification or alarm sound. The playlist is either built in onCreate from resource
 * arrays or, when it is expandable, obtained from a separate playlist manager service that loads,
 * expands and saves it and reports back through local broadcasts. The fields currentPlaylist,
 * audioService and cacheService are shared by the service connections, the broadcast receivers,
 * the click handlers and the dialog callbacks, so most methods first check which of them is
 * present. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them in mirror order. Shuffle and repeat modes persist in a named SharedPreferences
 * file, and the list scroll position persists in the activity's own preferences.
 */
package com.ixlerel.dev354025.app687698;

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

/**
 * Acts as the click listener for the transport and indicator buttons, and as the adapter's
 * callback for tapped rows and for building and handling each row's context menu. The adapter is
 * created in refreshPlaylistView with this activity passed as context, selection listener and
 * context-menu listener.
 */
public class Audioplayer_1587685842_a88aa8fc16 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener,
        AudioListAdapter.ContextMenuListener {

    // For saving state on screen rotation.
    private static final String PARAM_PENDING_ITEM = "GettingTrackInfo";
    /**
     * Saved key for lastBadHtml, the stream uri that isNewHtml compares against; a matching uri
     * skips the stream-info fetch and opens the dialog without server metadata.
     */
    private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
    private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Each track-info key is written in onSaveInstanceState and read back in onCreate, so renaming
     * one in a single place silently drops that value after rotation.
     */
    private static final String PARAM_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String PARAM_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String PARAM_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String PARAM_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String PARAM_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARAM_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Key for progressWhenReady, a refresh-progress request made before the options menu existed,
     * which onCreateOptionsMenu replays once the refresh item can be found.
     */
    private static final String PARAM_PROGRESS = "StartProgressWhenActionReady";
    private static final String PARAM_SHOW_REFRESH = "NeedRefreshAction";
    private static final String PARAM_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PARAM_STATUS = "StatusText";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog handle these
     * two and hand any other id to the superclass.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;

    // The name of the SharedPreferences file that stores the shuffle and repeat modes.
    private static final String PREFERENCES = "com.ixlerel.dev354025.app687698.AudioActivity";

    /**
     * Runs once the bind requested in onStart or playTrack completes, which happens asynchronously
     * some time after bindService returns.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service instance; the code below tests
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Called before the playlists are reconciled, so the seek bar first reflects whatever
            // playlist the service already holds.
            updateSeekBar();
            // When the service is paused on this screen's playlist, the elapsed-time label starts
            // blinking, as it does for a Paused broadcast.
            if (audioService != null
             && isCurrentPlaylistPlaying()
             && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same logical list, the screen adopts the service's instance, which carries its
            // current index and state. If the service is empty, it receives ours. A different
            // non-empty playlist in the service is left alone and keeps playing.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = playlist;
                        // startPosition 0 and auto-resume off mean the next play request starts
                        // the chosen track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is reset
                // to -1 after use so a later reconnect does not start the same track again, and
                // refreshPending is cleared because the explicit request wins over the default of
                // track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes so they match preferences even when the
            // service's playlist was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audioplayer_1587685842_a88aa8fc16_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Any cache load waiting on this connection is dropped, since the service it targeted
            // is gone.
            pendingCacheLoad = null;
        }
    };

    /**
     * bindPending is set as soon as bindService is requested and cleared in onStop, so onStart
     * does not bind a second time while the first connection is still on its way.
     */
    private boolean serviceBound, cacheBound, bindPending;

    /**
     * When true and the service connects or the list refreshes, track 0 is played; onCreate resets
     * it to false.
     */
    private boolean refreshPending;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These carry the sound type (1 ringtone, 2 notification, 3 alarm) and the track index across
     * the write-settings screen and the storage-permission prompt; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen. It may be replaced by the service's instance on connect or by the
     * manager's copy when a load or expansion broadcast arrives.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;

    // Used to access the views in the detail view.
    private View trackInfoView;

    // Used to recreate the track info dialog and scroll
    // position when the activity is recreated.
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in the track-info dialog, captured from the live view in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cleared when the cache connection drops.
     */
    private AudioCacheControl pendingCacheLoad;
    /**
     * Item whose info is being fetched. It is saved across recreation, and a non-null value on
     * restore counts as a dialog being shown.
     */
    AudioItem pendingItem;
    /**
     * The running info loader; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader infoTask;
    /**
     * Uri compared by isNewHtml; when it matches a live stream's uri, the metadata request is
     * skipped.
     */
    volatile String lastBadHtml;

    /**
     * The list view; playTrack and the receivers reach the adapter through it to swap playlists or
     * redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView titleView, currentTimeView, totalTimeView;
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable selects the manager-driven source for the playlist; needRefreshAction
     * decides whether the menu keeps its refresh item.
     */
    private boolean needRefreshAction, playlistExpandable;
    /**
     * Set when showRefreshAction runs before refreshMenuItem exists and cleared once the progress
     * is shown or hidden.
     */
    private boolean progressWhenReady;

    /**
     * Track index to start once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private static boolean initialized = true;

    /**
     * Each flag gates one context-menu entry and is checked again in onContextItemSelected before
     * acting; all start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Controls whether the share item is pinned to the action bar or removed from the options
     * menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * These colours hold until applyThemeColors replaces them at the end of onCreate or when the
     * toolbar swatch arrives.
     */
    private int toolbarColor, primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    // Parent navigation helper: Up is offered only when a parent screen resolves.
    private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();

    /**
     * -1 means not yet resolved; onCreate fills in the theme's default source, whose name is used
     * as the share text when no track can be described.
     */
    int sourceId = -1;

    /**
     * Created during construction on the main thread, so runnables posted from loader callbacks
     * touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private Toast toast = null;
    /**
     * Set true when the activity hands over a retained instance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and cleared in onStop so it cannot outlive the screen's started state.
     */
    private CacheSyncTask cacheTask;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTime.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so consecutive ticks alternate between shown and hidden;
                // stopBlink forces the label back to visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so polling ends on its own after a pause or stop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    private void setTitleText(String text) {
        // The text is stored even when the view is missing, so it can be saved in
        // onSaveInstanceState and compared against the no-track string later.
        statusText = text;
        if (this.titleView == null) this.titleView = (TextView)this.findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(text);
    }

    /**
     * First gate of the sound-setting flow for devices that cannot write system settings. The
     * choice is stored, then a confirm dialog explains why. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel, back or any other button clears the pending choice.
     */
    private void requestWritePermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        final String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlerel.dev354025.app687698"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {	// returning from the write-settings screen
            // On return, the storage-permission step follows through applySoundWithPermission.
            // Without the settings grant, the pending choice is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the system-settings write is granted at install time, so true is
        // returned unconditionally there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Second gate: external-storage write permission. When it is missing, the user either sees a
     * rationale dialog first or gets the system prompt directly, with the sound type as request
     * code so onRequestPermissionsResult can map it back. When granted, type 1, 2 or 3 maps to the
     * RingtoneManager type, and the pending values are cleared. Example: type 2 for track 5 with
     * permission already held calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void applySoundWithPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1587685842_a88aa8fc16.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The pending values stay set on this path, because the permission callback reads
            // pendingTrackIndex once the user answers.
            return;
        }
        switch (type) {
            case 1: this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 mirror the sound types used by applySoundWithPermission. The track
        // comes from pendingTrackIndex, and a denied or empty result does nothing. The pending
        // values are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws, so callers
     * pass only the ringtone, notification or alarm constants.
     */
    private String getSoundTypeName(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(labelId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and, for ringtones only, a phone radio. Each failure shows its own
     * message and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back by broadcast.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            final String confirmation =
                this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(ringtoneType));
            Toast.makeText(this, confirmation, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.currentPlaylist;
        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(position)) track = playlist.getItem(position);
            if (track != null) {
                if (track.type.isLiveStream()) {
                    String confirmation = getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
                    Toast.makeText(this, confirmation, Toast.LENGTH_LONG).show();
                    return;
                }
                // Example: a device whose telephony manager reports PHONE_TYPE_NONE is refused a
                // ringtone with the wifi message but may still set notification or alarm sounds.
                if (!this.isCellular()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony manager counts as cellular; only an explicit PHONE_TYPE_NONE counts as
     * no phone radio.
     */
    private boolean isCellular() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }


    /**
     * Registered on the local broadcast manager between onStart and onStop to mirror the service's
     * playback state into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist is this screen's playlist,
            // so playback started from another screen leaves these controls untouched.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.ixlerel.dev354025.app687698.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; valueOf throws for any other
                // value, including a missing extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing starts the seek-bar refresh and stops the paused blink; Paused swaps
                    // the buttons and starts blinking the elapsed time.
                    case Playing: updateSeekBar(); updatePlayPauseButtons(true); stopBlink(); break;
                    case Paused: updatePlayPauseButtons(false); if (blinkTask != null) blinkTask.start(); break;
                    // Stopped resets progress and time to zero. The title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                         && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button while
                    // buffering, and zeroes the progress.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing or paused marking in the
                // list follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.ixlerel.dev354025.app687698.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev354025.app687698.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.ixlerel.dev354025.app687698.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null
                     && audioService.getState()
                     == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
            }

            else if ("com.ixlerel.dev354025.app687698.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.ixlerel.dev354025.app687698.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev354025.app687698.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Receives the playlist manager's results for load, expand, save and error requests and swaps
     * the loaded playlist into the screen and, when suitable, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service takes the new list only
                // when it holds no playlist or holds this same logical list, so another screen's
                // playback keeps its playlist.
                boolean updateAudioService = false;
                if (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSamePlaylist(currentPlaylist)
                    )) updateAudioService = true;

                // The stored modes are read before the swap, and the loaded playlist is given them
                // so the user's shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static accessor rather than
                // through the broadcast.
                Playlist playlist = Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the view refresh, so the current index taken from
                    // the service is in place when rows are drawn.
                    applyPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back through the manager.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the seek bar and blink state are rebuilt, because
                    // isCurrentPlaylistPlaying may now give a different answer.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            }

            else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is built again from
                // resources.
                expandPlaylist();
            }

            else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, collapsing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                              hideRefreshAction();
                              break;
                        default:
                              break;
                    }
                }
            }

            else if ("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but the list is not saved from here and the
                // seek bar and blink are left as they are.
                boolean updateAudioService = false;
                if (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSamePlaylist(currentPlaylist)
                    )) updateAudioService = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
        }

    }


    /**
     * The playlist is handed to the manager through its static setter before the SAVE request
     * starts, so the service sees the list current at this moment; reversing the two steps would
     * risk saving an older list.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.SAVE",
                null, Audioplayer_1587685842_a88aa8fc16.this, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", "Audioplayer_1587685842_a88aa8fc16_playlist.json");
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        this.startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * The seek bar is looked up again on every call, because onStop clears the cached reference.
     * With this screen's playlist in the service, the bar is enabled, sized to the duration,
     * positioned, labelled and scheduled for refresh while playing. Otherwise everything resets to
     * zero, the title shows no-track, blinking stops and rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
             && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing or shows no-track, so an error
                    // or stream title already shown is kept.
                    if (titleView == null
                     || statusText == null
                     || statusText.equals(Audioplayer_1587685842_a88aa8fc16.this.getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    String pos;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        pos = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                    final int duration = audioService.getDuration();
                    pos = "0:00";
                    // A duration of -1, meaning unknown, is shown as 0:00.
                    if (duration != -1) pos = TimeFormatter.format(duration);
                    setTotalTime(pos);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only while this playlist is loaded in it; the elapsed
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audioplayer_1587685842_a88aa8fc16.this.isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
                );

                // Button visibility is set from the service's playing flag after the bar is
                // prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both time setters find their view lazily and cache it, so they are safe to call before the
     * controls are inflated.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist and persists it. The
     * service's list is shuffled only when its order differs from the freshly shuffled local list,
     * which avoids a second shuffle. A toast appears only when a label is given; menu selections
     * pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String labelPart) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist == null) || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (labelPart != null && labelPart.length() > 0) {
            this.showToast(labelPart);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary colour. Any other mode restores
     * the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the secondary tint. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The service is updated first, so a track ending right away already follows the new mode. The
     * local playlist and the preferences follow. The order OFF, ONE_TRACK, ALL_TRACKS is cycled by
     * the repeat button in onClick.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String labelPart) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (labelPart != null && labelPart.length() > 0) {
            this.showToast(labelPart);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The playing flag counts only while this screen's playlist is loaded in the service;
        // otherwise the play button shows even if another playlist is playing.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into the same layout that onCreate fills.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A web link
     * adds a space and its uri. With no title, the uri alone is used. R.string.listening_to wraps it.
     */
    private String describeTrack(AudioItem track) {
        String message = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // When at least one of artist, album or year is present, the present ones go in
                // parentheses in that order. Example: title "Song", album "B", no artist or year,
                // gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) message += ", " + album;
                        if (hasYear) message += ", " + year;

                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) message += ", " + year;

                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (track.isWebLink()) {
                    if (message.length() > 0)  message += " ";
                    message += track.uri;
                }
            } else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    message = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * A null url is never new; otherwise any url that differs from lastBadHtml is.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // Steps shared by TrackInfoCallback and TrackInfoRunnable.
    static void clearTrackInfoFetch(Audioplayer_1587685842_a88aa8fc16 player) { player.infoTask = null; player.pendingItem = null; }
    /**
     * Static helpers that take the activity explicitly; each resets one part of the track-info
     * state.
     */
    static void resetTrackInfoScroll(Audioplayer_1587685842_a88aa8fc16 player) { player.trackInfoScrollY = 0; }
    static void removeTrackInfoDialog(Audioplayer_1587685842_a88aa8fc16 player) { player.removeDialog(DIALOG_TRACKINFO); }

    /**
     * The fetch state is cleared at once, and the dialog work is posted to the handler so it runs
     * on the main looper whichever thread calls in. The fields set in the posted runnable feed
     * onPrepareDialog, so they must be assigned before showDialog.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1587685842_a88aa8fc16.this.removeDialog(DIALOG_GETTING_TRACKINFO);

                String shoutcast = "";

                // With real stream metadata, the server title is appended to the item title after
                // two line breaks. A block is also built holding the online status, current and
                // unique listeners, peak, maximum and bitrate, one per line. A status of 0 reads
                // as offline and any other value as online.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    final String lineBreak = System.getProperty("line.separator");
                    if (metadata.getServerTitle().length() > 0) {
                        trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getServerTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    int statusTextId = metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                    shoutcast = getString(statusTextId) + lineBreak +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are emptied, so onPrepareDialog hides those sections for
                // this item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACKINFO);
                isNewHtml(item.uri);
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587685842_a88aa8fc16_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audioplayer_1587685842_a88aa8fc16.parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The platform calls this once per id until removeDialog discards it. The progress dialog's
     * cancel stops the running loader. The track-info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACKINFO:
            ProgressDialog pdialog = new ProgressDialog(Audioplayer_1587685842_a88aa8fc16.this);
            dialog = pdialog;
            pdialog.setMessage(this.getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
            });
            break;

        case DIALOG_TRACKINFO:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills five sections and shows each only when its
     * value is non-empty. For the progress dialog it starts the loader suited to pendingItem: a
     * stream task for live streams, an asset task for bundled files, and a network task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACKINFO:
            // Skipped when the dialog is not meant to be visible or the view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) break;

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or missing title shows the no-title placeholder instead of a blank
                // line.
                title.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section is a heading, a ruler and a value, shown or hidden together based on
            // the value alone.
            View caption = trackInfoView.findViewById(R.id.artist_heading);
            View ruler = trackInfoView.findViewById(R.id.artist_line);
            TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (caption != null) caption.setVisibility(View.VISIBLE);
                if (ruler != null) ruler.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoArtist);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (caption != null) caption.setVisibility(View.GONE);
                if (ruler != null) ruler.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            caption = trackInfoView.findViewById(R.id.album_heading);
            ruler = trackInfoView.findViewById(R.id.album_line);
            value = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (caption != null) caption.setVisibility(View.VISIBLE);
                if (ruler != null) ruler.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoAlbum);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (caption != null) caption.setVisibility(View.GONE);
                if (ruler != null) ruler.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            caption = trackInfoView.findViewById(R.id.year_heading);
            ruler = trackInfoView.findViewById(R.id.year_line);
            value = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (caption != null) caption.setVisibility(View.VISIBLE);
                if (ruler != null) ruler.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoYear);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (caption != null) caption.setVisibility(View.GONE);
                if (ruler != null) ruler.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            caption = trackInfoView.findViewById(R.id.shoutcast_heading);
            ruler = trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (caption != null) caption.setVisibility(View.VISIBLE);
                if (ruler != null) ruler.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoShoutcast);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (caption != null) caption.setVisibility(View.GONE);
                if (ruler != null) ruler.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            caption = trackInfoView.findViewById(R.id.description_heading);
            ruler = trackInfoView.findViewById(R.id.description_line);
            value = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (caption != null) caption.setVisibility(View.VISIBLE);
                if (ruler != null) ruler.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoDescription);
                    value.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog lays out; earlier, the
                    // content height would not allow the saved offset.
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (caption != null) caption.setVisibility(View.GONE);
                if (ruler != null) ruler.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }
            break;

        case DIALOG_GETTING_TRACKINFO:
            // With no pending item, for example a progress dialog restored after its fetch
            // finished, the dialog is removed by a posted call rather than from inside its own
            // preparation.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
                break;
            }

            // For live streams the metadata request is made only for a uri other than lastBadHtml;
            // a matching uri opens the dialog at once without server metadata.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask streamTask =
                        new StreamInfoTask(new TrackInfoLoader.LoaderControl() {
                            @Override
                            public void logError(String action, Class<?> error, String info, int code) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void showTrackInfo(final AudioItem none, StreamMetadata metadata) {
                                Audioplayer_1587685842_a88aa8fc16.this.showTrackInfo(item, metadata);
                            }
                        }
                    );
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                }
                else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
                break;
            }

            pendingItem = item;
            final TrackInfoLoader.LoaderControl control = new TrackInfoLoader.LoaderControl() {
                @Override
                public void logError(String action, Class<?> error, String info, int code) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }

                @Override
                public void showTrackInfo(AudioItem none, StreamMetadata metadata) {
                    Audioplayer_1587685842_a88aa8fc16.this.showTrackInfo(item, metadata);
                }
            };

            // Bundled files are opened from assets, with the playlist folder prepended when it is
            // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". If opening fails,
            // the fetch state is cleared and the progress dialog removed.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(control);
                infoTask = assetTask;
                try {
                    String path = item.uri;
                    String root = currentPlaylist.folder;
                    if (root != null && !"".equals(root)) {
                        path = root + "/" + path;
                    }
                    assetTask.execute(getAssets().openFd(path));
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;
            }

            // Any other item is fetched by uri through the network task.
            NetworkInfoTask task = new NetworkInfoTask(control);
            infoTask = task;
            task.execute(item.uri);
            break;
        }
    }


    /**
     * Setup order matters: the controls stub is inflated before buttons are looked up, saved state
     * is restored before the playlist source is chosen, and theme colours are applied last, once
     * every view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audioplayer_1587685842_a88aa8fc16_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout, which onToolbarSwatchReady later
            // looks up to colour the controls background.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme's default source is resolved only once; a set value is kept.
        if (Audioplayer_1587685842_a88aa8fc16.this.sourceId == -1) {
            Audioplayer_1587685842_a88aa8fc16.this.sourceId = ThemeResolver.getDefaultSourceId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingInfo;

            this.lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);

            this.pendingItem = savedInstanceState.getParcelable(PARAM_PENDING_ITEM);
            // A saved pending item means a fetch was running, so the restored state is treated as
            // showing info.
            if (this.pendingItem != null)  showingInfo = true;

            this.trackInfoTitle = savedInstanceState.getString(PARAM_TRACKINFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(PARAM_TRACKINFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(PARAM_TRACKINFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(PARAM_TRACKINFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACKINFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(PARAM_TRACKINFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACKINFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(PARAM_STATUS);
            // The saved title is reapplied at once so it does not flash the no-track text before
            // the service connects.
            if (this.statusText != null) setTitleText(this.statusText);

            this.progressWhenReady = savedInstanceState.getBoolean(PARAM_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(PARAM_SHOW_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_EXPANDABLE);
        }
        else {
            showingInfo = false;
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1, the default, means no track should start automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file. The max age is 0 while a track-info dialog is being restored and one day
        // otherwise. A fixed playlist is built directly from four resource arrays with a fixed id
        // and the stored modes.
        if (!Audioplayer_1587685842_a88aa8fc16_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1587685842_a88aa8fc16_track_types, R.array.Audioplayer_1587685842_a88aa8fc16_track_files
            );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.refreshPlaylistIfStale(
                    showingTrackInfo || showingInfo ? 0L : DateUtils.DAY_IN_MILLIS
                );
            }
            else {
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1587685842_a88aa8fc16/playlist_0";
                builder = builder.withResources(this, R.array.Audioplayer_1587685842_a88aa8fc16_track_files,
                    R.array.Audioplayer_1587685842_a88aa8fc16_track_titles, R.array.Audioplayer_1587685842_a88aa8fc16_track_descriptions,
                    R.array.Audioplayer_1587685842_a88aa8fc16_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.currentPlaylist = builder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, expandability is computed only on a fresh start, because
            // a restore already brought it back. A running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1587685842_a88aa8fc16_track_types, R.array.Audioplayer_1587685842_a88aa8fc16_track_files
                );
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audioplayer_1587685842_a88aa8fc16_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout bannerAdLayout =
            (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.CONTENT);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the link colour, or -1 for the
     * theme default, is still applied to the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int link) {
        if (rgb != -1) {
            toolbarColor = rgb;
            final LinearLayout controlsLayout =
                    (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null)  controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(link);
    }

    /**
     * The primary colour comes from the link argument or, for -1, the toolbar theme. The secondary
     * colour is derived from it through the theme and otherwise equals it. Transport controls and
     * text take the primary tint and the two indicators the secondary; the indicator update
     * methods later switch an active indicator to primary.
     */
    private void applyThemeColors(int link) {
        if (link == -1) {
            int theme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ScreenUtils.primaryColor(ScreenUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor = link;
        }

        secondaryColor = primaryColor;
        int theme = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ScreenUtils.secondaryColor(ScreenUtils.getThemedContext(this, theme), primaryColor);
        }

        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);

        final ImageView skipBackButton = (ImageView)this.findViewById(R.id.prev);
        if (skipBackButton != null) skipBackButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView skipNextButton = (ImageView)this.findViewById(R.id.next);
        if (skipNextButton != null) skipNextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIndicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is removed unless shareInActionBar pins it. Refresh is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) this.showRefreshAction();
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expanding the refresh action shows its progress view. Without a menu item yet, the request
     * is stored in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu exists, so a recreated menu does not show stale progress.
        this.progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's live scroll position is read just before saving, so rotating keeps the user's
     * place in a long description.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable(PARAM_PENDING_ITEM, this.pendingItem);
        }

        outState.putString(PARAM_LAST_BAD_HTML, this.lastBadHtml);

        outState.putBoolean(PARAM_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View infoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                this.trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt(PARAM_TRACKINFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(PARAM_TRACKINFO_TITLE, this.trackInfoTitle);
        outState.putString(PARAM_TRACKINFO_ALBUM, this.trackInfoAlbum);
        outState.putString(PARAM_TRACKINFO_ARTIST, this.trackInfoArtist);
        outState.putString(PARAM_TRACKINFO_YEAR, this.trackInfoYear);
        outState.putString(PARAM_TRACKINFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(PARAM_TRACKINFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(PARAM_PROGRESS, this.progressWhenReady);
        outState.putBoolean(PARAM_SHOW_REFRESH, this.needRefreshAction);
        outState.putBoolean(PARAM_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(PARAM_STATUS, this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The checked submenu entries are taken from the stored modes, so they match what the
     * indicators show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int itemId =
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null) subitem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default: itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null) subitem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist present. Shuffle entries leave used false, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean used = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: if (currentPlaylist != null) {
                 setRepeatMode(Playlist.RepeatMode.OFF, null);
                 used = true;
                }
                break;
            case R.id.repeat_mode_single: if (currentPlaylist != null) {
                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                 used = true;
                }
                break;
            case R.id.repeat_mode_all: if (currentPlaylist != null) {
                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                 used = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                used = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass())
                    );
                }
                used = true;
                break;

            // The share text is chosen in priority order: the service's now-playing text unless it
            // is no-track, plus the uri for web links; otherwise a description of the playlist's
            // current item; otherwise the listening-to string around the source name.
            case R.id.share:
                String shareText = "";
                if (audioService != null
                 && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                     && nowPlaying.length() > 0
                     && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null
                     && track.isWebLink()) {
                        if (shareText.length() > 0)  shareText += " ";
                        shareText += track.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeTrack(currentPlaylist.getCurrentItem());
                }
                String postText = shareText;
                if (shareText.length()==0) {
                    postText = getString(R.string.listening_to, ThemeResolver.getSourceName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(shareIntent);
                used = true;
                break;
        }
        return used || super.onOptionsItemSelected(item);
    }

    /**
     * The player type is read from preferences. The audio service is bound once per start cycle
     * with a START action, the cache service is bound, and the three receivers are registered on
     * the local broadcast manager. Each receiver is created only when its field is null, so
     * repeated starts do not register duplicates.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev354025.app687698.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection receives it later
            // on the main thread.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev354025.app687698.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        this.updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving, the
     * cache task is cancelled, both services are unbound and all receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding it.
            if (!Audioplayer_1587685842_a88aa8fc16_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to rebuild the playlist from resources. A playlist shell carrying only the
     * id, modes and owner is handed over through the static setter first. The intent then carries
     * the four array ids, the save file and the request to save after expanding. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1587685842_a88aa8fc16/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_files);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_titles);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_descriptions);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587685842_a88aa8fc16_track_types);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", "Audioplayer_1587685842_a88aa8fc16_playlist.json");
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved file with the given max age; the reply is PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void refreshPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME", "Audioplayer_1587685842_a88aa8fc16_playlist.json");
        intent.putExtra("com.ixlerel.dev354025.app687698.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the activity is never stopped.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status runs the
        // expansion again, and a SAVED status reloads from file if it is more than a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audioplayer_1587685842_a88aa8fc16_PlaylistManager.readStatus(this);

            // Some expansion may be pending.

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.refreshPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Any running info loader is cancelled so its callback cannot post dialog work for a
        // destroyed screen.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the saved
     * scroll position is restored. A pending autoplay or refresh starts only when the service is
     * stopped or paused on another playlist, so a track already playing from this list is not
     * interrupted. Example: paused on this same playlist with autoPlayTrack 2 clears the request
     * without playing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audioplayer_1587685842_a88aa8fc16));
        }
        else {
            final AudioListAdapter viewAdapter =
                (AudioListAdapter) this.recyclerView.getAdapter();
            if (viewAdapter != null) viewAdapter.setPlaylist(this.currentPlaylist);
        }
        this.restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMine = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMine)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean isMine = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMine)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stored value wins; because loadShuffleMode falls back to SEQUENTIAL, the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) mode = currentPlaylist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Same lookup as for shuffle, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) mode = currentPlaylist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }


    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to
     * the first row.
     */
    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;

        // The first completely visible row is saved; NO_POSITION, for instance with an empty list,
        // is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playlist's playback state and current index are stored alongside the row.
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // A stored name that matches no RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }


    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }


    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service
     * holds a different logical playlist, it is left untouched. When it holds a different instance
     * of the same list, the service's current item is located in the new list by item, then by
     * uri, and becomes the new current index. Example: the service plays uri X at index 3, and X
     * sits at index 5 in the new list, so 5 becomes current.
     */
    private void applyPlaylist(final Playlist playlist) {
        if (audioService == null || playlist == null) return;

        Playlist theirs = audioService.getPlaylist();
        if (theirs != null) {
            if (!theirs.equals(currentPlaylist)) {
                if (!theirs.isSamePlaylist(playlist)) {
                    return;
                }
                int trackNumber = theirs.getCurrentIndex();
                // The service's own index is trusted only when it still points at the item the
                // service reports as current.
                if (trackNumber == -1 || !AudioItem.areSame(theirs.getItem(trackNumber), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        trackNumber = playlist.indexOf(item);
                        if (trackNumber == -1) {
                            trackNumber = playlist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        trackNumber = -1;
                    }
                }
                if (playlist.isValidIndex(trackNumber)) {
                    playlist.setCurrentIndex(trackNumber);
                }
            }
            // The service's playback state is copied so rows show playing or paused correctly.
            playlist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }


    /**
     * True when this screen's playlist is loaded in the service, whether or not audio is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * One Toast is reused, so rapid indicator taps replace its text instead of queueing several
     * messages.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void stopBlink() {
        // Works only after currentTimeView has been looked up; before that, blinking cannot have
        // hidden it.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks that the service's
     * cache path for the name exists on disk.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirOf(fileName)).exists();
    }


    /**
     * Reconciles the cache service's records for each track with the files on disk and the
     * service's playback state, off the main thread. It returns whether anything changed, and the
     * adapter is redrawn on the main thread if so. The owner field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1587685842_a88aa8fc16 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean dirty = false;
            if (owner.currentPlaylist != null && owner.cacheService != null) {
                final boolean cacheAvailable = NetworkState.isCacheAvailable();
                final boolean autoload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean isMine = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The service's current item is used only when this playlist is loaded; in the
                    // other case isMine is false, so isCurrent never decides anything below.
                    final AudioItem currentItem = isMine
                                          ? owner.audioService.getCurrentItem()
                                          : AudioItem.empty();

                    final int trackCount = owner.currentPlaylist.size();
                    // The loop checks for cancellation before each track, so onStop's cancel ends
                    // it promptly.
                    for (int trackNo = 0; trackNo < trackCount && !this.isCancelled(); ++trackNo) {
                        final AudioItem item = owner.currentPlaylist.getItem(trackNo);
                        if (item == null) continue;

                        final String path = item.uri;
                        final boolean isCurrent = item.isSameItem(currentItem);

                        // A usable record whose file is gone, or whose cache is unavailable, is
                        // marked not downloaded. A record marked DOWNLOADED but not yet usable
                        // becomes usable when its file exists and resets to NONE when it does not.
                        if (owner.cacheService.isTracked(path)) {
                            final CacheItem info = owner.cacheService.getCacheItem(path);
                            if (info.usable) {
                                if (!(cacheAvailable && owner.isCacheFilePresent(info.path))) {
                                    owner.cacheService.setDownloaded(path, false);
                                    dirty = true;
                                }
                            }
                            else if (info.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (cacheAvailable && owner.isCacheFilePresent(info.path)) {
                                    owner.cacheService.setDownloaded(path, true);
                                }
                                else {
                                    owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
                                }
                                dirty = true;
                            }

                            final CacheItem.CacheItemStatus status = info.status;
                            // Queued items are queued again when downloads are allowed, provided
                            // they are cacheable and not live streams. A PLAYING or STREAMING mark
                            // on any item other than the service's current one becomes STOPPED.
                            if (autoload && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING
                                  || status == CacheItem.CacheItemStatus.STREAMING)
                                  && (!isMine || !isCurrent)) {
                                owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.STOPPED);
                                dirty = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; a stopped item keeps its status.
                        if (isMine && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.STREAMING);
                                }
                                else {
                                    owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.PLAYING);
                                }
                                dirty = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run, with the same rules as
                    // above and no status changes for playback.
                    final int trackCount = owner.currentPlaylist.size();
                    for (int trackNo = 0; trackNo < trackCount && !this.isCancelled(); ++trackNo) {
                        final AudioItem item = owner.currentPlaylist.getItem(trackNo);
                        if (item == null) continue;

                        final String path = item.uri;
                        if (owner.cacheService.isTracked(path)) {
                            final CacheItem info = owner.cacheService.getCacheItem(path);
                            if (info.usable) {
                                if (cacheAvailable && owner.isCacheFilePresent(info.path)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(path, false);
                            }
                            else {
                                if (info.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && owner.isCacheFilePresent(info.path)) {
                                    owner.cacheService.setDownloaded(path, true);
                                }
                                else {
                                    owner.cacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is redrawn only when the task ran to completion, something changed and
            // the list still exists.
            final Boolean dirty = (Boolean) result;
            if (!this.isCancelled()
             && dirty
             && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist. Pause and stop go to the service. Prev and next go through the service while this
     * playlist is loaded in it, and otherwise move the local cursor and redraw. Shuffle toggles,
     * and repeat cycles.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;

        final int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service is given this playlist first, so pressing play here takes over from any
            // other screen's playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
            intent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }

        else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            this.startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        }

        else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            this.startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }

        else if (viewId == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackSelected(final int trackNumber) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (trackNumber < 0) return;
        playTrack(trackNumber);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The local current index is set first. The adapter must be able to return the item and the
     * service must be known, otherwise nothing else happens. The service then gets this playlist
     * and a play intent for the index. If it is not bound, the same intent is used to bind and the
     * connection callback updates the seek bar later.
     */
    private void playTrack(final int trackNumber) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackNumber);
        }
        AudioListAdapter adapter =
            (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNumber) : null;
        if (item != null && audioService != null)  {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // The cached title view is dropped so the next title update looks it up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only with a phone
     * radio), 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isCellular())  {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)  menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)  menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)  menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (index == -1) return super.onContextItemSelected(menuItem);
        AudioItem item;
        switch (menuItem.getGroupId()) {
        case 1:
            if (!this.ringtoneEnabled)  break;
            // With write-settings access the storage permission is checked next; otherwise the
            // user is first sent to the system settings screen.
            if (this.canWriteSettings())  this.applySoundWithPermission(1, index);
            else this.requestWritePermission(1, index);
            break;

        case 2:
            if (!this.notificationEnabled)  break;
            if (this.canWriteSettings())  this.applySoundWithPermission(2, index);
            else this.requestWritePermission(2, index);
            break;

        case 3:
            if (!this.alarmEnabled)  break;
            if (this.canWriteSettings())  this.applySoundWithPermission(3, index);
            else this.requestWritePermission(3, index);
            break;

        case 4:
            if (!this.shareEnabled)  break;
            Intent shareIntent = null;
            if (currentPlaylist != null)  {
                item = currentPlaylist.getItem(index);
                if (item != null)  {
                    // Uses describeTrack; the source-name fallback covers an empty result.
                    String postText = describeTrack(item);
                    if (postText.length()==0) {
                        postText = getString(R.string.listening_to, ThemeResolver.getSourceName(this, Audioplayer_1587685842_a88aa8fc16.this.sourceId));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)  this.startActivity(shareIntent);
            break;

        case 6:
            if (currentPlaylist != null) {
                item = currentPlaylist.getItem(index);
                if (item != null) {
                    // Setting pendingItem before showDialog lets onPrepareDialog start the
                    // matching loader.
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACKINFO);
                }
            }
            break;

        case 13:
            if (currentPlaylist != null
             && cacheService != null) {
                item = currentPlaylist.getItem(index);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        // Cacheable, non-live items are queued on the bound cache service, or through a DOWNLOAD
        // intent with autoplay off when it is not bound.
        case 12:
            if (currentPlaylist != null) {
                item = currentPlaylist.getItem(index);
                if (item != null && item.isCacheable()) {
                    if (!item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        }
                        else {
                            final Intent intent = new Intent(
                                "com.ixlerel.dev354025.app687698.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
            }
            break;

        // The cached copy is deleted through the bound service, or through a DELETE intent when it
        // is not bound.
        case 19:
            if (currentPlaylist != null) {
                item = currentPlaylist.getItem(index);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                    }
                    else {
                        final Intent intent = new Intent("com.ixlerel.dev354025.app687698.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    }
                }
            }
            break;

        // Download then play: a PLAY PendingIntent is built carrying the track index, playlist id,
        // manager action prefix and title. A nested PendingIntent that reloads the saved playlist
        // file is also attached. Each PendingIntent gets its own request code from
        // RequestCodeGenerator. The play intent goes to the cache service, directly or inside a
        // DOWNLOAD intent with autoplay on.
        case 11:
            if (currentPlaylist != null &&
                (item = currentPlaylist.getItem(index)) != null
             && item.isCacheable() && !item.type.isLiveStream()) {
                final int requestCode = RequestCodeGenerator.next();

                final Playlist playlist = currentPlaylist;
                String title = item.title;
                final Intent playIntent = new Intent(
                    "com.ixlerel.dev354025.app687698.audio.action.PLAY",
                    null, Audioplayer_1587685842_a88aa8fc16.this, AudioService.class);
                playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_ID", playlist.playlistId);
                }
                playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1587685842_a88aa8fc16_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TITLE", title);
                }
                final Intent loadIntent = Audioplayer_1587685842_a88aa8fc16_PlaylistManager
                        .newLoadIntent(this, "Audioplayer_1587685842_a88aa8fc16_playlist.json");
                playIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodeGenerator.next(),
                    loadIntent, 0));
                final PendingIntent launchIntent = PendingIntent.getService(this, requestCode,
                    playIntent, 0);
                // A null PendingIntent means the play request could not be prepared, so nothing is
                // queued.
                if (launchIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                else {
                    if (cacheService != null)  {
                        cacheService.queueDownload(item.uri, false, true, launchIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.ixlerel.dev354025.app687698.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT", launchIntent);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            break;

        case 14:
        case 15:
            this.playTrack(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;

        // Pause, stop and restart act only when the row is the current track of this playlist
        // loaded in the service.
        case 16:
            if (audioService != null
             && currentPlaylist != null
             && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
             && currentPlaylist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null
             && currentPlaylist != null
             && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
             && currentPlaylist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            break;

        // For the current track, playback seeks to 0 and the cache service's item limit for the
        // track key is set to 0. For any other track only the limit is reset, which needs the
        // cache service. Rows are redrawn when either happened.
        case 18:
            if (audioService != null
             && currentPlaylist != null) {
                boolean refresh = false;
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemLimit(currentPlaylist.getTrackKey(index), 0);
                    }
                    refresh = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemLimit(currentPlaylist.getTrackKey(index), 0);
                    refresh = true;
                }
                if (refresh) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // These groups and any unknown ones go to the superclass; every handled group returns true
        // below.
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Only the fully mounted state counts, so read-only or removed storage refuses ringtone
     * setting.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
               );
    }
}
