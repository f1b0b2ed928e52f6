package com.brirelin.athanbri;

/**
 * Stands in for the app's audio player service, which is not rebuilt here. It only keeps the
 * playlist it was last handed.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

}
