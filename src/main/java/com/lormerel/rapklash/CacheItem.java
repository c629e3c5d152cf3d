/*
 * A plain mutable record with public fields, changed by AudioCacheMap's setters and by its read. A
 * new item has an empty path, progress 0, keep false and status READY.
 */
package com.lormerel.rapklash;

/**
 * The state of one cached URL in an AudioCacheMap.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int progress;
    /**
     * Set once the file has been downloaded and cleared when it is deleted, so it tells whether
     * the file belongs in the cache.
     */
    public boolean keep;
    public Status status = Status.READY;

    /**
     * Stands for "no item": a fresh item that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
