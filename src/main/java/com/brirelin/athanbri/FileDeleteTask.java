/*
 * Wraps File.delete() in an AsyncTask: the delete runs on a background thread and the callback
 * gets the result on the main thread. AudioCacheMap uses it when it evicts entries.
 */
package com.brirelin.athanbri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() off the main thread and reports the result on it.
 */
public class FileDeleteTask
        extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; delete() gives false if the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Runs on the main thread after doInBackground has returned.
        callback.onFinished(result);
    }
}
