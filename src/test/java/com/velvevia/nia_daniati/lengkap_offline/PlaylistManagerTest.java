/*
 * Runs both playlist manager services, chosen by the parameter, through their LOAD, EXPAND, SAVE
 * and CANCEL actions. Each test starts the service with an action intent whose extras use the
 * shared EXTRA keys, awaits the broadcasts named under the manager's own prefix, then checks the
 * current playlist, the saved file and the status. The helpers status, current and setCurrent
 * switch on twin because the two classes name their static accessors differently. Playlists are
 * compared as the text built by describe.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, run as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for both managers, while action and broadcast names use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.";
    private static final String STATUS = EXTRA + "STATUS";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {"1594978145"}, new Object[] {"1594977445"});
    }

    private final boolean twin;
    private final Class<? extends Service> service;
    private final String prefix;

    public PlaylistManagerTest(String manager) {
        // Only the string 1594977445 selects the twin manager; any other parameter value selects
        // the other one.
        twin = manager.equals("1594977445");
        service = twin ? Audioplayer_1594977445_2dfb13c705_PlaylistManager.class
                : Audioplayer_1594978145_e61d8ca52e_PlaylistManager.class;
        // The prefix builds action names as prefix + "action.X" and broadcast names as prefix +
        // "broadcast.X".
        prefix = twin ? Audioplayer_1594977445_2dfb13c705_PlaylistManager.getPackagePrefix()
                : Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getActionPrefix();
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app(), "list");
        // pl is the playlistId of the playlist() saved just before.
        Intent loaded = run(intent("LOAD", "list"), "PLAYLIST_LOADED");
        assertEquals("pl", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(playlist()), describe(current()));
        assertEquals(PlaylistStatus.FRESH, status());
        // The outcomes differ: a missing file reports NOT_FOUND on PLAYLIST_NOT_LOADED, while an
        // empty filename is expected to end with ERROR_LOADING on the ERROR broadcast.
        assertEquals("NOT_FOUND", run(intent("LOAD", "none"), "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void loadChecksAgeAndFile() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app(), "list");
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given below,
        // so that load is refused as STALE.
        Thread.sleep(20);
        Intent stale = intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        // the app's own load intent sets no age limit
        run(twin ? Audioplayer_1594977445_2dfb13c705_PlaylistManager.buildLoadIntent(app(), "list")
                : Audioplayer_1594978145_e61d8ca52e_PlaylistManager.createLoadIntent(app(), "list"),
                "PLAYLIST_LOADED");
        // Three arbitrary bytes do not parse as a saved playlist, so this load reports
        // ERROR_LOADING on PLAYLIST_NOT_LOADED rather than on ERROR.
        try (FileOutputStream out = app().openFileOutput("bad", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals("ERROR_LOADING", run(intent("LOAD", "bad"), "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
    }

    @Test
    public void expandsCurrentPlaylistFromResources() throws Exception {
        Playlist seed = new Playlist("pl", "Songs");
        seed.defaultDescription = "About";
        seed.defaultTrackType = "audio/ogg";
        setCurrent(seed);
        Intent expand = intent("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        // Both broadcasts are awaited in turn, but await scans every intent received so far, so
        // the order in which they arrive does not matter.
        run(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Track 2 takes the seed's defaults About and audio/ogg, which the builder gives for a
        // missing or empty array entry, as PlaylistTest shows.
        String expanded = "pl:track_1.mp3,Track 1,First track,audio/mpeg;"
                + "track_2.mp3,Track 2,About,audio/ogg;";
        assertEquals(expanded, describe(current()));
        // With SAVE_AFTER_EXPANDING the expanded playlist must appear in three places: the
        // manager's current playlist, AudioService.playlist and the file read back by load.
        assertEquals(expanded, describe(AudioService.playlist));
        assertEquals(expanded, describe(load("expanded")));
        setCurrent(null);
        // With no current playlist, EXPAND has nothing to work on and must answer with ERROR
        // carrying ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND", "x"), "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        setCurrent(playlist());
        run(intent("SAVE", "saved"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(describe(playlist()), describe(load("saved")));
        setCurrent(null);
        // SAVE with no current playlist fails the same way, with ERROR_SAVING on the ERROR
        // broadcast.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "saved"), "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void cancelEndsRunningLoad() throws Exception {
        // the load blocks on a named pipe until the test writes to it
        File pipe = app().getFileStreamPath("slow");
        // mkfifo must exist on the host; opening the pipe for reading blocks until a writer opens
        // it, which holds the load in LOADING.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // The receiver is registered before the service starts, since a broadcast sent while no
        // receiver matches is never delivered.
        Broadcasts errors = new Broadcasts(prefix + "broadcast.ERROR");
        // start must return while the load is waiting on the pipe, so the load has to run off the
        // calling thread.
        Service running = Broadcasts.start(service, intent("LOAD", "slow"));
        Broadcasts.until(() -> status() == PlaylistStatus.LOADING);
        // CANCEL reaches the same instance through onStartCommand, the way a second start of a
        // running service would.
        running.onStartCommand(intent("CANCEL", null), 0, 2);
        // Opening and closing the pipe lets the blocked read finish with no data, after the cancel
        // has already been sent.
        new FileOutputStream(pipe).close();
        errors.await(prefix + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    /**
     * Track b has a null description, which describe writes as the text null.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist("pl", "Songs");
        playlist.tracks.add(new AudioItem("a.mp3", "A", "First", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("b.ogg", "B", null, "audio/ogg"));
        return playlist;
    }

    /**
     * Builds id: followed by file,title,description,type; for each track, so playlist() gives
     * pl:a.mp3,A,First,audio/mpeg;b.ogg,B,null,audio/ogg;
     */
    static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.playlistId + ":");
        for (AudioItem t : playlist.tracks) {
            text.append(t.file + "," + t.title + "," + t.description + "," + t.type + ";");
        }
        return text.toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Playlist load(String filename) throws Exception {
        // A fresh loader reads the file and builds the playlist from what it read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), filename);
        return loader.createPlaylist(app());
    }

    private Intent intent(String action, String filename) {
        // The intent names the service class explicitly and always carries a FILENAME extra, which
        // is null for CANCEL.
        return new Intent(prefix + "action." + action, null, app(), service)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the service with the intent and returns the last of the broadcasts, awaited in turn. */
    private Intent run(Intent intent, String... broadcasts) {
        // The receiver is registered before the start, because LocalBroadcastManager's
        // sendBroadcast returns without queuing when no receiver matches at send time.
        String[] actions =
                Arrays.stream(broadcasts).map(b -> prefix + "broadcast." + b).toArray(String[]::new);
        Broadcasts received = new Broadcasts(actions);
        Broadcasts.start(service, intent);
        Intent last = null;
        for (String action : actions) {
            last = received.await(action);
        }
        return last;
    }

    private PlaylistStatus status() {
        return twin ? Audioplayer_1594977445_2dfb13c705_PlaylistManager.readStatus(app())
                : Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getStatus(app());
    }

    private Playlist current() {
        return twin ? Audioplayer_1594977445_2dfb13c705_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        if (twin) {
            Audioplayer_1594977445_2dfb13c705_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1594978145_e61d8ca52e_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}
