package com.ixlerel.dev354025.app687698;

/**
 * What a player asks of the audio cache: queue, cancel and delete downloads, and read an entry.
 * {@link AudioCacheService} implements it.
 */
public interface AudioCacheControl {
    boolean queueDownload(String url);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);
}
