/*
 * Keeps one in-memory AudioCacheMap for the cache file currently selected and coordinates four
 * helper services around it. FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader
 * are started with a cache file name, and AudioCacheUpdater is sent finished downloads that belong
 * to a file other than the current one. Clients reach the service through the binder or through
 * action intents in onStartCommand. Each helper reports back by local broadcast to one of four
 * receivers registered in onCreate, which update the map, the pending URL set and the active
 * download count, then rebroadcast under AudioCache actions. Whether a save is still owed comes
 * from comparing lastChangeTime with lastSaveTime.
 */
package com.ixlerel.dev354025.app687698;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev354025.app687698.AudioCacheMap.DeleteListener;
import com.ixlerel.dev354025.app687698.CacheItem.CacheItemStatus;
import com.ixlerel.dev354025.app687698.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance from the ServiceBinder returned by onBind and call the public
 * methods directly. Started clients send action intents instead, which onStartCommand dispatches;
 * both paths end up on the same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is created
     * lazily by registerCacheMap and holds one map per cache file name. startSaver registers the
     * map here before starting the saver with only the name in its intent. ConcurrentHashMap
     * rejects null keys and values, which is why registerCacheMap filters empty names and turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMapsByFile;

    /**
     * Capacity handed to every AudioCacheMap this service creates, both the initial one and those
     * made for a newly selected file.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the file whose map is cacheMap. An empty value means no file has been chosen yet,
     * and setCurrentFile then adopts the first name with a merge instead of saving first.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this name is loaded as soon as the running save ends, whether that save
     * succeeds, is cancelled or fails. startLoader clears it once that name is being loaded.
     */
    private String nextFilename = "";
    /**
     * Name of the save in flight, or empty for none. startSaver refuses a second save of the same
     * name while this is set, and the saver receiver ignores broadcasts for any other name. It
     * starts as null and onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty for none, with the same role for startLoader and the
     * loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches.
     */
    private String loadingFilename;

    private long lastSaveTime;
    /**
     * Taken when a save starts, not when it is confirmed. A change made while the save is running
     * therefore stays newer than lastSaveTime after the SAVED broadcast arrives, and the next
     * saveCacheIfChanged writes it again.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Handed to every map this service creates or adopts. It turns a map's delete outcome into a
     * DELETED broadcast carrying the key and path, or an ERROR broadcast whose message is built
     * from the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleted(String key, String value, boolean success) {
            if (success) {
                broadcastDeleted(key, value);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
            }
        }
    };
    /**
     * Built during construction, before onCreate runs, so it has the delete listener but no status
     * listener; onCreate attaches broadcastStatusListener to it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    private StatusListener statusListener;
    /**
     * Attached to every map the service uses. Each status change first stamps lastChangeTime, so
     * the change counts as unsaved, then goes out as a STATUS_CHANGE broadcast and finally to the
     * optional statusListener.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // The status travels as its enum constant name string together with the key under the
            // FILE extra.
            localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.ixlerel.dev354025.app687698.extra.STATUS", status.name())
                    .putExtra("com.ixlerel.dev354025.app687698.extra.FILE", key));
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /** local broadcast receivers */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set back to
     * null in onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast helper and every receiver goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    // Service notification
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes only the text and progress bar of the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented for each download started by queueDownload. It is decremented by the terminal
     * broadcast for a URL that is still counted, and clamped at zero. Reaching zero triggers
     * saveCacheIfChanged and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs with a download queued or running. The set is created on first add and set back to null
     * when it empties, so every reader has to check it for null, as isPending does.
     */
    private Set<String> pendingUrls;

    /**
     * Each call counts one more download, but all downloads share one notification id. Several
     * downloads therefore show a single notification, whatever the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the name's entry instead of storing it,
     * since ConcurrentHashMap accepts no null values.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMapsByFile == null) {
                cacheMapsByFile = new ConcurrentHashMap<>();
            }
            if (cacheMapsByFile != null) {
                if (map != null) {
                    cacheMapsByFile.put(file, map);
                } else {
                    cacheMapsByFile.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            if (cacheMapsByFile != null) {
                return cacheMapsByFile.get(file);
            }
        }
        return null;
    }

    /**
     * Stores a flag under "notfound_" plus the file name in the service's private preferences;
     * preloadCache reads it to skip that file. apply commits to memory at once and writes to disk
     * in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name or a null map. It also does nothing while a save of
     * this same name is in flight; a save of a different name is still started. The map is
     * registered under the name first, then the saver is started as a foreground service.
     * ContextCompat uses startForegroundService from API 26 on, and Android then expects the
     * started service to call startForeground promptly.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null) {
            if (!file.equals(savingFilename)) {
                Intent cacheSaverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(file, map);
                cacheSaverIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", file);
                savingFilename = file;
                // Remembered so that a matching SAVED broadcast can copy it into lastSaveTime.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, cacheSaverIntent);
            }
        }
    }

    /**
     * Always saves the map currently in memory, under whatever name is passed, not the map
     * registered for that name.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Does nothing for an empty name or while the same name is already loading. This is a plain
     * started service, and the result comes back as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
     * broadcast. The LOADED branch adopts the map only if the name is still currentFilename by
     * then.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFilename)) {
                Intent cacheLoaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", file);
                loadingFilename = file;
                startService(cacheLoaderIntent);
                // Loading the deferred name now means the saver receiver must not start it again
                // later.
                if (file.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * With no map registered for the file, a fresh empty map is made current and registered, and a
     * load is started. The merge flag has no effect on this path, so entries already in memory
     * stay only in the old map. Once the loader reports LOADED for the current file, this runs
     * again with merge true and finds the registered map. With a map already registered, that map
     * gets this service's listeners, and the current map is merged into it when merge is set and
     * the two are different objects.
     */
    private void switchToFile(String file, boolean merge) {
        AudioCacheMap fileCacheMap = AudioCacheService.getCacheMap(file);
        if (fileCacheMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cacheMap.statusListener = broadcastStatusListener;
            AudioCacheService.registerCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            fileCacheMap.deleteListener = deleteListener;
            fileCacheMap.statusListener = broadcastStatusListener;
            if (merge && cacheMap != null && fileCacheMap != cacheMap) {
                fileCacheMap.merge(cacheMap);
            }
            cacheMap = fileCacheMap;
        }
        currentFilename = file;
    }

    /**
     * lastSaveTime is only set by a matching SAVED broadcast, to the time that save started.
     * lastChangeTime moves on every status change, load or merge. Example: change at 1000 ms, save
     * started at 1100 ms and confirmed at 1200 ms gives false; a change at 1150 ms gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses currentFilename, so nothing is saved while no file is chosen, because startSaver
     * ignores an empty name.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Uses the channel id that onCreate registers on API 26 and later. The notification is ongoing
     * and alerts only once, so the many progress updates do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics make a repeated add harmless. The DOWNLOADING handler adds a URL that
     * queueDownload has usually already added.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched before anything else, because the status listener and every receiver broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map from construction, or one adopted earlier, unless it is missing or the
        // EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // The field initializer built the map without a status listener, so changes made before
        // this line raised no STATUS_CHANGE broadcast and did not update lastChangeTime.
        cacheMap.statusListener = broadcastStatusListener;

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver. The CATEGORY_DEFAULT in the filter matches the category every sender in
        // this class adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Marks no save in flight, so the first startSaver for any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks no load in flight, so the first startLoader for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can arrive while the map is being
        // saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here means the final save below is not skipped, even if a save of
            // the same file was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap and currentFilename are still set, because startSaver needs both.
        saveCacheIfChanged();

        // The map may stay reachable through the static registry. Removing its listeners stops it
        // from calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent has to carry an action. START_NOT_STICKY below keeps the system from
        // redelivering a null intent.
        String action = intent.getAction();
        // START only makes sure the service is created and running; onCreate has already done the
        // setup.
        if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // startSaver receives an empty name and does nothing.
            String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, for example a change at
            // 1000 ms and a confirmed save begun at 1100 ms, nothing is saved.
            if (!intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file. startLoader ignores an empty or null name.
            String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            startLoader(file);
        } else if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.DOWNLOAD")) {
            // The boolean result of queueDownload is not reported back to the sender of this
            // intent.
            queueDownload(intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev354025.app687698.AudioCache.action.DELETE")) {
            // The result arrives later as a DELETED or ERROR broadcast, or not at all when
            // deleteCachedFile returns false.
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI"));
        }

        // With START_NOT_STICKY the system does not restart the service with a null intent, which
        // getAction above relies on.
        return START_NOT_STICKY; // NOT STICKY
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * This setter and the three after it forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public void setItemLimit(String key, int itemLimit) {
        if (cacheMap != null) {
            cacheMap.setItemLimit(key, itemLimit);
        }
    }

    public void setItem(String key, int size, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItem(key, size, status);
        }
    }

    public void setStatus(String key, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * TO_PATH carries the local path; the parameter name only follows the downloader extras.
     */
    final void broadcastDownloaded(String fromUri, String toUri) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toUri));
    }

    final void broadcastDeleted(String fromUri, String toUri) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toUri));
    }

    final void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", filename));
    }

    /**
     * Sends an ERROR with an empty FILE and no message, for failures that have no text.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FILE", ""));
    }

    /**
     * The same ERROR action as broadcastError, but it carries a message and the affected file or
     * key.
     */
    final void broadcastErrorMessage(String file, String message) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE", message)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FILE", file));
    }

    final void broadcastCancelled(String filename) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", filename));
    }

    /**
     * filename must not be null. The same name returns at once. With no current name yet, the file
     * is adopted with a merge. Otherwise the old map is kept in the registry under the old name
     * and saved, then the new file is switched to without a merge. Example: current "a", call with
     * "b": "a" keeps its map and a save of "a" starts, then "b" gets its registered map or a fresh
     * one plus a load. With cacheMap null, it only switches.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Keeping the old map registered means that switching back to this name reuses it
                // without a load.
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Loads the file in the background with MERGE_AND_DELETE. The loader receiver then merges the
     * current map into it, makes it the current map and deletes the file. Files earlier marked
     * not found are skipped, as is the current file.
     */
    public void preloadCache(String file) {
        // file must not be null.
        if (file.length() > 0) {
            // skip preloading if the file was marked as not found
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The flag is written by markNotFound when a preload finds no file, or after a
                    // preloaded file is merged and deleted.
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                // preload contents of a map in background
                if (!file.equals(currentFilename)) {
                    Intent cacheLoaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    cacheLoaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", file);
                    cacheLoaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.MERGE_AND_DELETE", true);
                    startService(cacheLoaderIntent);
                }
            }
        }
    }

    /**
     * False whenever the set is null, which is its state after the last pending URL has been
     * removed.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * No overwrite, no autoplay and no autoplay intent.
     */
    public boolean queueDownload(String url) {
        return queueDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy exists, or when a download
     * was started. It returns false for a null or empty URL, a missing map, or no network.
     */
    public boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // A cached entry counts only if its file is still on disk. If the file is gone,
                // the code falls through and downloads it again.
                if (cacheMap.isCached(fromUri)) {
                    String toUri = cacheMap.getCachePath(fromUri);
                    // check if target file actually exists
                    File file = new File(toUri);
                    if (file.exists()) {
                        // Setting READY also goes through the status listener, so clients see
                        // STATUS_CHANGE as well as ALREADY_IN_CACHE.
                        cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                        notifyAlreadyCached(fromUri, toUri);
                        return true;
                    }
                }
            }

            if (NetworkState.isAvailable()) {
                // Counts the download and enters the foreground before the downloader starts.
                // Every later terminal broadcast can then pair its decrement with this increment.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);

                File cacheDir = new File(cacheMap.getCacheDirectory());
                // The result of mkdirs is ignored; it also returns false when the directory
                // already exists.
                cacheDir.mkdirs();
                String filename = cacheMap.createFilename(fromUri);
                // The new name is stored before TO_PATH is read back through getCachePath below.
                cacheMap.setPath(fromUri, filename);

                // Construct the intent necessary to start the FileDownloader
                // service with the correct parameters.
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", autoPlay);
                // Tags the download with the file that is current now. The receivers compare this
                // tag with currentFilename to tell whether the result belongs to the map in memory
                // or must be routed to AudioCacheUpdater.
                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloaderIntent.putExtra("com.ixlerel.dev354025.app687698.extra.OVERWRITE", false);
                // Together with the audio accept header, this asks the downloader to refuse HTML,
                // so a page returned in place of audio is not stored as a cached file.
                ArrayList<String> disallowedMimeTypes = new ArrayList<>();
                disallowedMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.ixlerel.dev354025.app687698.extra.UNACCEPTABLE_MIME_TYPES", disallowedMimeTypes);

                startService(downloaderIntent);

                // Added only after the service has been started; a download that is never started
                // is not left pending.
                addPendingUrl(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Only a URL whose status is QUEUED or DOWNLOADING is cancelled. The downloader reports back
     * with a CANCELLED broadcast, and FileDownloaderReceiver then releases the pending entry and
     * the count.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItemStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItemStatus.QUEUED ||
                    status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev354025.app687698.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev354025.app687698.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev354025.app687698.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key with a network available, even when the stored path is empty
     * and nothing is deleted, and before the deletion ends. The outcome comes later as DELETED or
     * ERROR.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String key = fromUri;
                final String value = cacheMap.getCachePath(fromUri);
                if (value != null && value.length() > 0) {
                    File targetFile = new File(value);
                    if (targetFile.exists()) {
                        // key and value are captured as finals for the callback, which resets the
                        // entry only after the file is really gone.
                        FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItemStatus.READY);
                                    broadcastDeleted(key, value);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
                                }
                            }
                        });
                        deleteTask.execute(value);
                    } else {
                        // The file is already missing, so the entry is reset at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map. The query methods below fall
     * back to false or an empty string the same way.
     */
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public String getCacheDirOf(String file) {
        if (cacheMap != null) {
            return cacheMap.getCacheDirOf(file);
        }
        return "";
    }

    /**
     * Sent only from queueDownload, when a cached file is still on disk and no download is needed.
     */
    private void notifyAlreadyCached(String fromUri, String toUri) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri)
                .putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toUri));
    }

    /**
     * A downloader broadcast is handled only when its tag names the current file or the key is
     * tracked in the current map. This keeps results meant for other cache files from changing the
     * map in memory.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such broadcasts rely on isTracked alone.
            boolean intentMapIsCurrent = (intentFilename != null && intentFilename.equals(currentFilename));

            if ("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (intentMapIsCurrent || cacheMap.isTracked(fromUri)) {
                        String toUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        // Marks the URL pending even if it was not queued through this instance,
                        // so its terminal broadcast also releases it.
                        addPendingUrl(fromUri);
                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI", fromUri)
                                .putExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH", toUri));
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (intentMapIsCurrent || cacheMap.isTracked(fromUri)) {
                        final String toUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        // The autoplay intent comes back in the downloader's broadcast and is sent
                        // only when AUTOPLAY is true. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The intent is no longer valid, ignore.
                                }
                            }
                        }
                        // Worked out before the URL leaves the pending set, because isPending
                        // would be false afterwards.
                        boolean countActiveDownload = intentMapIsCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toUri);
                        if (countActiveDownload) {
                            activeDownloads--;
                            // Reached when the last counted download ends. The map is saved if it
                            // changed, then stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another file is passed to AudioCacheUpdater, with all
                    // of the downloader's extras copied, so that file's record is updated. This
                    // also runs when the key was tracked and already handled above.
                    if (!intentMapIsCurrent) {
                        final String toUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toUri != null && !toUri.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev354025.app687698.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev354025.app687698.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.ixlerel.dev354025.app687698.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev354025.app687698.extra.PATH", toUri);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (intentMapIsCurrent || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev354025.app687698.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev354025.app687698.extra.TOTAL_BYTES", 0);

                        String fileName = "";
                        // The notification shows only the last path segment, after either slash:
                        // "/dir/track.mp3" gives "track.mp3".
                        String toUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.TO_PATH");
                        if (toUri != null) {
                            fileName = toUri;
                            int slash = fileName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = fileName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileName = fileName.substring(slash+1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, which updates it in
                        // place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (intentMapIsCurrent || cacheMap.isTracked(fromUri)) {
                        // The pending entry and the count are released only for a counted URL, the
                        // same way as for DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
                        boolean countActiveDownload = intentMapIsCurrent || isPending(fromUri);
                        if (countActiveDownload) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (intentMapIsCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with no FILE extra. Otherwise the
                        // generic error with an empty FILE goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.ixlerel.dev354025.app687698.extra.ERROR_MESSAGE", errorMessage));
                        } else {
                            broadcastError();
                        }

                        boolean countActiveDownload = intentMapIsCurrent || isPending(fromUri);
                        if (countActiveDownload) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a broadcast whose FILENAME equals savingFilename counts; results for any other save are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // Example: save started at 1100 ms and confirmed now gives lastSaveTime 1100.
                    // A change stamped at 1150 ms during the save still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.ixlerel.dev354025.app687698.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.ixlerel.dev354025.app687698.extra.FILENAME", file));
                    savingFilename = "";
                    // A load deferred until the save ended starts here, whatever the outcome of
                    // the save.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // lastSaveTime is left unchanged on cancel or error, so the changes still
                    // count as unsaved and the next saveCacheIfChanged tries again.
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Result of a preload. A map registered under the loaded name gets this
                    // service's listeners and takes in the current map's entries. It then becomes
                    // the current map, registered under currentFilename. The loaded file is
                    // deleted, marked not found and dropped from the registry. With no current
                    // name, the registry call is ignored and the merged map lives only in
                    // cacheMap.
                    if (intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        if (file != null && file.length() > 0 && !file.equals(currentFilename)) {
                            AudioCacheMap incomingCacheMap = AudioCacheService.getCacheMap(file);
                            if (incomingCacheMap != null) {
                                if (incomingCacheMap != null) {
                                    incomingCacheMap.deleteListener = deleteListener;
                                    incomingCacheMap.statusListener = broadcastStatusListener;
                                    if (incomingCacheMap != cacheMap) {
                                        if (cacheMap != null) {
                                            incomingCacheMap.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = incomingCacheMap;
                                    AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                }
                                // delete contents of the loaded file, as it's now merged to another map
                                File targetFile = getFileStreamPath(file);
                                final String value = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(value);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0) {
                                    if (cacheMapsByFile != null) {
                                        cacheMapsByFile.remove(file);
                                    }
                                }
                                // mark that the loaded file has been merged and deleted
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Marks the merged map as unsaved, so the next saveCacheIfChanged
                            // writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        switchToFile(file, true);
                        if (file.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                // A preload that finds no file only records that, so later preloads of this name
                // are skipped.
                if (intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
                // Preload errors are silent; only the tracked normal load reports an error.
                if (!intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by KEY. The count and pending entry are released
     * only for a URL still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.PATH");
                    // A URI no longer pending was autoplayed by the DOWNLOADED handler already.
                    if (isPending(fromUri) && intent.getBooleanExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev354025.app687698.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The intent is no longer valid, ignore.
                            }
                        }
                    }
                    // The DOWNLOADED handler removes a URL from pending when it has handled it.
                    // Checking pending here keeps one download from being counted down twice, and
                    // DOWNLOADED is still broadcast in both cases.
                    boolean countActiveDownload = isPending(fromUri);
                    if (countActiveDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toUri);
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An update that was cancelled or failed still ends its download, so a pending
                    // URL is released the same way as on success, without a DOWNLOADED broadcast.
                    boolean countActiveDownload = isPending(fromUri);
                    if (countActiveDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean countActiveDownload = isPending(fromUri);
                    if (countActiveDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
