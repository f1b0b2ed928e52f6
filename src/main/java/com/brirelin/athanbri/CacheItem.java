/*
 * Holds the mutable state of one url's cache entry; AudioCacheMap sets its public fields in place
 * and saves them as one tab-separated line. A new item is READY, not complete, at position 0 and
 * with no temp path.
 */
package com.brirelin.athanbri;

/**
 * The cache entry of one url.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status  status = Status.READY;
    public boolean complete;
    public String  tempPath;
    public int     position;

    /**
     * What an unknown url gives: a new item with the defaults.
     */
    public static CacheItem defaultItem() {
        return new CacheItem();
    }
}
