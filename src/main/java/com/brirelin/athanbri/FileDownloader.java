/*
 * Runs one URL download per request on the IntentService worker. It opens FROM_URI, rejects listed
 * content types, streams the body into TO_PATH and reports each stage as a local broadcast. Every
 * broadcast carries the request's url, path and cache file name, so receivers can match it to the
 * cache entry it concerns.
 */
package com.brirelin.athanbri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH and reports DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR.
 */
public class FileDownloader
        extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of the given action that names the request's url, path and cache file.
     */
    private static Intent broadcast(final String action, final Intent request) {
        // A null extra in the request is copied as null.
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.brirelin.athanbri.extra.FROM_URI",
                        request.getStringExtra("com.brirelin.athanbri.extra.FROM_URI"))
                .putExtra("com.brirelin.athanbri.extra.TO_PATH",
                        request.getStringExtra("com.brirelin.athanbri.extra.TO_PATH"))
                .putExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME",
                        request.getStringExtra("com.brirelin.athanbri.extra.AUDIO_CACHE_FILENAME"));
    }

    /**
     * The content type is compared without its parameters, so "text/html; charset=utf-8" counts
     * as "text/html". On an error the file written so far is deleted.
     */
    @Override
    protected void onHandleIntent(final Intent request) {
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final String url = request.getStringExtra("com.brirelin.athanbri.extra.FROM_URI");
        final File file = new File(request.getStringExtra("com.brirelin.athanbri.extra.TO_PATH"));
        // A null list, when the extra is absent, disables the content-type check.
        final ArrayList<String> unacceptables = request.getStringArrayListExtra(
                "com.brirelin.athanbri.extra.UNACCEPTABLE_MIME_TYPES");
        // Tells the IOException handler whether a file at TO_PATH may hold partial data.
        boolean writing = false;
        String error = null;

        // Sent before any validation, so even a bad url is first reported as DOWNLOADING.
        manager.sendBroadcast(broadcast("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADING",
                request));
        try {
            final URLConnection connection = new URL(url).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.brirelin.athanbri.extra.ACCEPT_HEADER"));
            // getContentType() makes the connection, so a network failure shows up here as an
            // IOException before any file is opened. writing is still false then, and nothing is
            // deleted.
            final String type = connection.getContentType();
            // Example: a header of "audio/mpeg; charset=x" is tested as "audio/mpeg". A null
            // content type is always accepted.
            if (type != null && unacceptables != null
                    && unacceptables.contains(type.split(";")[0].trim())) {
                // No file is opened on this path, so an existing file at TO_PATH is left
                // untouched.
                error = "Unacceptable content type: " + type;
            } else {
                // getContentLength() gives -1 when the length is unknown, so TOTAL_BYTES can be
                // -1.
                final long total = connection.getContentLength();
                final InputStream in = connection.getInputStream();
                try {
                    // Set before the output file is opened, so a failure to open it also leads to
                    // the delete below.
                    writing = true;
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        // Each read returns at most 8192 bytes, and a PROGRESS broadcast follows
                        // each one. Example: a 20000-byte body read in full buffers reports 8192,
                        // 16384 and 20000.
                        final byte[] buffer = new byte[8192];
                        long bytes = 0;
                        for (int count; (count = in.read(buffer)) >= 0; ) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            manager.sendBroadcast(broadcast(
                                    "com.brirelin.athanbri.FileDownloader.broadcast.PROGRESS", request)
                                    .putExtra("com.brirelin.athanbri.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.brirelin.athanbri.extra.TOTAL_BYTES", total));
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException thrown by new URL() before any connection,
            // so it is caught first; no file exists to delete.
            error = "Bad url: " + url;
        } catch (IOException e) {
            error = "Download failed: " + e.getMessage();
            // Only a failure after writing started removes the file. A failure while connecting
            // leaves any existing file at TO_PATH untouched.
            if (writing) {
                file.delete();
            }
        }
        if (error != null) {
            manager.sendBroadcast(broadcast("com.brirelin.athanbri.FileDownloader.broadcast.ERROR",
                    request).putExtra("com.brirelin.athanbri.extra.ERROR_MESSAGE", error));
        } else {
            // DOWNLOADED carries every request extra on top of the three from broadcast(),
            // including ACCEPT_HEADER and the mime list. putExtras overwrites those three with the
            // same values.
            manager.sendBroadcast(broadcast("com.brirelin.athanbri.FileDownloader.broadcast.DOWNLOADED",
                    request).putExtras(request.getExtras()));
        }
    }
}
