/*
 * Loads the screen's playlist through the playlist manager service and fills a grid with one
 * titled cell per track. A tap reads that track's tags on a worker thread and shows them in a
 * dialog. The manager's broadcasts drive the grid: a not-loaded reply makes a new playlist current
 * and asks the manager to expand it from the track resources, and a loaded or expanded reply
 * copies the current playlist's tracks into the adapter's list. The info fields on the activity
 * are shared state: showTrackInfo clears them, the listener and runnables fill them on the UI
 * thread, and updateDisplay turns them into the text of dialog 2 while dialog 3 waits.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen: a grid with one cell per track of its playlist; a tap on a track shows
 * the track info.
 */
public class Audioplayer_1594978145_e61d8ca52e extends Activity {
    /**
     * Id of the playlist made when none has been saved yet.
     */
    static final String PLAYLIST_ID = "Audioplayer_1594978145_e61d8ca52e";
    /**
     * Used both to load the playlist and as the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1594978145_e61d8ca52e.playlist";
    private static final String EXTRA_PREFIX = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.";

    /**
     * Shown in dialog 2 in this order, matched by index to the track_info_labels array; empty ones
     * are left out of the text.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoFile = "";
    boolean trackInfoAvailable;
    /**
     * Set on the worker thread by ScrapeListener.onError for failed reads and missing files;
     * non-null makes the failed scrape end in a toast instead of the untagged display.
     */
    String scraperErrorMessage;

    /**
     * Kept so that onCreateDialog(2) can build the dialog with the latest text.
     */
    private String trackInfoText = "";
    private AlertDialog trackInfoDialog;
    /**
     * Backing list of the adapter, rebuilt on each loaded or expanded broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        // The column count comes from an integer resource, so it can differ by configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.track_columns)));
        trackList.setAdapter(adapter);

        String prefix = Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts that add the default category, as AudioCacheSaver.broadcast does, get
        // through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so the reply cannot arrive with no
        // receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1594978145_e61d8ca52e_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.store_link) {
            new GooglePlayLink().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once with the text of that moment; showDialog reuses it later, so updateDisplay
        // pushes new text into it.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            // Indeterminate, since the scrape reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Show the waiting dialog and read the track's tags on a worker thread; the nested listener and
     * runnables show the result.
     */
    void showTrackInfo(final AudioItem item) {
        // Clears a message left by an earlier tap, which would otherwise send a tagless track to
        // the toast.
        clearPreviousState(this);
        showDialog(3);
        // The track's file name is taken as relative to the app's private files directory.
        final File file = new File(getFilesDir(), item.file);
        new Thread(() -> {
            // scrape calls onError on this same thread before returning false, so
            // scraperErrorMessage is set by the time it is checked: a missing file
            // (ERROR_FILE_NOT_FOUND) ends in the toast, a file without tags (ERROR_NO_TAGS) in the
            // untagged display.
            if (!AudioScraper.scrape(file, new ScrapeListener(this, item))) {
                // Only the errors that keep a message end in the toast
                runOnUiThread(scraperErrorMessage != null
                        ? new ErrorToast(this)
                        : new UntaggedInfoDisplay(this, item));
            }
        }).start();
    }

    /**
     * Called from the worker thread through onResult; the display runs on the UI thread because it
     * touches dialogs and the adapter.
     */
    static void applyTrackInfo(Audioplayer_1594978145_e61d8ca52e activity, AudioItem item,
            TrackInfo trackInfo) {
        TrackInfoListener listener = new TaggedInfoDisplay(activity, item);
        activity.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
    }

    static void clearPreviousState(Audioplayer_1594978145_e61d8ca52e activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFile = "";
        activity.scraperErrorMessage = null;
        activity.trackInfoAvailable = false;
    }

    /**
     * Put the info fields that have a value into the text of dialog 2.
     */
    static void updateDisplay(Audioplayer_1594978145_e61d8ca52e activity) {
        // For example, title Intro, empty artist, album and year, and file a.mp3 give two lines,
        // the labels at index 0 and 5; the label array needs at least six entries.
        StringBuilder text = new StringBuilder();
        String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoYear, activity.infoComment, activity.infoFile};
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the newline after the last line.
        activity.trackInfoText = text.toString().trim();
        // Null until dialog 2 is first created; that creation then reads trackInfoText.
        if (activity.trackInfoDialog != null) {
            activity.trackInfoDialog.setMessage(activity.trackInfoText);
        }
    }

    static void notifyDataChanged(Audioplayer_1594978145_e61d8ca52e activity) {
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Shows the playlist that its manager loaded or expanded; a playlist that isn't saved yet is
     * built from the track resources and saved.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // An empty playlist with the screen's id and the app name is made current before
                // the expand request goes out.
                Audioplayer_1594978145_e61d8ca52e_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                Intent expand = new Intent(prefix + "action.EXPAND", null,
                        Audioplayer_1594978145_e61d8ca52e.this,
                        Audioplayer_1594978145_e61d8ca52e_PlaylistManager.class);
                // The four arrays are passed as resource ids, not as their contents.
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // A null current playlist leaves the grid empty.
                Playlist playlist = Audioplayer_1594978145_e61d8ca52e_PlaylistManager.getCurrentPlaylist();
                tracks.clear();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                notifyDataChanged(Audioplayer_1594978145_e61d8ca52e.this);
            }
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    /**
     * One cell, the title, per track.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of the track_cell layout has to be a TextView for this cast.
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind because holders are recycled; it captures
            // the item at this position.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Hands the scraped tags on to the screen and keeps the messages of failed reads and missing
     * files.
     */
    static final class ScrapeListener implements AudioScraper.Listener {
        final Audioplayer_1594978145_e61d8ca52e activity;
        final AudioItem item;

        ScrapeListener(Audioplayer_1594978145_e61d8ca52e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackInfo trackInfo) {
            applyTrackInfo(activity, item, trackInfo);
        }

        @Override
        public final void onError(
                final String errMsg,
                final int errCode) {
            // Only the messages of failed reads and missing files are kept.
            if ((errCode == AudioScraper.ERROR_FAILED)
             || (errCode == AudioScraper.ERROR_FILE_NOT_FOUND)) {
                activity.scraperErrorMessage = errMsg;
            }
        }
    }

    /**
     * Shows the scraped tags of a track in dialog 2.
     */
    static final class TaggedInfoDisplay implements TrackInfoListener {
        final Audioplayer_1594978145_e61d8ca52e activity;
        final AudioItem item;

        TaggedInfoDisplay(Audioplayer_1594978145_e61d8ca52e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is the waiting dialog, dialog 2 shows the track info.
            activity.removeDialog(3);
            clearPreviousState(activity);
            // The title comes from the playlist entry, not from the tags.
            activity.infoTitle = item.title;
            // A null trackInfo, passed by UntaggedInfoDisplay, leaves artist, album and year
            // empty.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
            }
            else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoFile = item.file;
            // The text is built before showDialog, so a first-time creation of dialog 2 already
            // holds it.
            updateDisplay(activity);
            activity.trackInfoAvailable = true;
            // Rebinds every cell of the grid.
            notifyDataChanged(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Shows the title and file of a track whose tags could not be read in dialog 2, as a track
     * without tags.
     */
    static final class UntaggedInfoDisplay implements Runnable {
        final Audioplayer_1594978145_e61d8ca52e activity;
        final AudioItem item;

        UntaggedInfoDisplay(Audioplayer_1594978145_e61d8ca52e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Reuses the tagged display with null tags, so both paths share one way of filling and
            // showing dialog 2.
            new TaggedInfoDisplay(activity, item).onTrackInfo(null);
        }
    }

    /**
     * Tells the user that the track info could not be read.
     */
    static final class ErrorToast implements Runnable {
        final Audioplayer_1594978145_e61d8ca52e activity;

        ErrorToast(Audioplayer_1594978145_e61d8ca52e activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is the waiting dialog.
            activity.removeDialog(3);
            // The kept error message is not shown; the toast uses a fixed string resource.
            Toast.makeText(
                activity, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
        }
    }
}
