/*
 * Each method takes the same arguments as the AudioCacheMap setter of similar name, so an
 * implementation can pass the events straight on to a map.
 */
package com.lormerel.rapklash;

/**
 * The cache events AudioCacheService takes from the components that work on its items.
 */
public interface CacheEventListener {
    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemKeep(String key, boolean keep);
}
