/*
 * Each request runs on the IntentService worker thread, which reads the track, its folder and the
 * sound type from the extras, copies the bytes, inserts the copy into the media store and then
 * sets the returned uri as the default for that type. Tracks that are not assets need the audio
 * cache's file path, so onCreate binds to AudioCacheService, the worker waits on a latch for the
 * connection, and onDestroy unbinds. Any failure, including a missing item, still ends in one
 * local broadcast with the default category.
 */
package com.ixlerel.dev354025.app687698;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset or the
 * audio cache's file) to external storage, adds it to the media store and hands its uri to
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev354025.app687698.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev354025.app687698.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ixlerel.dev354025.app687698.SetRingtoneService.ERROR";

    /** A track that is not an asset comes from the audio cache, reached by binding to it. */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * Volatile because the connection callback writes it on the main thread while the worker
     * thread reads it in getCachedPath.
     */
    private volatile AudioCacheService cacheService;
    /**
     * Remembers whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The weak reference can already be empty, so cacheService may stay null even after a
            // connection.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            }
            // Counted down on every connection, even with an unexpected binder, so a waiting
            // worker wakes up and fails on the null check rather than waiting out the timeout.
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch is not reset here, so later requests do not wait; they find null and fail
            // as not cached.
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding starts before the first intent is handled. The connection callback comes on the
        // main thread, so the worker's await cannot block it.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        AudioItem item = (extras != null) ? (AudioItem) extras.get(EXTRA_AUDIO_ITEM) : null;
        String folder = (extras != null) ? extras.getString(EXTRA_AUDIO_FOLDER) : null;
        // A missing type extra, or missing extras altogether, means TYPE_RINGTONE.
        int type = (extras != null) ? extras.getInt(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                : RingtoneManager.TYPE_RINGTONE;

        // Stays ERROR unless the copy, the insert and the default change all succeed and the
        // insert returns a uri.
        String action = BROADCAST_ERROR;
        if (item != null && item.uri != null) {
            try {
                File file = copyToExternalStorage(item, folder, type);
                Uri uri = addToMediaStore(file, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the public folder for its sound type; the copy keeps its file name. */
    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        // For example, uri "music/bell.mp3" gives the name "bell.mp3", which becomes the copy's
        // file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // A file of the same name already in that folder is overwritten by the copy.
        File target = new File(dir, name);

        InputStream in;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, as the players open them.
            String path = item.uri;
            // For example, folder "sounds" and uri "bell.mp3" open the asset "sounds/bell.mp3"; a
            // null or empty folder opens the uri as it is.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            in = new FileInputStream(getCachedPath(item.uri));
        }
        // The nested finally blocks close the output and then the input, even when the copy or
        // opening the output throws.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }

    private String getCachedPath(String uri) throws IOException {
        try {
            // The await result is ignored. After five seconds without a connection, or after an
            // interrupt (whose flag is restored), the null check below turns the request into an
            // error.
            cacheConnected.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AudioCacheService cache = cacheService;
        // Throws when the cache is unbound or the track is not cached, so the caller broadcasts
        // ERROR.
        if (cache == null || !cache.isCached(uri)) {
            throw new IOException("Not cached: " + uri);
        }
        return cache.getCachePath(uri);
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // From Android 10 on, the store finds the file by its name and folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // The parent folder's name plus a separator, for example "Ringtones/" for the ringtone
            // folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    file.getParentFile().getName() + File.separator);
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Sets only the flag that matches type; an unknown type leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath picks the media table for the volume that holds the file's path; a
        // null result from insert leads to an ERROR broadcast.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        return getContentResolver().insert(contentUri, values);
    }
}
