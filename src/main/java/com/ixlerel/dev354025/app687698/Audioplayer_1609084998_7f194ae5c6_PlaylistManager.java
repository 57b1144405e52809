/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Loading and saving go through a fresh
 * Playlist.PlaylistLoader each time, and expanding feeds the current playlist plus four resource
 * string arrays to a Playlist.PlaylistBuilder. Each step is recorded by setStatus both in a field
 * and in shared preferences, so the static readStatus, isLoading, isSaving and isExpanding helpers
 * can query it from any context. CANCEL is handled earlier, on the main thread in onStartCommand,
 * by flagging the running loader and builder. The static current playlist is what EXPAND and SAVE
 * work on, and it is replaced just before a LOADED or EXPANDED broadcast is sent.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609084998_7f194ae5c6_PlaylistManager extends IntentService {
    /**
     * CANCEL and SAVE are public for callers to build their own intents, while LOAD and EXPAND are
     * built with createLoadIntent and createExpandIntent.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * createLoadIntent puts 0 here, which turns the age check off; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Names the shared preferences file that holds the "STATUS" key. It is also the prefix of
     * every ACTION_ and BROADCAST_ string, as returned by getActionPrefix.
     */
    public static final String PREFS_NAME = "com.ixlerel.dev354025.app687698.Audioplayer_1609084998_7f194ae5c6.PlaylistManager";

    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the last persisted status; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
     * instance takes the cancelled path.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;
    /**
     * This is static so it is shared across service instances and visible to the static getter. It
     * is set before a loaded or expanded playlist is broadcast, and by callers of setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A convenience method for building a load intent.
     *
     * @param context  the context to create the intent with
     * @param filename the filename the playlist is loaded from
     * @return an intent
     */
    static Intent createLoadIntent(@android.support.annotation.NonNull Context context, String filename) {
        // With max age 0, the condition maxAgeMillis > 0 in loadPlaylist is false, so a stored
        // playlist of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609084998_7f194ae5c6_PlaylistManager.class); // explicit intent
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** An EXPAND of the current playlist with the four track arrays, saved to the file afterwards. */
    static Intent createExpandIntent(Context context, String filename, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        // The filename is used only for the save after expanding; an empty filename turns that
        // save off in onHandleIntent.
        return new Intent(ACTION_EXPAND, null, context, Audioplayer_1609084998_7f194ae5c6_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, filesRes).putExtra(EXTRA_TITLES_RES_ID, titlesRes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsRes).putExtra(EXTRA_TRACK_TYPES_RES_ID, typesRes);
    }

    public Audioplayer_1609084998_7f194ae5c6_PlaylistManager() {
        super("Audioplayer_1609084998_7f194ae5c6_PlaylistManager");
    }

    /**
     * Loads the playlist stored in the given file.
     *
     * A positive {@code maxAgeMillis} rejects a stored playlist that is older than that
     * (or dated in the future) with the status {@code STALE}.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // The new loader is stored in the field before loading so a CANCEL arriving meanwhile can
        // mark it cancelled.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;

        Playlist ret = null;
        try {
            // The time is taken before loading, so the age is measured against the moment the
            // request started.
            long now = System.currentTimeMillis();
            // Open the stored playlist
            playlistStore.load(this, filename);
            // A loader that reports done (as after a cancel) or failed is not read, so null comes
            // back with the status left at LOADING.
            if (!playlistStore.isDone() && !playlistStore.hasFailed()) {
                long diff = now - playlistStore.loadedAt;
                // Check max age, if applicable
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                ret = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                // Only AudioService is told here; the current playlist is set later, in
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(ret);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return ret;
    }

    /**
     * Stores a playlist in the given file.
     *
     * @param playlist the playlist
     * @param filename the file to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty argument is reported as ERROR_SAVING; a null filename is simply left out
        // of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the store alone, so a write in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to be written and replaces the field, so cancel and
        // onDestroy reach the save in progress.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status and persists it.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast sent right after this call carries the new
        // status.
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Reads the persisted status of the playlist manager.
     *
     * @param context context
     * @return status
     */
    static PlaylistStatus readStatus(@android.support.annotation.NonNull ContextWrapper context) {
        // UNKNOWN is returned when the key was never written; a stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast method can rely on the
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so CANCEL reaches the loader and builder while the worker
        // thread is still busy with an earlier request. The CANCEL intent is still passed on and
        // queued, but it matches no branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // LOADING is already persisted, so an empty name moves the status from LOADING to
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel flag, a loader that reports done or a cancelled builder sends this load down
                // the cancelled path. The builder may still be left over from an earlier EXPAND in
                // this instance.
                if (!cancelled && (playlistStore == null || !playlistStore.isDone()) &&
                        (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    // neither cancelled nor done
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent along is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader had failed.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String targetPlaylistId = null;
                Playlist playlist = null;
                // The static playlist is read once into a local, so a concurrent
                // setCurrentPlaylist cannot switch playlists partway through the expansion.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    targetPlaylistId = currentPlaylist.playlistId;
                    // An absent extra gives 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still gives true here; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in the field so CANCEL and onDestroy can cancel
                            // it while it builds.
                            playlistBuilder = new Playlist.PlaylistBuilder(this, currentPlaylist.playlistId,
                                    currentPlaylist.source);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // The builder starts from the current playlist's own track arrays,
                                // and the resource arrays are then handed to withEntries.
                                builder.files = currentPlaylist.files;
                                builder.titles = currentPlaylist.titles;
                                builder.descriptions = currentPlaylist.descriptions;
                                builder.trackTypes = currentPlaylist.trackTypes;
                                playlist = builder.withEntries(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This is checked before the result, so a playlist built by a builder that
                    // was cancelled is discarded as cancelled.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);

                    } else if (playlist != null) {
                        // The order is: persist EXPANDED, hand the playlist to AudioService,
                        // broadcast it and make it current, then save. The save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below
                        // carries it too and makes it current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                } else {
                    // With no current playlist, the target id is still null, so this error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, targetPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; with no current playlist, the save
                // fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Broadcasts a newly loaded playlist.
     *
     * @param playlist Playlist instance
     * @param filename the file the playlist was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // The playlist is made current before sending, so a receiver that calls getCurrentPlaylist
        // sees this playlist.
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts when no playlist could be loaded.
     *
     * @param filename the file the playlist should have been loaded from
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell why loading failed from this status name, since the intent carries no
        // other reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are optional extras; only the status is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, unless the persisted step is
        // SAVING. A builder that is running or pending is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
                playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Persists a status in shared preferences.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(@android.support.annotation.NonNull ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expansion.
     */
    static boolean isLoading(@android.support.annotation.NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(@android.support.annotation.NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
