package com.velvevia.nia_daniati.lengkap_offline;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track file. Runs on the caller's thread, so callers use a worker thread.
 */
final class AudioScraper {
    /**
     * Error codes: the file is missing, the file has no tags, reading the file failed.
     */
    static final int ERROR_FILE_NOT_FOUND = -1;
    /**
     * All codes are negative. The player keeps the message only for ERROR_FILE_NOT_FOUND and
     * ERROR_FAILED.
     */
    static final int ERROR_NO_TAGS = -2;
    static final int ERROR_FAILED = -3;

    interface Listener {
        void onResult(TrackInfo trackInfo);

        void onError(String errMsg, int errCode);
    }

    private AudioScraper() {
    }

    /**
     * Read the artist, album and year of a file.
     *
     * @return true if tags were found and handed to onResult, false if onError was called.
     */
    static boolean scrape(File file, Listener listener) {
        // Also false for a directory, and no retriever is created.
        if (!file.isFile()) {
            listener.onError("File not found: " + file.getPath(), ERROR_FILE_NOT_FOUND);
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough. Missing tags are passed on as "", never null.
            if (artist == null && album == null && year == null) {
                listener.onError("No tags in " + file.getPath(), ERROR_NO_TAGS);
                return false;
            }
            listener.onResult(new TrackInfo(artist != null ? artist : "",
                    album != null ? album : "", year != null ? year : ""));
            return true;
        } catch (RuntimeException e) {
            // A null exception message is passed on as the text "null".
            listener.onError(String.valueOf(e.getMessage()), ERROR_FAILED);
            return false;
        } finally {
            // Released on every path. release declares IOException, which needs this catch.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
            }
        }
    }
}
