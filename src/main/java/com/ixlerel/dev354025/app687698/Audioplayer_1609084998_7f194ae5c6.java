/*
 * Lists one playlist in a RecyclerView and drives AudioService for it. onCreate builds the
 * playlist from resource arrays or, when they name a feed, starts with an empty list and asks the
 * playlist manager to load the saved copy, expanding the arrays when none is saved;
 * playlistReceiver takes the result. onStart binds the audio and cache services and listens to the
 * service's broadcasts, and onStop undoes all three. Buttons, row taps and context-menu entries
 * send start intents to the service or call the cache. Track info shows dialog 3, whose
 * onPrepareDialog starts a loader, and the loader's callback objects receive this activity and the
 * item and call back into the methods here that replace dialog 3 with dialog 2.
 */
package com.ixlerel.dev354025.app687698;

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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * The third audio player: lists its tracks, plays them through AudioService and shows the
 * service's state on its buttons and title. A row's context menu offers the track info (dialog 3
 * while the loader runs, then dialog 2), and the rows' playback and cache actions.
 */
public class Audioplayer_1609084998_7f194ae5c6 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Identifies this player's playlist to the manager and in the autoplay PLAY intent.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1609084998_7f194ae5c6/playlist_0";
    /**
     * The file the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1609084998_7f194ae5c6_playlist.json";

    /**
     * Created on the main thread, so posted runnables run there, outside the dialog callback in
     * progress.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver serviceReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private Playlist currentPlaylist;
    private RecyclerView recyclerView;

    // The track info dialog's content, filled by the loaders' callbacks before dialog 2 shows.
    private View trackInfoView;
    /**
     * True from showTrackInfo until dialog 2 is dismissed; onPrepareDialog fills dialog 2 only
     * while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item chosen for info, set before dialog 3 shows and read by onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Kept so that canceling dialog 3 or destroying the activity can cancel the running loader.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared with a live stream's URI in startTrackInfoLoader; volatile so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            Playlist theirs = audioService.getPlaylist();
            // The service's copy of this playlist carries the playing index and state; an idle
            // service takes this one.
            if (theirs != null && theirs.size() != 0) {
                // Example: the service already plays this playlist at track 4; the list adopts the
                // service's object so track 4 shows as current. A non-empty playlist from another
                // player is left alone.
                if (theirs.isSamePlaylist(currentPlaylist)) {
                    currentPlaylist = theirs;
                    ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(theirs);
                }
            } else {
                // An idle service, or one with an empty playlist, gets this playlist so a later
                // PLAY finds it.
                audioService.setPlaylist(currentPlaylist);
            }
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    /** The audio cache, for the rows' download and delete actions on the feed's episodes. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Points the cache at the adapter's cache file before the rows' download and delete
            // actions use it.
            audioCacheService.setCurrentFile(AudioListAdapter.CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1609084998_7f194ae5c6_activity_title);

        // The controls are inflated into the stub before the loops below look up their ids.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Only the list, its playback and track info are this player's: no shuffle, repeat or seek.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }

        // Arrays with a feed are fetched by the manager (saved copy first): the list starts empty.
        boolean expandable = Playlist.isExpandable(this, R.array.Audioplayer_1609084998_7f194ae5c6_track_types,
                R.array.Audioplayer_1609084998_7f194ae5c6_track_files);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this, PLAYLIST_ID, Playlist.PlaylistSource.AUTOMATIC);
        // An expandable list is built without resources and stays empty until the manager's
        // broadcast arrives.
        currentPlaylist = (expandable ? builder : builder
                .withResources(this, R.array.Audioplayer_1609084998_7f194ae5c6_track_files,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_titles,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_descriptions,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_types))
                .build();
        // Stamps this activity's class name on the playlist; playlistReceiver does the same for
        // loaded copies.
        currentPlaylist.ownerClassName = getClass().getName();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist,
                R.layout.audio_list_row_audioplayer_1609084998_7f194ae5c6));
        // Before the service binds, audioService is null, so the play button and the no_track
        // title show.
        updateControls();
        if (expandable) {
            // The manager's broadcasts are listened to only when the list comes from the manager.
            IntentFilter filter = new IntentFilter(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
            startService(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    /** No saved playlist: the manager expands the arrays and saves the result; a loaded or expanded one is shown. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1609084998_7f194ae5c6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // With no saved copy, the manager is given an empty playlist with this id and then
                // told to expand the arrays into the file.
                Audioplayer_1609084998_7f194ae5c6_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(context, PLAYLIST_ID, Playlist.PlaylistSource.AUTOMATIC).build());
                startService(Audioplayer_1609084998_7f194ae5c6_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_files, R.array.Audioplayer_1609084998_7f194ae5c6_track_titles,
                        R.array.Audioplayer_1609084998_7f194ae5c6_track_descriptions, R.array.Audioplayer_1609084998_7f194ae5c6_track_types));
                return;
            }
            // Loaded and expanded broadcasts both read the manager's current playlist.
            Playlist playlist = Audioplayer_1609084998_7f194ae5c6_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) return;
            playlist.ownerClassName = Audioplayer_1609084998_7f194ae5c6.this.getClass().getName();
            // The service takes it when it holds this playlist's older copy.
            if (isCurrentPlaylistPlaying()) audioService.setPlaylist(playlist);
            currentPlaylist = playlist;
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            // Player type 0 marks this player; the service echoes it in STATE_CHANGED.
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection sets audioCacheService, so a null value means not yet bound.
        if (audioCacheService == null) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Another player's playback is not shown here.
                if (!isCurrentPlaylistPlaying()) return;
                String action = intent.getAction();
                if (AudioService.BROADCAST_ERROR.equals(action)) {
                    setTitleText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    updateControls();
                }
                // The rows are redrawn on every broadcast, including errors.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
        broadcastManager.registerReceiver(serviceReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding and unregistering here mirror onStart, so each start binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (audioCacheService != null) {
            unbindService(cacheConnection);
            audioCacheService = null;
        }
        broadcastManager.unregisterReceiver(serviceReceiver);
        serviceReceiver = null;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Cancels a running loader so its callback does not reach a destroyed activity.
        if (infoTask != null) infoTask.cancel(true);
        clearTrackInfoFetch();
        audioService = null;
        super.onDestroy();
    }

    private boolean isCurrentPlaylistPlaying() {
        // True in any playback state, including Stopped, whenever the service holds the same
        // playlist.
        return audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Pause shows while this playlist plays or prepares, play otherwise; the title follows the service. */
    private void updateControls() {
        boolean mine = isCurrentPlaylistPlaying();
        AudioService.PlaybackState state = mine ? audioService.getState() : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing, so pause shows while a track loads.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Other players' tracks and a stopped service both show no_track.
        String text = (mine && state != AudioService.PlaybackState.Stopped) ? audioService.getNowPlayingText() : null;
        setTitleText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
    }

    private void setTitleText(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void sendToService(String action) {
        // Intents here carry no extras; the service keeps the last playerType it saw.
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View v) {
        int which = v.getId();
        if (which == R.id.play) {
            // A current index of -1 becomes 0, so play starts at the first track.
            playTrack(Math.max(currentPlaylist.getCurrentIndex(), 0));
        } else if (which == R.id.pause) {
            if (isCurrentPlaylistPlaying()) sendToService(AudioService.ACTION_PAUSE);
        } else if (isCurrentPlaylistPlaying()) {
            // Prev and next go to the service only while it holds this playlist.
            sendToService(which == R.id.next ? AudioService.ACTION_NEXT : AudioService.ACTION_PREVIOUS);
        } else {
            // Not playing here: prev and next only move the list's current track.
            if (which == R.id.next) currentPlaylist.next(Playlist.PlaylistTrigger.MANUAL);
            else currentPlaylist.previous();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackSelected(int trackNumber) {
        if (trackNumber >= 0) playTrack(trackNumber);
    }

    /** Hands this playlist to the service and asks it to play the track. */
    private void playTrack(int trackNumber) {
        // Does nothing until the service is bound or when the index is out of range.
        if (audioService == null || !currentPlaylist.isValidIndex(trackNumber)) return;
        currentPlaylist.setCurrentIndex(trackNumber);
        audioService.setPlaylist(currentPlaylist);
        // Resets startPosition so a position stored for another track does not carry over.
        audioService.startPosition = 0;
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackNumber);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = currentPlaylist.getItem(position);
        if (item == null) return;
        menu.setHeaderTitle(item.title);
        // The row position travels as the item id, and onContextItemSelected reads it back; group
        // 6 selects the info branch there.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        AudioItem item = currentPlaylist.getItem(index);
        if (item == null) return super.onContextItemSelected(menuItem);
        // Pause, stop and rewind act only on the track the service plays from this playlist.
        boolean playingThis = isCurrentPlaylistPlaying() && currentPlaylist.isCurrentIndex(index);
        switch (menuItem.getGroupId()) {
            case 6:
                // onPrepareDialog for dialog 3 reads pendingItem and starts the loader.
                pendingItem = item;
                showDialog(DIALOG_GETTING_TRACKINFO);
                break;
            // Groups 14 and 15 both play the track, replacing whatever the service holds.
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16:
                if (playingThis) sendToService(AudioService.ACTION_PAUSE);
                break;
            case 17:
                if (playingThis) sendToService(AudioService.ACTION_STOP);
                break;
            case 18:
                // Seeks through the bound instance; no start intent is sent.
                if (playingThis) audioService.seekTo(0);
                break;
            case 11:
            case 12:
                // Download, and for 11 play the track once it is in the cache.
                if (audioCacheService != null) {
                    // Only group 11 attaches the autoplay PendingIntent, and the flag passed says
                    // whether one is attached.
                    PendingIntent play = (menuItem.getGroupId() == 11) ? autoplayIntent(index) : null;
                    audioCacheService.queueDownload(item.uri, false, play != null, play);
                }
                break;
            case 13:
                if (audioCacheService != null) audioCacheService.cancelDownload(item.uri);
                break;
            case 19:
                if (audioCacheService != null) audioCacheService.deleteCachedFile(item.uri);
                break;
            // Other group ids go to the base activity.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The PLAY the cache sends once the track is downloaded; the service loads the saved playlist
     * when it doesn't hold it by then.
     */
    private PendingIntent autoplayIntent(int index) {
        // The load intent is wrapped so the service can ask the manager for this playlist when it
        // holds another one.
        Intent load = Audioplayer_1609084998_7f194ae5c6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, PLAYLIST_ID)
                .putExtra(AudioService.EXTRA_TITLE, currentPlaylist.getItem(index).title)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(this, RequestCodeGenerator.next(), load, 0));
        // Each PendingIntent takes a request code from RequestCodeGenerator; intents that differ
        // only in extras would otherwise share one PendingIntent.
        return PendingIntent.getService(this, RequestCodeGenerator.next(), play, 0);
    }

    /** The fetch is over: no loader runs and no item waits for its info. */
    void clearTrackInfoFetch() {
        infoTask = null;
        pendingItem = null;
    }

    /** The screen was held in its orientation while the info loaded; it turns freely again. */
    void restoreTrackInfoOrientation() {
        // Undoes the orientation lock set in startTrackInfoLoader.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Drops the old dialog 2, so showDialog builds it afresh with the handlers that clear
     * showingTrackInfo when it is closed.
     */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACKINFO);
    }

    /** A live stream's status page reached: dialog 2 shows the item and the server's figures. */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Dialog 3 is removed before dialog 2 shows, and the fetch state is cleared.
        removeDialog(DIALOG_GETTING_TRACKINFO);
        clearTrackInfoFetch();
        String lineBreak = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Example: a server title "Jazz FM" turns the title into the item's title, two line
        // breaks, then "Jazz FM"; status 0 reads as offline and any other status as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getServerTitle().length() > 0) {
                trackInfoTitle += lineBreak + lineBreak + metadata.getServerTitle();
            }
            trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineBreak
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Streams have no artist, album or year, so these sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        restoreTrackInfoOrientation();
        // Set before showDialog, because onPrepareDialog fills dialog 2 only while this is true.
        showingTrackInfo = true;
        removeTrackInfoDialog();
        showDialog(DIALOG_TRACKINFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACKINFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Canceling dialog 3 stops the loader, clears the fetch, unlocks the orientation and
            // drops the dialog so the next request builds it anew.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) infoTask.cancel(true);
                    clearTrackInfoFetch();
                    restoreTrackInfoOrientation();
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                }
            });
            return progress;
        }
        if (id == DIALOG_TRACKINFO) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and showSection to
            // fill.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            // Each showing of dialog 3 starts a loader for pendingItem here.
            startTrackInfoLoader(pendingItem);
        }
    }

    /** A section's heading, rule and text show only when it has a value. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Example: a null or empty description hides its heading, rule and text together.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Runs the loader that suits the item while dialog 3 shows; its callback replaces dialog 3 by
     * dialog 2. The screen keeps its orientation until then.
     */
    private void startTrackInfoLoader(final AudioItem item) {
        if (item == null) {
            // Posted rather than removed directly, since this runs inside onPrepareDialog for the
            // dialog being removed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                }
            });
            return;
        }
        // Locks the current orientation so a rotation does not recreate the activity while the
        // loader runs.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (item.type.isLiveStream()) {
            // A stream whose status page failed before is not asked again.
            if (item.uri.equals(lastBadHtml)) {
                handler.post(new AudioPlayerShowDialogTask(this, item));
            } else {
                // The loader's result reaches this activity through the callback object, which
                // holds the item.
                StreamInfoTask task = new StreamInfoTask(new AudioPlayerItemCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            String path = item.uri;
            // Asset paths are joined with the playlist folder exactly as AudioService does when it
            // plays them.
            if (currentPlaylist.folder != null && currentPlaylist.folder.length() > 0) {
                path = currentPlaylist.folder + "/" + path;
            }
            try {
                AssetInfoTask task = new AssetInfoTask(new AudioPlayerInfoCallback(this, item));
                infoTask = task;
                task.execute(getAssets().openFd(path));
            } catch (IOException e) {
                clearTrackInfoFetch();
                restoreTrackInfoOrientation();
                handler.post(new AudioPlayerErrorToastTask(this));
            }
        } else {
            // Anything that is neither a live stream nor an asset is read from its URI over the
            // network.
            NetworkInfoTask task = new NetworkInfoTask(new AudioPlayerInfoCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title set in onCreate.
        return getString(R.string.Audioplayer_1609084998_7f194ae5c6_activity_title);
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
        // The parent is reachable through the base activity's ParentNavHelper with "material".
        return new AndromoActivity.ParentNavHelper().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The shared audio layout holds the recycler, the controls stub and the track title.
        setContentView(R.layout.audio_main);
    }
}
