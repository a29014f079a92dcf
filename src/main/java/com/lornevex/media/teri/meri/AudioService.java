/*
 * Each call overwrites one static field, so only the latest loaded and latest expanded playlist
 * are kept, with no per-instance state.
 */
package com.lornevex.media.teri.meri;

/**
 * Is told by the playlist manager of each playlist it loads or expands, and keeps the latest of
 * each. Playback is not part of this app.
 */
public class AudioService {
    static Playlist loadedPlaylist;
    static Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
