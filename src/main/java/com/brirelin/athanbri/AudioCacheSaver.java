/*
 * Saves one registered cache map to its private file on the IntentService worker, running as a
 * foreground service while it writes. The map is looked up in AudioCacheService by file name, and
 * a local broadcast carrying that name announces the outcome. goForeground is also used by
 * AudioCacheUpdater.
 */
package com.brirelin.athanbri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver
        extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go foreground while they work; the
     * caller ends it with stopForeground(true).
     */
    static void goForeground(final Service service) {
        // Both services that call this use the same notification id, the channel "audio_cache" and
        // a stock download icon.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        goForeground(this);
        final String name = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");
        // If no map is registered under name, the action stays ERROR and nothing is written.
        final AudioCacheMap map = AudioCacheService.getCache(name);
        // ERROR is the default, so every path other than a completed write reports it.
        String action = "com.brirelin.athanbri.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            try {
                map.write(this, name);
                action = "com.brirelin.athanbri.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // broadcast as ERROR
            }
        }
        // The foreground state ends before the broadcast on both success and error; true also
        // removes the notification.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.brirelin.athanbri.extra.FILENAME", name));
    }
}
