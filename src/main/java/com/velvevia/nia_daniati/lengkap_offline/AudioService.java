package com.velvevia.nia_daniati.lengkap_offline;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one. It
 * plays nothing.
 */
public class AudioService {
    /** The playlist the service was last told of. */
    static volatile Playlist playlist;

    /**
     * playlist is volatile, so other threads see whatever either method set last.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
