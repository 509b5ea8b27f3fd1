package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the defaults for its tracks, and its tracks.
 */
public class Playlist {
    public String playlistId;
    public String playlistTitle;
    public String defaultImageUrl;
    public String defaultDescription;
    public String defaultThumbnailUrl;
    public String defaultTrackType;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String playlistId, String playlistTitle) {
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file. The file holds the time it was
     * saved, the id, title and four defaults, the number of tracks, then each track's file, title,
     * description and type.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Wraps a built playlist so that it can be saved.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: FileNotFoundException when there is none, any other IOException for a bad
         * file; either leaves the loader failed. A cancel stops the read after the current track.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist loaded = new Playlist(readText(in), readText(in));
                loaded.defaultImageUrl = readText(in);
                loaded.defaultDescription = readText(in);
                loaded.defaultThumbnailUrl = readText(in);
                loaded.defaultTrackType = readText(in);
                for (int count = in.readInt(); count > 0; count--) {
                    loaded.tracks.add(
                            new AudioItem(readText(in), readText(in), readText(in), readText(in)));
                    if (state == State.CANCELLED) {
                        return;
                    }
                }
                playlist = loaded;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeText(out, playlist.playlistId);
                writeText(out, playlist.playlistTitle);
                writeText(out, playlist.defaultImageUrl);
                writeText(out, playlist.defaultDescription);
                writeText(out, playlist.defaultThumbnailUrl);
                writeText(out, playlist.defaultTrackType);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeText(out, track.file);
                    writeText(out, track.title);
                    writeText(out, track.description);
                    writeText(out, track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        /**
         * @return the loaded playlist, or null when none was loaded
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static String readText(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null) {
                out.writeUTF(text);
            }
        }
    }

    /**
     * Builds a new playlist with the given id and title, the four defaults and the added tracks.
     */
    public static class PlaylistBuilder {
        public String defaultImageUrl;
        public String defaultDescription;
        public String defaultThumbnailUrl;
        public String defaultTrackType;
        private final Playlist playlist;
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per file, with the title, description and type at the same index; a
         * missing or empty description or type takes the default. A cancel stops the adding.
         */
        public PlaylistBuilder addTracks(
                String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], entry(titles, i, null),
                        entry(descriptions, i, defaultDescription),
                        entry(types, i, defaultTrackType)));
            }
            expanding = false;
            return this;
        }

        /**
         * @return the new playlist, carrying the four defaults
         */
        public Playlist build() {
            building = true;
            playlist.defaultImageUrl = defaultImageUrl;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultThumbnailUrl = defaultThumbnailUrl;
            playlist.defaultTrackType = defaultTrackType;
            building = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        private static String entry(String[] values, int index, String fallback) {
            return index < values.length && !"".equals(values[index]) ? values[index] : fallback;
        }
    }
}
