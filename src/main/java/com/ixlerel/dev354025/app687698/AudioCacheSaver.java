/*
 * Between start and finish the service runs on two threads. onStartCommand runs on the main thread
 * and puts the service in the foreground before the intent is queued. onHandleIntent then saves on
 * the worker thread. onDestroy can run while a save is going on, so cacheTask and foreground are
 * shared between the threads.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (see {@link AudioCacheService#registerCacheMap})
 * to that file. The outcome goes out as a local broadcast (SAVED, CANCELLED or ERROR) that carries
 * the request's extras. It is started as a foreground service, so it shows a silent notification
 * on the service's "audio_cache" channel while it works.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it and onDestroy reads it on the main thread. It is
     * null whenever no save is running.
     */
    private volatile CacheTask cacheTask;
    /**
     * True only between startForeground and stopForeground, so each stop step runs once, whichever
     * of onHandleIntent or onDestroy gets there first.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, Intent intent) {
        // The action becomes "com.ixlerel.dev354025.app687698.AudioCacheSaver.broadcast.SAVED" for
        // a SAVED result.
        AudioCacheLoader.broadcastResult(broadcastManager, "AudioCacheSaver", result, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read into a local because the worker thread may null the field between the check and the
        // cancel call.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android O no notification is shown and foreground stays false, so both stop steps
        // do nothing.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The super call queues the intent; IntentService hands intents to onHandleIntent one at a
        // time on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                broadcast("ERROR", intent);
            } else {
                CacheTask task = new CancelFlag();
                cacheTask = task;
                try {
                    map.save(this, filename, task);
                    // save returns normally when cancelled and leaves the old file in place, so
                    // the flag is checked afterwards to choose the result.
                    broadcast(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast("ERROR", intent);
                } finally {
                    cacheTask = null;
                }
            }
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
