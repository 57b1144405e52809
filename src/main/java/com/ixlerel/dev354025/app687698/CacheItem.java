package com.ixlerel.dev354025.app687698;

/**
 * One audio cache entry: its status, the cached file's path (relative to the cache directory),
 * its size, and whether the cached file may be played in place of the stream.
 */
public class CacheItem {
    /** The states an entry goes through while it is queued, downloaded and played. */
    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemStatus status = CacheItemStatus.NONE;
    public String path;
    public int size;
    public boolean usable;

    /** The shared entry handed out for keys that are not in the cache; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
