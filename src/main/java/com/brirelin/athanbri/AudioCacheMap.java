/*
 * Keeps the cache entries of audio urls in a LinkedHashMap in access order, capped at maxSize.
 * Each insert past the cap evicts the least recently used entry and deletes its downloaded file
 * through a FileDeleteTask. Callers change entries only by url, and item() creates missing ones,
 * so every setter may insert and therefore evict. read() and write() move the map to and from a
 * private tab-separated file in least-recently-used order, so that order survives a round trip.
 * Status changes go to statusListener, and the results of eviction deletes go to deleteListener.
 */
package com.brirelin.athanbri;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by url, at most size of them. Past size the least recently used entry is dropped
 * and its file deleted. Methods are synchronized: worker threads read the map while the main
 * thread changes it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * With maxSize 0 every put evicts the entry it just added, so this map never holds an item:
     * getItem gives defaults and isCached gives false.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The third argument true orders entries by access, so get() and put() move an entry to the
     * end, and the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items
            = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after each put. Example: with maxSize 2, adding a third url
            // makes the size 3, so the eldest entry is removed.
            if (size() <= maxSize) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = getPath(key);
            // An entry whose file was never written is dropped with no delete task and no listener
            // call.
            if (new File(path).exists()) {
                // The delete runs off the calling thread. deleteListener is read when the task
                // finishes and gets the key, the path and the result of File.delete().
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    public final void onFinished(final boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, result);
                        }
                    }
                }).execute(path);
            }
            // Returning true tells LinkedHashMap to remove the eldest entry now, even while its
            // file is still being deleted.
            return true;
        }
    };

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of url, made and added when missing.
     */
    private CacheItem item(final String url) {
        // get() also marks the entry as most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // put() may evict another entry to make room.
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(final String url, final CacheItem.Status status) {
        item(url).status = status;
        // The item is changed in place. The listener runs on the caller's thread while this map's
        // lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setStatusAt(final String url,
                                         final int pos,
                                         final CacheItem.Status status) {
        // setStatus is synchronized too; the lock is reentrant, so the nested call does not block.
        item(url).position = pos;
        setStatus(url, status);
    }

    public synchronized void setComplete(final String url, final boolean complete) {
        item(url).complete = complete;
    }

    public synchronized void setPriority(final String url, final int pos) {
        item(url).position = pos;
    }

    public synchronized void setTempPath(final String url, final String path) {
        item(url).tempPath = path;
    }

    public synchronized CacheItem getItem(final String url) {
        // get() counts as access, so reading an item moves it away from eviction.
        final CacheItem item = items.get(url);
        // An unknown url gets a fresh default item that is not added, so changing that item leaves
        // the map unchanged.
        return item != null ? item : CacheItem.defaultItem();
    }

    public synchronized boolean hasItem(final String url) {
        // containsKey does not count as access, so the entry keeps its place in the eviction
        // order.
        return items.containsKey(url);
    }

    public synchronized boolean isCached(final String url) {
        // get() here also counts as access.
        final CacheItem item = items.get(url);
        return item != null && item.complete;
    }

    /**
     * The last path segment of the url, e.g. "a.mp3" for "http://host/audio/a.mp3".
     */
    public String getFileName(final String url) {
        // Gives null for a url with no path segments.
        return Uri.parse(url).getLastPathSegment();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    public String getPath(final String url) {
        return getDirectory() + "/" + getFileName(url);
    }

    public String getTempPath(final String url) {
        // Example: "a.mp3" gives ".../AudioCache/a.mp3.part".
        return getPath(url) + ".part";
    }

    /**
     * Adds the items of other that this map lacks.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        synchronized (other) {
            // The same CacheItem objects are put, not copies, so a change through either map shows
            // in both. Added entries become the most recently used and may evict this map's older
            // ones.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the map from the app's private file name: one line per item, least recently used
     * first, holding url, status name, complete, position and tempPath ("" for null) separated by
     * tabs. A missing file throws FileNotFoundException, a malformed line IOException.
     */
    static AudioCacheMap read(final Context context,
                              final String name,
                              final int size) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(size, null);
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(name), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a null tempPath written as "" still
                // gives five fields.
                final String[] fields = line.split("\t", -1);
                final CacheItem item = new CacheItem();
                try {
                    // Example: the fields url, QUEUED, false, 2 and "" give status QUEUED,
                    // complete false, position 2 and tempPath null. An unknown status name, a bad
                    // number or fewer than five fields throws a RuntimeException, which becomes an
                    // IOException below.
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    // parseBoolean never throws: any text other than "true", in any letter case,
                    // gives false.
                    item.complete = Boolean.parseBoolean(fields[2]);
                    item.position = Integer.parseInt(fields[3]);
                    item.tempPath = fields[4].isEmpty() ? null : fields[4];
                } catch (RuntimeException e) {
                    throw new IOException("Bad cache line: " + line);
                }
                // Lines are put in file order, so the last line ends up most recently used. A file
                // with more lines than size evicts earlier entries as it is read, and deletes
                // their files where they exist.
                map.items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * Writes the map to the app's private file name in the format read() takes.
     */
    synchronized void write(final Context context, final String name) throws IOException {
        final Writer writer = new OutputStreamWriter(
                context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
        try {
            // Iterating in access order writes the least recently used entry first, which is the
            // order read() expects.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.complete
                        + "\t" + item.position + "\t"
                        + (item.tempPath != null ? item.tempPath : "") + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
