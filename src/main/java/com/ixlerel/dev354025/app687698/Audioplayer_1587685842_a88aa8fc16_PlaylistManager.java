/*
 * Background IntentService that loads, expands and saves the playlist, one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. The latest status is kept both in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding. The static currentPlaylist links the actions: a
 * successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. EXPAND and SAVE
 * therefore need an earlier successful LOAD or a setCurrentPlaylist call. Cancel intents are
 * caught in onStartCommand, and they set flags that the worker checks.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587685842_a88aa8fc16_PlaylistManager extends IntentService {

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string below, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.";
    private static final String ACTION_LOAD = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter namespace without the class-specific segment, so unlike the actions
     * they do not start with ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev354025.app687698.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preference file that stores the status under STATUS_KEY; putStatus
     * writes it and readStatus reads it, so the last status outlives this service instance.
     */
    private static final String PREFERENCE_GROUP = "com.ixlerel.dev354025.app687698.Audioplayer_1587685842_a88aa8fc16.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), applied only when a LOAD intent lacks
     * EXPAND_MAX_AGE_MILLISECS; newLoadIntent always sets the extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never reset, so every later LOAD or EXPAND handled by this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by all instances of the service in the process and survives between
     * them.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1587685842_a88aa8fc16_PlaylistManager() {
        super("Audioplayer_1587685842_a88aa8fc16_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this class; the caller still has to start the
     * service with it.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587685842_a88aa8fc16_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and every broadcast helper use broadcaster, and onCreate runs before any
        // intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left untouched; in any other state, a loader that
        // is still loading or saving is marked CANCELLED. A running or pending expansion is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can receive a null intent when it is restarted; such an intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are read, so isLoading reports true
                // throughout the load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading entirely and ends in ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of three signals counts as cancellation: the cancelled flag,
                    // loader.isDone(), or a cancelled expander left from an earlier EXPAND. In
                    // that case even a playlist that was read is dropped, and only a
                    // CANCELLED_LOADING error is broadcast, although AudioService.onPlaylistLoaded
                    // may already have run inside loadPlaylist.
                    if (cancelled || (loader != null && loader.isDone()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist is reported with whatever status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // reported failure.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that an earlier action left in currentPlaylist;
                // without one it fails at once, with an error broadcast that carries neither a
                // filename nor an id.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = unexpandedPlaylist.playlistId;
                    final int fileNamesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The new builder replaces any earlier expander, so from here on the
                            // cancel paths in onStartCommand and onDestroy reach this expansion.
                            expander = new Playlist.PlaylistBuilder(this, unexpandedPlaylist.playlistId, unexpandedPlaylist.source);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(fileNamesResid);
                                String[] titles = res.getStringArray(titlesResid);
                                String[] descriptions = res.getStringArray(descriptionsResid);
                                String[] trackTypes = res.getStringArray(trackTypesResid);
                                // The builder is seeded with the current playlist's lists before
                                // withEntries receives the four resource arrays and build produces
                                // the expanded playlist.
                                expander.files = unexpandedPlaylist.files;
                                expander.descriptions = unexpandedPlaylist.descriptions;
                                expander.trackTypes = unexpandedPlaylist.trackTypes;
                                expander.titles = unexpandedPlaylist.titles;
                                expandedPlaylist = expander
                                        .withEntries(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The cancelled flag was checked only before building, so a cancel that
                    // arrives during build is detected here through the builder.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // On success, AudioService is told first, then listeners through the
                            // broadcast, which also makes this playlist currentPlaylist. Only then
                            // does the optional save run, adding its own SAVED or error broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result here also covers getResources() returning null,
                            // because the build was then never attempted.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; savePlaylist turns a null playlist
                // or a missing filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. The cancel intent itself
        // is still passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service without waiting for queued intents,
            // which leads to onDestroy and its own cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, this.status);
    }

    /**
     * Errors and cancellations from load, expand and save all share this one action. Receivers
     * tell them apart by the EXTRA_STATUS name, such as CANCELLED_EXPANDING or ERROR_SAVING, and
     * by whether a filename or a playlist id is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded and expanded broadcasts also update currentPlaylist, which is what makes a
        // following EXPAND or SAVE work on this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // Only the playlist id goes into the intent; the playlist itself stays reachable through
        // getCurrentPlaylist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same update of currentPlaylist as after a load.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates a fresh loader each call and stores it in the field where the cancel paths can reach
     * it. It returns null unless the stored playlist is fresh enough and is read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of this
                // load back to loader.loadedAt.
                long curTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader reports done or failed, nothing is read and the status stays
                // LOADING, leaving the outcome to the caller.
                if (!loader.isDone() && !loader.hasFailed()) {
                    long ageMilliSecs = curTimeMilliSecs - loader.loadedAt;

                    // Staleness applies only for a positive maximum age, and a loadedAt in the
                    // future (negative age) is also stale. For example, with 86400000 ms, a
                    // playlist loaded 90000000 ms ago is STALE, while one loaded 3600000 ms ago is
                    // read.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; this catch has to come before the IOException
                // one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Used both by SAVE and after EXPAND. It replaces the loader field with one wrapping the
     * playlist, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // With a null playlist or a null or empty filename, nothing is saved, and the status
        // becomes ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVE has already set SAVING; this call matters on the expand path, where the status was
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Returns UNKNOWN until some status has been written. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_GROUP, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_GROUP, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call in the same process sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns whatever the last load, expansion or setCurrentPlaylist left, or null before any of
     * them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Changes the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
