/*
 * Drives the audio cache service end to end inside Robolectric. A loopback HTTP server serves a
 * fixed audio body and a small HTML page, and the service is bound through AppRunner. Each test
 * starts work in one of three ways: the bound API, a built Intent, or a startservice command line.
 * Results are read back from the broadcasts AppRunner records, which sent() filters by action, and
 * from the cache files and preferences left on disk. Tests clear or count broadcasts around
 * runner.settle calls, so the assertions check the order of the work started before each settle.
 */
package com.brirelin.athanbri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key; sent() and the command lines append a name such as FROM_URI or
     * FILENAME to it.
     */
    private static final String EXTRA = "com.brirelin.athanbri.extra.";
    private static final String BROADCAST = "com.brirelin.athanbri.AudioCache.broadcast.";
    /**
     * 20000 zero bytes, served for every non-HTML path. Only its length matters: the progress
     * check expects the notification to reach AUDIO.length, and the downloaded file is compared
     * byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private AppRunner runner;
    private HttpServer server;
    private AudioCacheService service;

    /** Serves AUDIO as audio/mpeg and everything ending in .html as text/html. */
    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Port 0 lets the system pick a free loopback port, and url() reads it back from
        // getAddress, so no test hard-codes one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .html gets a text/html reply, which
            // downloadAnswersCachedRefusedAndBadUrls expects to end as an ERROR item with no file.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // The declared length must equal the bytes written, or the fixed-length exchange
            // cannot complete: 4 for the HTML body, AUDIO.length for the audio.
            exchange.sendResponseHeaders(200, html ? 4 : AUDIO.length);
            exchange.getResponseBody().write(html ? "<p/>".getBytes() : AUDIO);
            exchange.close();
        });
        server.start();
        // runner.bind returns an untyped binder, hence the unchecked cast. The tests rely on this
        // being the instance that started intents reach, so its state can be checked after
        // commands.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder
                = (ServiceBinder<AudioCacheService>) runner.bind(AudioCacheService.class);
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges, freeing the port
        // for the next test.
        server.stop(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds a command line word by word. For example, start("DELETE", "--es", EXTRA + "FROM_URI",
     * url) gives startservice AudioCacheService com.brirelin.athanbri.AudioCache.action.DELETE
     * --es followed by the key and url. --es marks a string extra and --ez a boolean one.
     */
    private void start(final String action, final String... extras) throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList("startservice", "AudioCacheService",
                "com.brirelin.athanbri.AudioCache.action." + action));
        words.addAll(Arrays.asList(extras));
        runner.command(words.toArray(new String[0]));
    }

    /**
     * Returns one value per recorded broadcast whose action matches, in recording order, so
     * assertions check both count and order. String.valueOf turns an absent extra into the text
     * null rather than dropping it.
     */
    private List<String> sent(final String action, final String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            if (intent.getAction().equals(action)) {
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    /** Writes a cache file of that name holding url, downloaded. */
    private void writeCacheFile(final String name, final String url) throws Exception {
        // A fresh map holding only this url, marked complete and DOWNLOADED, so that reading the
        // file back reports it as cached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setComplete(url, true);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.write(runner.app, name);
    }

    @Test
    public void downloadCachesTheFileShowsProgressPlaysAndSavesTheCurrentCache() throws Exception {
        // Switching first makes current.cache the file the finished download is saved to. The
        // broadcasts from the switch are then cleared so only the download's own are counted.
        service.switchCache("current.cache", false);
        runner.settle();
        runner.broadcasts.clear();
        final List<String> shown = new ArrayList<>();
        // Each progress broadcast snapshots the download notification's text and progress value,
        // so the list records what was shown at each step. The category is added so intents
        // carrying CATEGORY_DEFAULT also match the filter.
        IntentFilter progress = new IntentFilter("com.brirelin.athanbri.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification note = shadowOf((NotificationManager) runner.app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                shown.add(note.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + note.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);
        // The autoplay intent is a PendingIntent, which cannot be passed on a command line, so
        // this test starts the service with a built Intent rather than start().
        PendingIntent play = PendingIntent.getBroadcast(runner.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        String url = url("athan.mp3");

        runner.app.startService(new Intent("com.brirelin.athanbri.AudioCache.action.DOWNLOAD")
                .setClass(runner.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        runner.settle();

        // Every status change is broadcast in order, and the download is expected to pass through
        // QUEUED and DOWNLOADING before DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                sent(BROADCAST + "STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(url), sent(BROADCAST + "DOWNLOADING", "FROM_URI"));
        assertEquals(Arrays.asList(url), sent(BROADCAST + "DOWNLOADED", "FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.isCached(url));
        // The list is printed on failure. The entry athan.mp3 20000 means the notification at some
        // point showed the file name with progress equal to the full body length.
        assertTrue(shown.toString(), shown.contains("athan.mp3 " + AUDIO.length));
        // The play PendingIntent is expected to be the first broadcast the app sent, meaning
        // autoplay fired once the file was cached.
        assertEquals("play", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        // A finished download also saves the current cache exactly once, and the saved file, read
        // back, lists the url as cached.
        assertEquals(Arrays.asList("current.cache"), sent(BROADCAST + "SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(runner.app, "current.cache", 10).isCached(url));
    }

    @Test
    public void downloadAnswersCachedRefusedAndBadUrls() throws Exception {
        // The first download only fills the cache. Its broadcasts are cleared so the checks below
        // see only the answers to the later calls.
        String url = url("athan.mp3");
        service.download(url);
        runner.settle();
        runner.broadcasts.clear();

        // A second request for a cached url still returns true, but is answered with
        // ALREADY_IN_CACHE instead of a new download.
        assertTrue(service.download(url));
        // With true as the second argument, the started intent is expected to carry OVERWRITE.
        // peekNextStartedService reads that intent without consuming it.
        assertTrue(service.enqueueDownload(url, true, false, null));
        assertTrue(shadowOf(runner.app).peekNextStartedService()
                .getBooleanExtra(EXTRA + "OVERWRITE", false));
        // An HTML reply and an unknown scheme are both accepted as requests and fail later, each
        // with one ERROR broadcast. Only an empty url is turned down at once with false.
        assertTrue(service.download(url("page.html")));
        assertTrue(service.download("nosuch://host/bad.mp3"));
        assertFalse(service.download(""));
        runner.settle();

        assertEquals(Arrays.asList(url), sent(BROADCAST + "ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(2, sent(BROADCAST + "ERROR", "FILE").size());
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
        // The refused download leaves no file at the item's path.
        assertFalse(new File(service.getItemPath(url("page.html"))).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem("nosuch://host/bad.mp3").status);
        // After the failures the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("athan.mp3");
        service.download(url);
        runner.settle();
        // The stuck item's path is made a directory with a child inside, so deleting it cannot
        // succeed and the failure must be reported.
        String stuck = url("stuck.mp3");
        service.setItemComplete(stuck, true);
        new File(service.getItemPath(stuck), "inside").mkdirs();

        // One delete goes through a command and one through the API before a single settle, so
        // both run in the same batch.
        start("DELETE", "--es", EXTRA + "FROM_URI", url);
        assertTrue(service.deleteItem(stuck));
        runner.settle();

        assertEquals(Arrays.asList(url), sent(BROADCAST + "DELETED", "FROM_URI"));
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(service.isCached(url));
        // A deleted item stays in the map but drops back to READY, so getItem still finds it while
        // isCached is false.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        // The message names the full item path. It is the only ERROR broadcast, so the successful
        // delete of url raised none.
        assertEquals(Arrays.asList("Unable to delete " + service.getItemPath(stuck)),
                sent(BROADCAST + "ERROR", "ERROR_MESSAGE"));

        // A delete requested just before onDestroy is still expected to finish and broadcast,
        // giving two DELETED entries for the same url in all.
        service.download(url);
        runner.settle();
        assertTrue(service.deleteItem(url));
        service.onDestroy();
        runner.settle();
        assertEquals(Arrays.asList(url, url), sent(BROADCAST + "DELETED", "FROM_URI"));
    }

    @Test
    public void saveWritesTheCacheFileOnceAndReportsAFailedWrite() throws Exception {
        service.setItemStatus(url("a.mp3"), CacheItem.Status.QUEUED);
        // A directory under this cache name makes writing that file fail, which produces the ERROR
        // broadcast checked below.
        runner.app.getFileStreamPath("directory.cache").mkdirs();

        start("SAVE_CACHE", "--es", EXTRA + "FILENAME", "saved.cache");
        // Right after a save nothing has changed, so this ONLY_IF_CHANGED save is expected to
        // write nothing and send no SAVED broadcast.
        start("SAVE_CACHE", "--es", EXTRA + "FILENAME", "saved.cache",
                "--ez", EXTRA + "ONLY_IF_CHANGED", "true");
        start("SAVE_CACHE", "--es", EXTRA + "FILENAME", "directory.cache");

        assertEquals(Arrays.asList("saved.cache"), sent(BROADCAST + "SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(runner.app, "saved.cache", 10).hasItem(url("a.mp3")));
        assertEquals(Arrays.asList(""), sent(BROADCAST + "ERROR", "FILE"));

        // a change made while a save is in flight is still unsaved when it ends
        service.saveCache("saved.cache");
        // The short sleep is meant to let the save begin before the change, so the change lands
        // while the save is in flight.
        Thread.sleep(5);
        service.setItemStatus(url("b.mp3"), CacheItem.Status.QUEUED);
        runner.settle();
        start("SAVE_CACHE", "--es", EXTRA + "FILENAME", "saved.cache",
                "--ez", EXTRA + "ONLY_IF_CHANGED", "true");
        // Three saves in all: the first command, the saveCache call, and this ONLY_IF_CHANGED one,
        // which writes because the b.mp3 change still counts as unsaved.
        assertEquals(3, sent(BROADCAST + "SAVED", "FILENAME").size());
    }

    @Test
    public void switchLoadsTheCacheFileAsCurrentAndReportsAMissingOne() throws Exception {
        writeCacheFile("other.cache", url("b.mp3"));

        // Loading with true sends LOADED for other.cache. LOAD_CACHE without a FILENAME then
        // reloads the current file, giving a second LOADED with the same name.
        service.switchCache("other.cache", true);
        runner.settle();
        start("LOAD_CACHE");
        // A missing file gives one ERROR and no LOADED.
        service.switchCache("missing.cache", true);
        runner.settle();

        assertEquals(Arrays.asList("other.cache", "other.cache"),
                sent(BROADCAST + "LOADED", "FILENAME"));
        assertEquals(1, sent(BROADCAST + "ERROR", "FILE").size());
        // This is checked without a settle, so switching back to other.cache is expected to make
        // its items visible as soon as the call returns.
        service.switchCache("other.cache", false);
        assertTrue(service.isCached(url("b.mp3")));
    }

    @Test
    public void mergeAndDeleteTakesInTheFileAndForgetsIt() throws Exception {
        service.setItemStatus(url("a.mp3"), CacheItem.Status.QUEUED);
        writeCacheFile("old.cache", url("b.mp3"));

        // The loader is a separate service with its own command. With MERGE_AND_DELETE it adds the
        // file's items to the current map, so a.mp3 survives alongside b.mp3, and then removes the
        // file.
        runner.command("startservice", "AudioCacheLoader", "LOAD",
                "--es", EXTRA + "FILENAME", "old.cache", "--ez", EXTRA + "MERGE_AND_DELETE", "true");

        assertEquals(Arrays.asList("old.cache"), sent(BROADCAST + "LOADED", "FILENAME"));
        assertTrue(service.hasItem(url("a.mp3")));
        assertTrue(service.isCached(url("b.mp3")));
        assertFalse(runner.app.getFileStreamPath("old.cache").exists());
        // The loader is also expected to set a notfound_ flag for the removed file in the
        // service's preferences.
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.cache", false));
    }

    @Test
    public void boundApiReadsAndSetsItems() throws Exception {
        // Goes through the AudioCacheApi interface, so only the methods declared there are
        // exercised.
        AudioCacheApi api = service;
        String url = url("dir/c.mp3");

        api.setItemStatus(url, CacheItem.Status.QUEUED);
        // setItemStatusAt stores the position along with the status, and setItemPriority then
        // writes the same position field: 3 becomes 5.
        api.setItemStatusAt(url, 3, CacheItem.Status.DOWNLOADING);
        assertEquals(3, api.getItem(url).position);
        api.setItemPriority(url, 5);
        api.setItemComplete(url, true);
        runner.settle();

        // Only the two status setters broadcast; the priority and completion changes send no
        // STATUS_CHANGE.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), sent(BROADCAST + "STATUS_CHANGE", "STATUS"));
        assertEquals(5, api.getItem(url).position);
        assertTrue(api.hasItem(url) && api.isCached(url));
        assertFalse(api.hasItem(url("d.mp3")));
        // The file name is the url's last path segment, so dir/c.mp3 is stored flat as c.mp3
        // directly in the cache directory.
        assertEquals("c.mp3", api.getItemFileName(url));
        assertEquals(new File(api.getCacheDirectory(), "c.mp3").getPath(), api.getItemPath(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenThere() throws Exception {
        service.switchCache("first.cache", false);
        runner.settle();
        PendingIntent play = PendingIntent.getBroadcast(runner.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        String url = url("athan.mp3");

        // The download is queued while first.cache is current, and the switch happens before
        // settle. The result is still expected to be saved into first.cache, to be absent from the
        // new current map, and to trigger autoplay.
        service.enqueueDownload(url, false, true, play);
        service.switchCache("second.cache", false);
        runner.settle();

        assertEquals(Arrays.asList(url), sent(BROADCAST + "DOWNLOADED", "FROM_URI"));
        assertTrue(AudioCacheMap.read(runner.app, "first.cache", 10).isCached(url));
        assertFalse(service.hasItem(url));
        assertEquals("play", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastTheCacheSize() throws Exception {
        String url = url("athan.mp3");
        service.download(url);
        runner.settle();
        String path = service.getItemPath(url);

        // Adding defaultCacheSize new items to a cache already holding athan.mp3 goes one over the
        // limit; with a size of 10 that would be 11 items. The least recently used, athan.mp3, is
        // dropped, and 0.mp3, the oldest new one, is kept.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(url(i + ".mp3"), CacheItem.Status.READY);
        }
        runner.settle();

        assertFalse(service.hasItem(url));
        assertTrue(service.hasItem(url("0.mp3")));
        // The eviction is reported with the removed file's path in TO_PATH, and the file itself is
        // deleted.
        assertEquals(Arrays.asList(path), sent(BROADCAST + "DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
    }
}
