package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the file named by FILENAME into a new map and registers it under
 * that name with {@link AudioCacheService#registerCacheMap}. The outcome goes out as a local
 * broadcast (LOADED, FILE_NOT_FOUND, CANCELLED or ERROR) that carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE reach the service's receiver.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private volatile CacheTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, Intent intent) {
        broadcastResult(broadcastManager, "AudioCacheLoader", result, intent);
    }

    /** Sends "…&lt;service&gt;.broadcast.&lt;result&gt;" with the request's extras. */
    static void broadcastResult(LocalBroadcastManager broadcastManager, String service, String result, Intent intent) {
        Intent resultIntent = new Intent("com.ixlerel.dev354025.app687698." + service + ".broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running when the service is torn down.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixlerel.dev354025.app687698.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap();
        CacheTask task = new CancelFlag();
        cacheTask = task;
        try {
            map.load(this, filename, task);
            if (task.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            cacheTask = null;
        }
    }
}
