/*
 * A callback that receives the new CacheItem.Status of an item identified by a string key.
 */
package com.brirelin.athanbri;

public interface StatusListener {
    void onStatusChanged(final String key, final CacheItem.Status status);
}
