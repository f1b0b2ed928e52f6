/*
 * Loads one cache map from its private file on the IntentService worker thread and hands it to
 * AudioCacheService under that file's name. The outcome goes out as a local broadcast naming the
 * file, so the requester can tell a missing file from a damaged one. The map is read with the
 * service's default size, so a file with more lines than that loses its oldest entries.
 */
package com.brirelin.athanbri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader
        extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String name = intent.getStringExtra("com.brirelin.athanbri.extra.FILENAME");
        String action;

        try {
            // read() throws before registerCache is called, so a failed read registers nothing.
            AudioCacheService.registerCache(name,
                    AudioCacheMap.read(this, name, AudioCacheService.defaultCacheSize()));
            action = "com.brirelin.athanbri.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.brirelin.athanbri.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.brirelin.athanbri.AudioCacheLoader.broadcast.ERROR";
        }
        // MERGE_AND_DELETE is echoed from the request, false when absent, for the receiver to act
        // on.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.brirelin.athanbri.extra.FILENAME", name)
                        .putExtra("com.brirelin.athanbri.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra(
                                        "com.brirelin.athanbri.extra.MERGE_AND_DELETE", false)));
    }
}
