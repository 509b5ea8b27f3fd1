/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step's status is kept in a
 * volatile field and mirrored into private shared preferences, so the static helpers such as
 * isLoading can read it from any ContextWrapper without a service instance. A loaded or expanded
 * playlist is stored in a static field that other classes read through getCurrentPlaylist. Expand
 * and save both start from that field, so a load, an expand or setCurrentPlaylist must have filled
 * it first. Cancel intents are handled in onStartCommand on the main thread, which flips flags on
 * the active loader or builder while the worker is still busy.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService stops itself once its queue is empty, so the loader, builder and flags below
 * live only for one batch of queued intents, while the static playlist and the persisted status
 * outlast it.
 */
public class Audioplayer_1594978145_e61d8ca52e_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD   = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast name starts with the string from getActionPrefix, so receivers
     * can build a filter by appending "broadcast.ERROR" and so on. The extra keys below use a
     * shorter prefix and cannot be derived that way.
     */
    private static final String BROADCAST_ERROR            = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED  = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED   = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME            = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS              = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID         = "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This preferences file holds only the STATUS key, written by putStatus and read by getStatus.
     */
    private static final String SHARED_PREFERENCES_NAME   = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager";
    private static final String SHARED_PREFERENCE_STATUS  = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * The field starts as UNKNOWN for each new instance, but the persisted copy keeps the last
     * status from earlier instances until the next setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent, this stays true for the rest of this instance, so every later
     * load or expand handled by it takes its cancelled branch.
     */
    private volatile boolean cancelled;

    // static property here so that it is accessible from other classes
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594978145_e61d8ca52e.PlaylistManager.";
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand builds a playlist and may
     * save it afterwards.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The key is written only by putStatus, using PlaylistStatus.name(), so valueOf gets back a
     * valid constant. UNKNOWN is returned when nothing has been stored yet, for example before the
     * first request ever runs.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(SHARED_PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Only the load action has a factory here. The other actions need intents built from their
     * literal names.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594978145_e61d8ca52e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1594978145_e61d8ca52e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1594978145_e61d8ca52e_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, so broadcasts are only valid after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone when status is SAVING, so a running save is not
        // marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so the empty-filename path
                // goes from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // get intent parameters
                final String playlistFilename    = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // createLoadIntent always passes 0 instead.
                final long   maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // if the filename is not supplied, then we cannot continue processing the playlist request
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // loadPlaylist returns null whenever it sets STALE, NOT_FOUND or ERROR_LOADING, or
                // when the loader was cancelled.
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // The cancel checks come before the playlist check, so a playlist that did load is
                // still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlistFilename, playlist);
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist we will augment OR the playlist we use as a template for
                // the new playlist
                Playlist currentPlaylist = getCurrentPlaylist();

                // Expansion needs an existing playlist as its template. Without one, the error
                // broadcast carries neither a filename nor an id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistFilename     = null;

                // the current playlist ID to report in error broadcasts
                String  playlistId           = currentPlaylist.playlistId;

                // the resource ID for the array of files to add to this playlist
                int     filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                // the resource ID for the array of titles for the files in the new playlist
                int     titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                // the resource ID for the array of descriptions for the files in the new playlist
                int     descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                // the resource ID for the array of types for the files in the new playlist
                int     trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // filename to save the new playlist to
                playlistFilename             = intent.getStringExtra(EXTRA_FILENAME);

                // whether to save the new playlist after the process completes
                boolean saveAfterExpanding = false;
                // With no filename extra, the string is null and this test passes, so a true flag
                // leads savePlaylist to report ERROR_SAVING. An empty filename skips the save
                // entirely.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpanding  = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // new playlist created by the currentPlaylist being "expanded" by playlistExpander
                Playlist newPlaylist = null;

                // if processing was cancelled, we aren't going to create the new playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        String[] files;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] types = null;

                        // The builder takes the current playlist's id and title, so the expanded
                        // playlist keeps the same playlistId that error broadcasts report.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                currentPlaylist.playlistId,
                                currentPlaylist.playlistTitle);
                        if (playlistExpander != null) {
                            // These four arrays are read from the IDs sent in the intent and
                            // passed to addTracks in the same order.
                            files = res.getStringArray(filesResId);
                            titles  = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            types = res.getStringArray(trackTypesResId);

                            // copy the basic playlist information from the current playlist
                            playlistExpander.defaultImageUrl = currentPlaylist.defaultImageUrl;
                            playlistExpander.defaultDescription = currentPlaylist.defaultDescription;
                            playlistExpander.defaultThumbnailUrl = currentPlaylist.defaultThumbnailUrl;
                            playlistExpander.defaultTrackType = currentPlaylist.defaultTrackType;

                            // expand the playlist
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // if the playlistExpander is non-null and cancelled, we stop all processing
                // and return immediately
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (newPlaylist != null) {
                    // EXPANDED is persisted before the optional save, which then overwrites it
                    // with SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The static current playlist is
                    // switched to newPlaylist in the next call.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set here and again inside savePlaylist. When there is no current
                // playlist or filename, the status goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // don't process the cancel action here; we need to quickly cancel any operations
                // in ACTION_LOAD and ACTION_EXPAND and so we handle the cancel operation in
                // onStartCommand() even before onHandleIntent() is called
            }
        }
    }

    /**
     * A fresh loader is stored in the field before loading, so a cancel arriving during load() can
     * reach it through onStartCommand.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent reading the file does not
                // count toward the playlist's age.
                long ts = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                // even if the file was read, the load may have been cancelled or may have failed,
                // so return without creating a Playlist
                if (playlistLoader.isCancelled()
                        || playlistLoader.hasFailed()) {
                    // A cancel without a failure returns null but leaves status at LOADING. The
                    // caller then sets CANCELLED_LOADING.
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // The loader's timestamp is subtracted from the current time. With a maxAge of
                // 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the limit and the
                // playlist is STALE.
                long timeSinceCreation = (ts - playlistLoader.timestamp);

                // A maxAge of 0 or less skips this check entirely. A negative age, meaning a
                // timestamp later than now, is also treated as stale.
                if (maxAgeMillisecs > 0
                        && (timeSinceCreation < 0
                        || timeSinceCreation > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before broadcastPlaylistLoaded
                    // replaces the static current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field feeds the broadcast extras, and the persisted copy feeds the static getters used
     * by other classes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFERENCE_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This path ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(
            Playlist playlist,
            String playlistFilename) {
        // if we have no playlist or filename to work with, abort immediately
        if (playlist == null
                || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        } else {
            // every time the playlist is saved, the status will change, so make sure we indicate
            // before beginning to save that we're in the process of saving
            setStatus(PlaylistStatus.SAVING);

            // to save an already built playlist, we wrap it in a PlaylistLoader
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            // if we can't create a new loader, don't continue trying to save; don't broadcast
            // the playlist-saved intent since we never successfully saved the playlist in the
            // first place
            if (playlistLoader == null) {
                return;
            }

            try {
                // Only IOException is caught. Any other exception from save() escapes without a
                // status update, leaving status at SAVING.
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Only the IOException path reaches this point, because both other branches return.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastPlaylistLoaded(String playlistFilename,
                                         Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before sending, so receivers that call
        // getCurrentPlaylist see the newly loaded one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced only here, after AudioService.onPlaylistExpanded has
        // been called.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the load failed from the status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included, while the filename and id are added only when non-null.
     * Expand errors pass only an id, and load and save errors pass only a filename.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
