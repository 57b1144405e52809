package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ixlerel.dev354025.app687698.CacheItem.CacheItemStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of cached audio: the track's uri as key, its {@link CacheItem} as value. It holds at
 * most capacity entries; adding one more drops the least recently used entry and deletes its
 * cached file, which is reported to deleteListener. Every status change goes to statusListener.
 * All methods may be called from any thread. The index is saved to and loaded from an app file
 * (Context.openFileOutput) with a {@link CacheTask} that can cancel it.
 */
public class AudioCacheMap {

    /** Told of the cached files this map deletes on its own, when it drops an entry. */
    public interface DeleteListener {
        void onDeleted(String key, String value, boolean success);
    }

    /** A placeholder for "no map yet"; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /** The playback position kept per track; the players' rewind resets it to 0. */
    private final Map<String, Integer> itemLimits = new HashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for key, adding an empty one (and dropping the eldest past capacity)
     * when there is none. Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            itemLimits.remove(eldest.getKey());
            deleteFile(eldest.getKey(), eldest.getValue().path);
        }
    }

    private void deleteFile(final String key, String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        final String value = getCacheDirOf(path);
        if (new File(value).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, value, success);
                    }
                }
            }).execute(value);
        }
    }

    private void notifyStatus(String key, CacheItemStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setItem(String key, int size, CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            item.size = size;
            changed = isNew || item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public void setStatus(String key, CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = obtain(key);
            changed = isNew || item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItemStatus.NONE;
    }

    /** Marks whether the entry's cached file may be played in place of the stream. */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).usable = downloaded;
    }

    /**
     * Stores where the entry's file is; a path inside the cache directory is kept relative to it.
     */
    public synchronized void setPath(String key, String path) {
        String dir = getCacheDirectory() + File.separator;
        if (path != null && path.startsWith(dir)) {
            path = path.substring(dir.length());
        }
        obtain(key).path = path;
    }

    public synchronized void setItemLimit(String key, int itemLimit) {
        obtain(key);
        itemLimits.put(key, itemLimit);
    }

    /** A file name for key's download, unique to the key, e.g. "1a2b3c4d_track.mp3". */
    public String createFilename(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.usable;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** The entry for key, or the shared {@link CacheItem#empty()} when it is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of key's cached file, or "" when it has none. */
    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.path == null || item.path.length() == 0) {
            return "";
        }
        return getCacheDirOf(item.path);
    }

    /** The directory every map keeps its downloaded files in. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /** The full path of a file named relative to the cache directory; an absolute path is kept. */
    public String getCacheDirOf(String file) {
        if (new File(file).isAbsolute()) {
            return file;
        }
        return new File(getCacheDirectory(), file).getPath();
    }

    /** Takes every entry of other into this map, replacing entries with the same key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        Map<String, Integer> otherLimits;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
            otherLimits = new HashMap<>(other.itemLimits);
        }
        synchronized (this) {
            items.putAll(otherItems);
            itemLimits.putAll(otherLimits);
            trim();
        }
    }

    /**
     * Adds the entries saved in the app file to this map. Throws FileNotFoundException when there
     * is no such file; stops early, leaving the rest unread, once task is cancelled.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            int count = data.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItemStatus.valueOf(data.readUTF());
                item.path = data.readUTF();
                item.size = data.readInt();
                item.usable = data.readBoolean();
                int itemLimit = data.readInt();
                synchronized (this) {
                    items.put(key, item);
                    itemLimits.put(key, itemLimit);
                    trim();
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes every entry to the app file, replacing it whole. A cancelled save leaves the old
     * file as it was.
     */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        synchronized (this) {
            data.writeInt(FILE_VERSION);
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                Integer itemLimit = itemLimits.get(entry.getKey());
                data.writeUTF(entry.getKey());
                data.writeUTF(item.status.name());
                data.writeUTF(item.path != null ? item.path : "");
                data.writeInt(item.size);
                data.writeBoolean(item.usable);
                data.writeInt(itemLimit != null ? itemLimit : 0);
            }
        }
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        if (task.isCancelled() || !temp.renameTo(target)) {
            temp.delete();
            if (!task.isCancelled()) {
                throw new IOException("Unable to write " + target);
            }
        }
    }
}
