package com.ixlerel.dev354025.app687698;

import com.ixlerel.dev354025.app687698.CacheItem.CacheItemStatus;

/**
 * Told by an {@link AudioCacheMap} whenever an entry's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
