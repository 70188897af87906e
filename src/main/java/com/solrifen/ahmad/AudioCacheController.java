package com.solrifen.ahmad;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheController {

    /**
     * Told with the key and the new status each time an item's status actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean deleteItem(String key);

    boolean downloadItem(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemKey(String key);
}
