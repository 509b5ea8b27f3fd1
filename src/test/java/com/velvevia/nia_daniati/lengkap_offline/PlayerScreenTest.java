/*
 * Drives the Audioplayer_1594978145_e61d8ca52e screen under Robolectric. start() builds the
 * activity and keeps handing its started services their intents until the track list shows two
 * cells. The tests check the playlist status across two runs, column counts per screen width,
 * release of the adapter on destroy, the track info dialog and error toast, and the store menu
 * entry.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Before
    public void forgetThePlaylistOfAnEarlierTest() {
        // The manager's current playlist is static, so without this reset a playlist set by an
        // earlier test would still be current at start.
        Audioplayer_1594978145_e61d8ca52e_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen and runs the services it asks for until its tracks show. */
    private static ActivityController<Audioplayer_1594978145_e61d8ca52e> start() {
        ActivityController<Audioplayer_1594978145_e61d8ca52e> controller =
                Robolectric.buildActivity(Audioplayer_1594978145_e61d8ca52e.class).setup();
        // Robolectric only queues the services the activity starts, so each pass hands them to
        // runStartedServices and idles the looper; with any track count other than two this keeps
        // polling and fails after ten seconds.
        Broadcasts.until(() -> {
            Broadcasts.runStartedServices();
            return trackList(controller.get()).getChildCount() == 2;
        });
        return controller;
    }

    private static RecyclerView trackList(Audioplayer_1594978145_e61d8ca52e activity) {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    private static List<String> cells(Audioplayer_1594978145_e61d8ca52e activity) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < trackList(activity).getChildCount(); i++) {
            cells.add(((TextView) trackList(activity).getChildAt(i)).getText().toString());
        }
        return cells;
    }

    @Test
    public void startExpandsAndSavesThePlaylistThenLoadsItOnTheNextRun() {
        Audioplayer_1594978145_e61d8ca52e first = start().get();
        assertEquals(List.of("Track 1", "Track 2"), cells(first));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getStatus(first));

        // With nothing in memory, the second start must read the file the first run saved; FRESH
        // is the status the load tests expect after a playlist is read from file.
        Audioplayer_1594978145_e61d8ca52e_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1594978145_e61d8ca52e next = start().get();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getStatus(next));
        System.out.println("Screen: " + next.getTitle() + "\nTracks: " + cells(next));
    }

    @Test
    public void aWiderScreenGetsMoreColumns() {
        // Qualifiers apply to activities built afterwards, so each start() gets a screen 320dp or
        // 800dp wide at the same height.
        RuntimeEnvironment.setQualifiers("w320dp-h640dp");
        RecyclerView narrow = trackList(start().get());
        RuntimeEnvironment.setQualifiers("w800dp-h640dp");
        RecyclerView wide = trackList(start().get());

        int columns = ((GridLayoutManager) wide.getLayoutManager()).getSpanCount();
        assertTrue(columns > ((GridLayoutManager) narrow.getLayoutManager()).getSpanCount());
        // taking the list off the screen and back keeps its column count
        ViewGroup parent = (ViewGroup) wide.getParent();
        // If the span count were recomputed on each attach, it could differ from columns after
        // these three detach and attach cycles.
        for (int i = 0; i < 3; i++) {
            parent.removeView(wide);
            parent.addView(wide);
        }
        assertEquals(columns, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void leavingTheScreenLetsGoOfTheAdapter() {
        ActivityController<Audioplayer_1594978145_e61d8ca52e> controller = start();
        RecyclerView list = trackList(controller.get());

        // The RecyclerView reference outlives the destroyed activity, so the test can check that
        // destroy left it with a null adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void tappingATrackShowsItsTagsOrTitleAndFileOrTheErrorToast() throws IOException {
        Audioplayer_1594978145_e61d8ca52e activity = start().get();
        // Both track files exist under getFilesDir(), but only track_1 gets tags registered in
        // ShadowMediaMetadataRetriever, so track_2 shows just its title and file name.
        File tagged = new File(activity.getFilesDir(), "track_1.mp3");
        new FileOutputStream(tagged).close();
        new FileOutputStream(new File(activity.getFilesDir(), "track_2.mp3")).close();
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nia");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lengkap");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // The text is Title, then each tag that is present (Artist, Album, Year), then File; the
        // second tap shows that absent tags are left out rather than shown empty.
        assertEquals("Title: Track 1\nArtist: Nia\nAlbum: Lengkap\nYear: 2020\nFile: track_1.mp3", tap(activity, 0));
        assertEquals("Title: Track 2\nFile: track_2.mp3", tap(activity, 1));

        // With track_1's file gone, the same tap is expected to end in the
        // unable_to_get_track_info toast, and the waiting dialog must still be removed.
        tagged.delete();
        trackList(activity).getChildAt(0).performClick();
        Broadcasts.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertWaitingDialogGone(activity);
    }

    private static String tap(Audioplayer_1594978145_e61d8ca52e activity, int cell) {
        trackList(activity).getChildAt(cell).performClick();
        Broadcasts.until(() -> activity.trackInfoAvailable);
        assertWaitingDialogGone(activity);
        // The latest dialog is taken as the info dialog, so it must be created after the waiting
        // dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertWaitingDialogGone(Audioplayer_1594978145_e61d8ca52e activity) {
        // getDialogById finds dialogs the activity created through showDialog; null means the one
        // with id 3 was never created or was removed with removeDialog, while dismissDialog alone
        // would leave it there.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void theStoreMenuEntryOpensTheStorePage() {
        Audioplayer_1594978145_e61d8ca52e activity = start().get();

        // clickMenuItem passes a bare item with this id to onMenuItemSelected and returns its
        // result, so true means the activity handled the id, not that the inflated menu contains
        // it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.store_link));
        assertEquals("market://details?id=com.velvevia.nia_daniati.lengkap_offline",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
