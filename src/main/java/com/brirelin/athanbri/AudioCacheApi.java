/*
 * Declares the per-url cache operations a bound client can call: lookups of an item's state and
 * paths, setters for its completion, status and priority, deletion, and starting or queueing a
 * download. Every method takes the url as the key, the same key AudioCacheMap uses.
 */
package com.brirelin.athanbri;

import android.app.PendingIntent;

/**
 * The item methods AudioCacheService offers to bound clients.
 */
public interface AudioCacheApi {
    CacheItem getItem(final String url);

    boolean hasItem(final String url);

    boolean isCached(final String url);

    String getItemPath(final String url);

    String getItemFileName(final String url);

    String getCacheDirectory();

    void setItemComplete(final String url, boolean value);

    void setItemStatusAt(final String url, final int pos, final CacheItem.Status status);

    void setItemStatus(final String url, final CacheItem.Status status);

    void setItemPriority(final String url, final int pos);

    boolean deleteItem(final String url);

    boolean download(final String url);

    boolean enqueueDownload(final String url,
                            final boolean overwrite,
                            final boolean autoplay,
                            final PendingIntent autoplayIntent);
}
