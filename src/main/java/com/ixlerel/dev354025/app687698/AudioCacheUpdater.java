/*
 * Records that one audio item has finished downloading: on a background worker it loads the cache
 * map from a named file, sets the item's path, downloaded flag and status, saves the map back, and
 * reports SAVED, ERROR or CANCELLED by local broadcast. For each intent, onStartCommand runs
 * first. On Android O and later it puts the service in the foreground with a quiet notification,
 * and for a CANCEL action it cancels the running step and stops the service. The cacheTask field
 * links these paths: the worker sets it for each load or save, and onStartCommand and onDestroy
 * read it to cancel.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it queues intents and handles them one at a time on a single worker thread.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The same channel id is used when onCreate creates the channel and when onStartCommand builds
     * the notification.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Set in onCreate, it carries all three result broadcasts, which stay within this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True only while startForeground is in effect, so stopForeground is called only after a
     * matching start.
     */
    private boolean foreground;
    /**
     * Holds the flag of the load or save in progress, or null between steps; it is written on the
     * worker thread and read on the main thread.
     */
    private CacheTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * It copies the request's extras so that receivers can tell which file and key were cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Extras are copied only when the request has them, so the error broadcast may carry none.
     */
    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any intent is handled, because every result broadcast goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheUpdater.this);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on O and later, and onStartCommand builds the
        // notification under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // With a hidden lock screen entry and no badge, lights or vibration, the foreground
            // notice stays unobtrusive.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            nm.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // It cancels the running step so that a load or save can stop when the service is torn
        // down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each finished path leaves this block with break handled, so the foreground teardown
        // below runs after every outcome.
        handled:
        {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.ixlerel.dev354025.app687698.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.AUDIO_CACHE_FILENAME");
                    // All three extras must be non-empty; for example, key "a" with an empty path
                    // skips straight to the error broadcast.
                    if (filename != null && filename.length() > 0) {
                        String key = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.PATH");
                            if (path != null && path.length() > 0) {
                                AudioCacheMap audioCacheMap = new AudioCacheMap();
                                // A new flag for each step lets a CANCEL handled in onStartCommand
                                // stop the load that is running. onDestroy may null the field, so
                                // the step keeps its own reference.
                                CacheTask task = cacheTask = new CancelFlag();
                                try {
                                    audioCacheMap.load(this, filename, task);
                                    // After a cancelled load the entry is not changed and nothing
                                    // is saved.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        cacheTask = null;
                                        break handled;
                                    }
                                    cacheTask = null;
                                } catch (FileNotFoundException ignore) {
                                    // a missing cache file is not an error here
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    broadcastError(intent);
                                    cacheTask = null;
                                    break handled;
                                }
                                // These changes are only in memory until save writes them to the
                                // same filename.
                                audioCacheMap.setPath(key, path);
                                audioCacheMap.setDownloaded(key, true);
                                audioCacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                                if (filename != null && filename.length() > 0) {
                                    // A fresh flag for the save means it is cancelled only by a
                                    // CANCEL that arrives during the save itself.
                                    cacheTask = task = new CancelFlag();
                                    try {
                                        audioCacheMap.save(this, filename, task);
                                        if (task.isCancelled()) {
                                            broadcastCancelled(intent);
                                            break handled;
                                        }
                                        cacheTask = null;
                                        // The SAVED broadcast carries the request's extras so that
                                        // receivers can match it to the key.
                                        Intent localIntent = new Intent();
                                        localIntent.setAction("com.ixlerel.dev354025.app687698.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            localIntent.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(localIntent);
                                        break handled;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // This is reached when an extra is missing or empty, or when save threw an
                    // IOException.
                    broadcastError(intent);
                } else if ("com.ixlerel.dev354025.app687698.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // cancellation is handled in onStartCommand
                }
            }
        }

        // This releases the notification once the current intent is done, whether it saved, failed
        // or was cancelled.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets neither the notification nor cancel handling and is just passed to
        // the superclass.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            String intentAction = intent.getAction();
            // Cancel must act here on the calling thread, because the worker would reach a queued
            // CANCEL only after the current intent ends.
            if (intentAction != null && intentAction.equals("com.ixlerel.dev354025.app687698.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                // Stopping the service leads to onDestroy, which cancels the task again and clears
                // the field.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
