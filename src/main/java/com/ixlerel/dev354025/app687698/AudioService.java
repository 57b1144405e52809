/*
 * Plays one Playlist at a time in a service that is both bound and started. Players bind through
 * ServiceBinder to read state and hand over a playlist, then send PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS as start intents. onStartCommand routes each one to handlePlay, pause, stop or
 * playTrack. playTrack releases the old MediaPlayer, picks a source (cached file, asset, or the
 * URI as a stream) and prepares it asynchronously; onPrepared starts playback and onCompletion
 * moves along the playlist. Every state change goes through setState, which mirrors it into the
 * playlist and sends a local STATE_CHANGED broadcast, while the static sInstance lets the playlist
 * managers push reloaded playlists that takeTracks applies on the main thread.
 */
package com.ixlerel.dev354025.app687698;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the players hand it with MediaPlayer and reports its state by local
 * broadcast. The players bind to it (ServiceBinder) and drive it with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** The state names travel in STATE_CHANGED's STATE extra; the players read them back with valueOf. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions read by onStartCommand; an intent carrying START still updates playerType but
     * matches no branch, so it changes nothing else.
     */
    static final String ACTION_START = "com.ixlerel.dev354025.app687698.audio.action.START";
    static final String ACTION_PLAY = "com.ixlerel.dev354025.app687698.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ixlerel.dev354025.app687698.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ixlerel.dev354025.app687698.audio.action.STOP";
    static final String ACTION_NEXT = "com.ixlerel.dev354025.app687698.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.ixlerel.dev354025.app687698.audio.action.PREVIOUS";

    /**
     * Extra keys shared by the start intents and the broadcasts; TRACK_INDEX travels both in PLAY
     * and in TRACK_CHANGED.
     */
    static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev354025.app687698.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev354025.app687698.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev354025.app687698.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev354025.app687698.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.ixlerel.dev354025.app687698.extra.TITLE";
    static final String EXTRA_STATE = "com.ixlerel.dev354025.app687698.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev354025.app687698.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev354025.app687698.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE";

    /**
     * Local broadcasts; broadcast() adds the DEFAULT category to each one, so a receiver's filter
     * must add that category too, as the players' filters do.
     */
    static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev354025.app687698.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev354025.app687698.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev354025.app687698.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev354025.app687698.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev354025.app687698.broadcast.ERROR";

    /** The channel AudioCacheService creates too; both show under the app's one channel name. */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /** The running service, if any; the PlaylistManagers reach it through the statics below. */
    private static AudioService sInstance;

    /**
     * Replaced on each playTrack and null after releasePlayer; the listener callbacks compare
     * their MediaPlayer with this field, so late events from a released player are ignored.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration, seek and resume check
     * it before calling methods that need a prepared player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Reset to false by each playTrack and set only on the network branch.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Last player type seen on a bind or start intent; echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /** Milliseconds into the track where the next prepared track starts; used once, then 0. */
    public int startPosition;
    /** Set when a passing loss of audio focus paused playback, so regaining focus resumes it. */
    private boolean autoResume;

    /** A PLAY for a playlist the service doesn't hold waits here until a manager loads it. */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; -1 when no PLAY waits.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Bound to the main looper, so work posted from the managers' threads and the position ticks
     * all run on the thread that owns the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Until the cache connects, or after it disconnects, cacheService is null and getCachedPath
     * returns null, so tracks come from assets or the network.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Sends POSITION_CHANGED once a second while playing. */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // The task stops re-posting itself as soon as the state leaves Playing; start() posts
            // it again.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the PlaylistManagers when a playlist has been loaded. A playing playlist with the
     * same id takes the new tracks; a PLAY that waits for this playlist starts.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = sInstance;
        if (service != null) {
            service.takeTracks(loaded);
        }
    }

    /**
     * Called by the PlaylistManagers when a playlist has been expanded. A playing playlist with the
     * same id takes the new tracks.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = sInstance;
        if (service != null) {
            service.takeTracks(expanded);
        }
    }

    private void takeTracks(final Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.playlistId == null) {
            return;
        }
        // The managers call from their worker threads; the player is only touched on the main one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A waiting PLAY takes priority: the loaded playlist replaces the current one and
                // the remembered index plays. The pending fields are cleared first, so a second
                // load with the same id takes the other branch.
                if (newPlaylist.playlistId.equals(pendingPlaylistId)) {
                    int index = pendingTrackIndex;
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                    setPlaylist(newPlaylist);
                    playTrack(index);
                } else if (playlist != null && newPlaylist.playlistId.equals(playlist.playlistId)
                        && newPlaylist != playlist) {
                    // The playing item keeps its place: the new playlist points at it when it
                    // holds it.
                    int index = (currentItem != null) ? newPlaylist.indexOfUri(currentItem.uri) : -1;
                    // If the new copy lacks the playing item, the new playlist keeps its own
                    // current index.
                    if (index != -1) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    // The state is copied across so anything reading playbackState on the new
                    // object sees the live value.
                    newPlaylist.playbackState = state;
                    playlist = newPlaylist;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static onPlaylistLoaded and onPlaylistExpanded calls can reach this
        // instance.
        sInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Notification channels exist only from Android O onward; older versions take the channel
        // id and ignore it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheBound records whether the bind call succeeded, so onDestroy unbinds only in that
        // case.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Drops pending position ticks and queued takeTracks runnables so none run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared only while it still points here, so a newer instance that has already set it
        // keeps it.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Falls back to the previous playerType when the intent has no such extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT uses the MANUAL trigger; when next returns -1 nothing follows, so playback
                // stops.
                if (playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL) != -1) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Unlike NEXT, a PREVIOUS with nothing before the current track leaves playback as
                // it is.
                if (playlist != null && playlist.previous() != -1) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // After being killed, the system does not restart this service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX picks the track; without it the playlist's current one plays. A PLAY naming a
     * playlist the service doesn't hold (the cache's autoplay) asks its manager to load it first.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the cache's autoplay sends PLAY for playlist X while the service holds Y; X and
        // the index are remembered, the load intent is sent, and takeTracks plays the track when
        // the manager reports X loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            setNowPlayingText((title != null) ? title : "");
            try {
                if (loadIntent == null) {
                    // A missing load intent goes down the same failure path as a canceled one.
                    throw new PendingIntent.CanceledException();
                }
                loadIntent.send();
                // Preparing shows while the manager loads; no player exists until takeTracks calls
                // playTrack.
                setState(PlaybackState.Preparing);
            } catch (PendingIntent.CanceledException e) {
                fail(getString(R.string.error_no_playlist));
            }
            return;
        }

        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // A PLAY without TRACK_INDEX gets -1 and falls back to the playlist's current index.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // Paused on the same item resumes from the paused position instead of preparing the track
        // again.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && currentItem != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
        } else if (state != PlaybackState.Playing || index != playlist.getCurrentIndex()
                || !AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playTrack(index);
        }
    }

    /** Starts preparing the playlist's track at index: from the cache, the assets or the network. */
    private void playTrack(int index) {
        // The old player is released before the lookup, so even a failed lookup leaves no player
        // running.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index is stored only after the item is found, so a bad index leaves the playlist's
        // current index unchanged.
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        // An empty or null title falls back to the item's URI.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order is cache, then asset, then network; only the network branch sets
            // streaming.
            String cachedPath = getCachedPath(item.uri);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    // Example: folder "music" and uri "a.mp3" give the asset path "music/a.mp3".
                    path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed once setDataSource returns, and also when it throws.
                    afd.close();
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // The outcome of prepareAsync arrives later, in onPrepared or onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
    }

    /** The cached file of a track the audio cache holds, or null. */
    private String getCachedPath(String uri) {
        if (cacheService != null && uri != null && cacheService.isCached(uri)) {
            String path = cacheService.getCachePath(uri);
            // The file must still exist on disk; a cache entry whose file is gone falls back to
            // the asset or network branch.
            if (path != null && path.length() > 0 && new java.io.File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // A position stored before preparation, by seekTo or by a player writing startPosition, is
        // applied here once and then reset to 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A track's end moves on by the playlist's order and repeat mode; at the end it stops.
        if (playlist != null && playlist.next(Playlist.PlaylistTrigger.AUTOMATIC) != -1) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only playback that a transient loss paused comes back; a pause the user made stays
            // paused.
            if (autoResume && state == PlaybackState.Paused) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == PlaybackState.Playing) {
                pause();
                autoResume = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without auto-resume, so a later gain does not restart
            // playback.
            pause();
            autoResume = false;
        }
    }

    private void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // The service is in the foreground only while playing; pause leaves the notification up
        // with stopForeground(false), and stop removes it with true.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Removing the task before posting it keeps a single once-a-second chain running.
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    private void resume() {
        // Without a prepared player, for example after stop released it, the current track is
        // prepared again, starting at startPosition.
        if (player != null && prepared) {
            start();
        } else if (playlist != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        } else if (state == PlaybackState.Preparing) {
            stop();
        }
    }

    private void stop() {
        // Clears a waiting PLAY so a later playlist load does not start playback.
        pendingPlaylistId = null;
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stopping first means players receive STATE_CHANGED with Stopped before the ERROR
        // broadcast.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private Notification buildNotification() {
        // The launch intent can be null, in which case the notification has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        // The notification is refreshed only in Playing or Paused, the states in which start() has
        // shown it and stop() has not removed it.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These getters let a bound player read the action strings from the service instance.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track plays from the network rather than an asset or the cache. */
    public boolean isStreaming() {
        // Checking Stopped hides a flag left over from the last track.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    /** Seeks the prepared track; before that, the next track starts there. */
    public void seekTo(int position) {
        // Example: seekTo(30000) before onPrepared stores 30000 in startPosition; onPrepared then
        // seeks there and resets it to 0.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            startPosition = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the current item keeps playing until the
     * next playTrack.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF here and SEQUENTIAL below.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Lets a caller arm or disarm the resume that follows the next focus gain.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
