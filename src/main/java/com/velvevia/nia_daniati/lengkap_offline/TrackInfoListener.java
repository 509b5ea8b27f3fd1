package com.velvevia.nia_daniati.lengkap_offline;

/**
 * Receives the track info on the UI thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
