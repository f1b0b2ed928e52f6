/*
 * Records a finished download in a cache that may not be loaded. It takes the registered map if
 * there is one, otherwise reads it or creates it, marks the key complete and DOWNLOADED, and
 * writes the file back. The work runs on the IntentService worker as a foreground service and ends
 * with a local SAVED or ERROR broadcast.
 */
package com.brirelin.athanbri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download finished in a cache other than the service's current one and saves that
 * cache's file.
 */
public class AudioCacheUpdater
        extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The cache is the map registered under AUDIO_CACHE_FILENAME, else the one read from that
     * file, else a new empty one when there is no file. SAVED carries all the request's extras.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.goForeground(this);
        // Any other action only enters and leaves the foreground state.
        if ("com.brirelin.athanbri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String name
                    = intent.getStringExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.brirelin.athanbri.extra.KEY");
            Intent result;

            try {
                // A registered map is changed in place, so its statusListener hears about
                // DOWNLOADED as well as the file being updated.
                AudioCacheMap map = AudioCacheService.getCache(name);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, name, AudioCacheService.defaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the write below creates the file
                        // holding just this entry.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // complete is set before the status, so a status listener that checks isCached
                // already sees true.
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Writes the whole map, not only this entry.
                map.write(this, name);
                result = new Intent("com.brirelin.athanbri.AudioCacheUpdater.broadcast.SAVED")
                        .putExtras(intent.getExtras());
            } catch (IOException e) {
                // Any read or write failure ends here, including a malformed cache line. ERROR
                // carries only KEY, and a failed read leaves the file as it was.
                result = new Intent("com.brirelin.athanbri.AudioCacheUpdater.broadcast.ERROR")
                        .putExtra("com.brirelin.athanbri.extra.KEY", key);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    result.addCategory(Intent.CATEGORY_DEFAULT));
        }
        // Reached for every action, so the foreground state always ends.
        stopForeground(true);
    }
}
