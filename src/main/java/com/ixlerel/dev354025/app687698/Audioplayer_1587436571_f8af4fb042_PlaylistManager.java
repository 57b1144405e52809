/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by local broadcast. A load reads a stored playlist, checks its
 * age and publishes it as the static shared playlist. An expand adds string-array resource entries
 * to that shared playlist and replaces it, optionally saving it. A save writes the shared playlist
 * to a file. Each step records a PlaylistStatus in a field and in shared preferences, where
 * readStatus and the is… helpers poll it; cancel intents are caught on the main thread in
 * onStartCommand.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587436571_f8af4fb042_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this string, and the preferences file is named by
     * it; the extras use the shorter EXTRA_PREFIX instead.
     */
    private static final String PREFIX = "com.ixlerel.dev354025.app687698.Audioplayer_1587436571_f8af4fb042.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev354025.app687698.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that registered with
     * the local manager get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Static so it outlives each service instance: a successful load or expand stores its result
     * here, and expand and save read it back through the worker thread or the static accessors.
     */
    private static Playlist sharedPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587436571_f8af4fb042_PlaylistManager() {
        super(Audioplayer_1587436571_f8af4fb042_PlaylistManager.class.getSimpleName());
    }

    /**
     * Every action and broadcast name in this class begins with this string, so receivers can
     * match them by it.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587436571_f8af4fb042_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this
        // extra, onHandleIntent falls back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);        
        return loadIntent;
    }
    
    /**
     * Returns the read playlist only when the loader is neither done nor failed and the data is
     * young enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or the caller's LOADING when the loader reports done or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isDone() && !loader.hasFailed()) {
                    // Age runs from the loader's loadedAt stamp to the moment just before load.
                    // For example, a start of 10,000 and a loadedAt of 4,000 give 6,000. With
                    // maxAgeMillis 5,000 that is STALE; with 0 or less, any age, even a negative
                    // one, is accepted.
                    long age = startTime - loader.loadedAt;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent makes its cancel check
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is caught before the general IOException so it gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty arguments fail at once with ERROR_SAVING and an error broadcast. Otherwise
     * status moves from SAVING to SAVED or ERROR_SAVING, and each outcome sends its broadcast.
     * This method replaces the loader field, so a cancel request reaches this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Receivers tell failures apart by the status name in EXTRA_STATUS, which is read from the
     * field at send time, so setStatus must come first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored preference in step. commit writes synchronously, so a
     * readStatus from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_KEY_STATUS)) {
                String statusName = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    /**
     * These checks read the persisted value, not a service field, so any component can call them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
     
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING, the save is left to finish. Otherwise a loader that is still
        // loading or saving is marked cancelled, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its starting status first, so readStatus reports the work in progress
        // while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; buildLoadIntent always sends 0,
                // which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request, a loader left done or a cancelled builder all turn the
                    // result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isDone())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent;
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can fetch it through
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent;
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure without being done.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already published by a load or an earlier
                // expand; with none, it fails at once.
                final Playlist origPlaylist = sharedPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = origPlaylist.playlistId;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, so with the flag set, savePlaylist runs and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                Resources res;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.playlistId);
                    playlist = null;
                } else if (origPlaylist != null && (res = getResources()) != null) {
                    // Stored in the field before use so that a cancel arriving during the build
                    // can reach it.
                    expander = new Playlist.PlaylistBuilder(this, origPlaylist.playlistId, origPlaylist.source);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        // The builder starts from the original's four lists, and withEntries then
                        // receives the four resource arrays.
                        builder.descriptions = origPlaylist.descriptions;
                        builder.files = origPlaylist.files;
                        builder.trackTypes = origPlaylist.trackTypes;
                        builder.titles = origPlaylist.titles;
                        playlist = builder.withEntries(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // A cancel that reached the builder wins over any result, and the shared playlist
                // is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the shared playlist is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent localIntent;
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving comes after the expanded broadcast, so receivers see EXPANDED first,
                    // then a SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);                    
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and uses the shared playlist, which is null if
                // nothing has been loaded or expanded in this process.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flag and the loader
            // and builder cancels take effect while the worker may still be busy. stopSelf then
            // stops the service, which runs onDestroy. The queued cancel intent itself does
            // nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
