/*
 * Callback receiving a cache item's key and its new status.
 */
package com.lormerel.rapklash;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
