package com.velvevia.nia_daniati.lengkap_offline;

/**
 * The tags read from a track file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
