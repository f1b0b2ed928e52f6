/*
 * Exercises PlaylistManager through started intents. push writes a playlist JSON file into the
 * app's files folder, start sends a batch of intents and settles once, and sent() flattens the
 * recorded broadcasts into short strings so whole sequences can be compared. The current playlist
 * is static, so setUp clears it before each test. The AudioService stub keeps what the manager
 * hands on, so tests can check it received the same object.
 */
package com.brirelin.athanbri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name begins with this prefix, and sent() cuts it off, so it must
     * match the broadcasts' prefix exactly.
     */
    private static final String PREFIX
            = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.brirelin.athanbri.PlaylistManager.extra.";

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // The current playlist outlives each test, so it is reset to null to keep the tests
        // independent.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Pushes a playlist file saved at that time into the app's files folder. */
    private void push(final String name, final long timestamp) throws Exception {
        // The JSON has one track, currentTrack 1, position 2500 and shuffle true; the expand and
        // save tests check that these fields survive.
        Files.write(runner.app.getFileStreamPath(name).toPath(), ("{\"id\":\"morning\","
                + "\"title\":\"Morning\",\"currentTrack\":1,\"position\":2500,\"shuffle\":true,"
                + "\"timestamp\":" + timestamp + ",\"tracks\":[{\"file\":\"a.mp3\"}]}").getBytes());
    }

    private Intent intent(final String action, final String filename) {
        return new Intent(PREFIX + "action." + action).setClass(runner.app,
                PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * All intents are started before the single settle, so a batch such as CANCEL then LOAD is
     * queued together, which the cancel test depends on.
     */
    private void start(final Intent... intents) throws Exception {
        for (Intent intent : intents) {
            runner.app.startService(intent);
        }
        runner.settle();
    }

    /** Each broadcast as its action's last word, and its STATUS where it has one. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
            // gives PLAYLIST_NOT_LOADED NOT_FOUND. An action without the prefix would be cut in
            // the wrong place.
            sent.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return sent;
    }

    private Intent expand() {
        // Framework string arrays, present in every app, serve as the file, title, description and
        // track type lists. SAVE_AFTER_EXPANDING makes a successful expand also send
        // PLAYLIST_SAVED.
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadMakesThePlaylistCurrent() throws Exception {
        push("morning.json", 1000L);

        start(PlaylistManager.newLoadIntent(runner.app,
                "morning.json"));

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
        assertEquals("morning", runner.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Morning", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        // The loaded playlist is handed to AudioService, and the stub keeps it, so identity can be
        // asserted.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleUnparseableAndUnnamedFiles() throws Exception {
        // A file stamped a minute ago is older than the 1000 ms MAX_AGE given below, so it is
        // reported STALE.
        push("stale.json", System.currentTimeMillis() - 60000L);
        Files.write(runner.app.getFileStreamPath("broken.json").toPath(), "{".getBytes());

        start(intent("LOAD", "missing.json"),
                intent("LOAD", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L),
                intent("LOAD", "broken.json"), intent("LOAD", ""));

        // Each failure sends one broadcast with its own STATUS: missing gives NOT_FOUND and stale
        // gives STALE, while unparseable JSON leaves LOADING. An empty name gives an ERROR
        // instead.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED LOADING", "ERROR ERROR_LOADING"), sent());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistAndSavesIt() throws Exception {
        push("morning.json", System.currentTimeMillis());
        start(intent("LOAD", "morning.json"));

        start(expand());

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        // Expanding replaces the single track with four built from the arrays. The id, title,
        // currentTrack, position and shuffle carry over from the loaded playlist, and repeat stays
        // false.
        assertEquals(4, playlist.tracks.size());
        assertSame(playlist, AudioService.playlist);
        Playlist.Track track = playlist.tracks.get(3);
        assertEquals("Custom Skype Work Fax Custom", track.file + " " + track.title + " "
                + track.description + " " + track.trackType);
        assertEquals("morning", playlist.id);
        assertEquals("Morning", playlist.title);
        assertEquals(1, playlist.currentTrack);
        assertEquals(2500L, playlist.position);
        assertTrue(playlist.shuffle);
        assertFalse(playlist.repeat);
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        push("morning.json", System.currentTimeMillis());
        start(intent("LOAD", "morning.json"), expand());
        // SAVE writes the current playlist under a new name and LOAD reads it back, which should
        // round-trip the expanded fields.
        start(intent("SAVE", "copy.json"), intent("LOAD", "copy.json"));

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals("morning", playlist.id);
        assertEquals(2500L, playlist.position);
        assertEquals(4, playlist.tracks.size());
        assertEquals("Work", playlist.tracks.get(2).description);
    }

    @Test
    public void withoutAPlaylistOrANameNothingIsExpandedOrSaved() throws Exception {
        // With no current playlist, both expand and save fail. After loading, a save with a null
        // FILENAME still fails, and copy.json is never created.
        start(expand(), intent("SAVE", "copy.json"));
        push("morning.json", System.currentTimeMillis());
        start(intent("LOAD", "morning.json"), intent("SAVE", null));

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_LOADED",
                "ERROR ERROR_SAVING"), sent());
        assertFalse(runner.app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        push("morning.json", System.currentTimeMillis());

        // A CANCEL sent just before LOAD in the same batch cancels that load, so no playlist
        // becomes current.
        start(intent("CANCEL", null), intent("LOAD", "morning.json"));
        assertNull(PlaylistManager.getCurrentPlaylist());
        start(intent("LOAD", "morning.json"));
        // Cancelling an expand leaves the loaded playlist unchanged, with its one track.
        start(intent("CANCEL", null), expand());

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "PLAYLIST_LOADED",
                "ERROR CANCELLED_EXPANDING"), sent());
        assertEquals(1, PlaylistManager.getCurrentPlaylist()
                .tracks.size());
    }

    @Test
    public void statusReadsWhatEachStepPersisted() throws Exception {
        push("morning.json", System.currentTimeMillis());
        Files.write(runner.app.getFileStreamPath("broken.json").toPath(), "{".getBytes());

        // An unparseable file leaves LOADING as the persisted status, which the query helpers read
        // back.
        start(intent("LOAD", "broken.json"));
        assertEquals(PlaylistStatus.LOADING,
                PlaylistManager.readStatus(runner.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(runner.app));
        assertFalse(PlaylistManager.isExpanding(runner.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(runner.app));

        start(intent("LOAD", "morning.json"), expand());
        // After the load, the expand and the save it triggers, the persisted status is SAVED.
        assertEquals(PlaylistStatus.SAVED,
                PlaylistManager.readStatus(runner.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(runner.app));
    }
}
