/*
 * Tests that Playlist's builder fills missing or empty entries from its defaults, and that a
 * loader reading on another thread stops when its state is set to CANCELLED partway through a
 * read.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The rules of Playlist's builder and loader. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void addTracksFillsMissingAndEmptyEntriesWithDefaults() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl", "Songs");
        builder.defaultDescription = "About";
        builder.defaultTrackType = "audio/ogg";
        builder.defaultImageUrl = "cover.png";
        // Descriptions {"", "Second"} give track a the default About because its entry is empty,
        // and types {"audio/mpeg"} has no second entry, so track b gets the default audio/ogg.
        Playlist built = builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"", "Second"}, new String[] {"audio/mpeg"}).build();
        assertEquals("pl:a.mp3,A,About,audio/mpeg;b.mp3,B,Second,audio/ogg;",
                PlaylistManagerTest.describe(built));
        // The builder's defaultImageUrl carries over to the built playlist.
        assertEquals("cover.png", built.defaultImageUrl);
    }

    @Test
    public void cancelFromAnotherThreadStopsTheRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(PlaylistManagerTest.playlist()).save(app, "list");
        // A real saved file is replayed through the pipe, so the reader parses valid data right up
        // to its last byte.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("list").toPath());
        // the loader reads a named pipe, so the cancel comes before the last byte is sent
        File pipe = app.getFileStreamPath("slow");
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        Thread reader = new Thread(() -> {
            try {
                loader.load(app, "slow");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        reader.start();
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // Every byte but the last is written and flushed, so the reader is still waiting for
            // that byte when the state changes.
            out.write(saved, 0, saved.length - 1);
            out.flush();
            // The state is written directly from this thread while the reader is mid-read; it is
            // expected to notice this before it finishes.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            out.write(saved[saved.length - 1]);
        } catch (IOException stoppedBeforeTheLastTrack) {
            // the reader closed the pipe: it saw the cancel after the first track
        }
        reader.join();
        // After a cancelled read, isCancelled stays true and createPlaylist gives null rather than
        // a partial playlist.
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));
    }
}
