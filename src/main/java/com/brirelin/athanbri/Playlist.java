/*
 * Holds an audio playlist in memory and provides two ways to fill it. PlaylistFile reads or writes
 * the playlist as one JSON object in a private app file, and PlaylistExpander builds one from
 * parallel string arrays. Both helpers carry a volatile state that another thread may set to
 * cancelled, and their loops check it so work stops early. save() writes the same JSON keys that
 * load() and the Playlist constructor read, so a saved file loads back with the same fields and
 * tracks.
 */
package com.brirelin.athanbri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist: its playback settings and its tracks
 */
public class Playlist {

    String id;
    String title;
    int currentTrack;
    long position;
    boolean shuffle;
    boolean repeat;
    /**
     * A final list, filled in place by the constructor and by PlaylistExpander.expand().
     */
    final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which sets the fields directly.
     */
    private Playlist() {
    }

    /**
     * Make a playlist from a loaded file. Missing keys give null, 0 or false; missing tracks none.
     */
    Playlist(final PlaylistFile file, final Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        currentTrack = json.optInt("currentTrack");
        position = json.optLong("position");
        shuffle = json.optBoolean("shuffle");
        repeat = json.optBoolean("repeat");
        // A tracks value that is not an array gives null from optJSONArray, and so no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            // Each element must be a JSON object; optJSONObject gives null for anything else.
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(final String file, final String title, final String description,
              final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist stored as JSON in a private app file, with the time it was saved
     */
    static class PlaylistFile {

        /**
         * Goes from IDLE to RUNNING and then DONE or FAILED. This class never sets CANCELLED
         * itself; only outside code does.
         */
        enum PlaylistFileState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED by other threads to stop a load */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;

        /** When the file was saved, in milliseconds since the epoch */
        long timestamp;

        /** The loaded JSON values */
        JSONObject json;

        /** The playlist to save */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * A cancel seen before or while reading stops the load and stays; unparseable content
         * leaves the state FAILED.
         */
        void load(final Context context, final String filename) throws IOException {
            // A cancel set before load starts returns at once, leaving state CANCELLED and json
            // unchanged.
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // The cancel check runs after each chunk is read and before it is appended, so a
                // cancelled load returns without parsing. try-with-resources still closes the
                // file.
                for (int n; (n = reader.read(buffer)) != -1; text.append(buffer, 0, n)) {
                    if (isCancelled()) {
                        return;
                    }
                }
                // json is assigned before the timestamp is read, so a file without a timestamp key
                // leaves json set but the state FAILED.
                json = new JSONObject(text.toString());
                // Unlike the opt methods, getLong throws JSONException when timestamp is missing
                // or not a number.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Write the playlist, stamped with the current time
         */
        void save(final Context context, final String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The same value goes into the file and stays in this field.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // put() leaves out null values, and loading reads a missing key back as null.
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("currentTrack", playlist.currentTrack)
                        .put("position", playlist.position).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("timestamp", timestamp)
                        .put("tracks", array);
                // The whole JSON text is built first and then written in a single call.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapping the JSONException lets callers handle only IOException.
                throw new IOException(e);
            }
            // DONE is reached only after the stream has closed without error.
            state = PlaylistFileState.DONE;
        }

    }

    /**
     * Builds a playlist from string array resources, one track per file
     */
    static class PlaylistExpander {

        enum ExpanderState { IDLE, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.IDLE;

        public int currentTrack;
        public long position;
        public boolean shuffle;
        public boolean repeat;

        /** Kept apart from state so that expand() setting RUNNING cannot undo a cancel */
        private volatile boolean cancelled;

        /**
         * The one playlist this expander fills; build() returns this same object every time.
         */
        private final Playlist playlist = new Playlist();

        PlaylistExpander(final String id, final String title) {
            playlist.id = id;
            playlist.title = title;
        }

        void cancel() {
            // The flag is written before the state, so anyone who sees CANCELLED also sees
            // isCancelled() as true.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Add a track per file, with the title, description and track type at the same index
         */
        PlaylistExpander expand(final String[] files, final String[] titles,
                                final String[] descriptions, final String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The flag is checked before each track, so a cancel stops after the track in progress
            // and keeps the tracks added so far. Every other array must be at least as long as
            // files. Example: 3 files with 2 titles throws ArrayIndexOutOfBoundsException at index
            // 2.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel that arrives after the loop still yields CANCELLED.
            state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
            return this;
        }

        Playlist build() {
            // The settings are copied when build() runs, so they must be set on the expander
            // before that. The tracks from expand() are already in the playlist.
            playlist.currentTrack = currentTrack;
            playlist.position = position;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            return playlist;
        }

    }

}
