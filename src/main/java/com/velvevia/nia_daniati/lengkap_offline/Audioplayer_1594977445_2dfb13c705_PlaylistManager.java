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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1594977445_2dfb13c705_PlaylistManager extends IntentService {
  // Action for background intents.
  private static final String ACTION_LOAD =
      getPackagePrefix() + "action.LOAD";
  private static final String ACTION_SAVE =
      getPackagePrefix() + "action.SAVE";
  private static final String ACTION_EXPAND =
      getPackagePrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      getPackagePrefix() + "action.CANCEL";
  
  // Broadcast action for intents sent from this service class.
  static final String BROADCAST_PLAYLIST_SAVED =
      getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_LOADED =
      getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR =
      getPackagePrefix() + "broadcast.ERROR";
  
  // Intent extras.
  static final String EXTRA_FILENAME =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.STATUS";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.velvevia.nia_daniati.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Preferences.
  static final String PREF_NAME = "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594977445_2dfb13c705.PlaylistManager";
  static final String PREF_STATUS = "STATUS";
  
  // Fields.
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  
  /**
   * Builds an intent to start this service in order to load a playlist.
   *
   * @param context
   *     the context the intent is created for
   * @param playlistFilename 
   *     the name of the file to load
   * @return
   *     the load intent, without any age limit for the playlist
   */
  static Intent buildLoadIntent(
      final Context context,
      final String   playlistFilename) {
    // The load intent always carries a max age of 0, which loadPlaylist treats as no limit; only
    // intents without this extra fall back to the one-day default in onHandleIntent.
    final Intent i = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audioplayer_1594977445_2dfb13c705_PlaylistManager.class);
    i.putExtra(
        EXTRA_FILENAME,
        playlistFilename);
    i.putExtra(
        EXTRA_MAX_AGE_MILLISECS,
        0L);
    return i;
  }

  
  /**
   * Builds a {@link Playlist} object as read from the specified playlist file.
   * 
   * @param playlistFilename 
   *     the name of the playlist file to read from
   * @param maxPlaylistAgeMillisecs 
   *     the maximum age of the playlist; older playlists are discarded 
   *     (0 or less: no limitation).
   * @return
   *     the loaded playlist or <code>null</code> if it couldn't
   *     be loaded.
   */
  private Playlist loadPlaylist(
      final String playlistFilename,
      final long maxPlaylistAgeMillisecs) {
    Playlist result = null;
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      try {
        final long now = System.currentTimeMillis();
        loadTask.load(this, playlistFilename);
        // A cancelled load leaves the result null and does not change the status, so the caller
        // reports it from the status set before the load; a failed load sets ERROR_LOADING.
        if (!loadTask.isCancelled()) {
          if (!loadTask.hasFailed()) {
            // The age is measured from the time taken before loading, so a slow load does not
            // itself make the playlist stale.
            final long age = (now - loadTask.timestamp);
            // With a positive limit, a timestamp in the future (negative age) also counts as
            // stale, so a wrong clock cannot keep an old playlist fresh. Example: a limit of
            // 86400000 with an age of 90000000 gives STALE.
            if ((maxPlaylistAgeMillisecs > 0)
             && ((age < 0) 
              || (age > maxPlaylistAgeMillisecs))) {
              setStatus(PlaylistStatus.STALE);
            }
            else {
              result = loadTask.createPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(result);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      }
      catch (final FileNotFoundException fnfx) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException iox) {
        iox.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  
  /**
   * Reads the current status of the playlist manager.
   * 
   * @param wrapper
   *     the context to use.
   * @return
   *     the retrieved status or {@link PlaylistStatus#UNKNOWN} if 
   *     it couldn't be read from the preferences.
   */
  static PlaylistStatus readStatus(
      final ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = wrapper.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE);
    // Without a stored value the result stays UNKNOWN; an unknown stored name would make valueOf
    // throw.
    if ((prefs != null)
     && prefs.contains(PREF_STATUS)) {
      result = PlaylistStatus.valueOf(
          prefs.getString(
              PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }


  /**
   * @return the packagePrefix
   */
  public static String getPackagePrefix() {
    return "com.velvevia.nia_daniati.lengkap_offline.Audioplayer_1594977445_2dfb13c705.PlaylistManager.";
  }


  /**
   * @param playlist the current playlist to set
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audioplayer_1594977445_2dfb13c705_PlaylistManager.currentPlaylist = playlist;
  }


  /**
   * Saves the specified {@link Playlist}.
   * 
   * @param playlist
   *     the playlist to save.
   * @param filename
   *     the target filename.
   * 
   */
  private void savePlaylist(
      final Playlist playlist,
      final String   filename) {
    Exception err = null;
    // A null playlist or an empty or null filename skips saving and goes straight to ERROR_SAVING.
    if ((playlist != null)
     && (filename != null)
     && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses loadTask, so onDestroy and ACTION_CANCEL also see a save in progress.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask != null) {
        try {
          loadTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException iox) {
          iox.printStackTrace();
          err = iox;
        }
      }
    }
    else {
      err = new Exception();
    }
    if (err != null) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(
          filename, 
          null);
    }
  }


  /**
   * Sets the current status.
   * 
   * @param status the status to set
   */
  private void setStatus(final PlaylistStatus status) {
    // Every status change is written to preferences, so the static helpers can read it from other
    // components without a running service.
    this.status = status;
    persistStatus(
        PREF_STATUS, 
        status);
  }


  /**
   * Broadcasts that the specified playlist has been saved.
   * 
   * @param filename
   *     the name of the saved file
   */
  private void broadcastPlaylistSaved(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        EXTRA_FILENAME, 
        filename);
    broadcastManager.sendBroadcast(broadcast);
  }


  /**
   * Persists the specified status value.
   * 
   * @param name
   *     the preference key
   * @param status
   *     the status to store
   */
  private void persistStatus(
      final String         name, 
      final PlaylistStatus status) {
    final SharedPreferences prefs = getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(
            name, 
            status.name());
        // commit writes synchronously, so a status read right after setStatus sees the new value.
        editor.commit();
      }
    }
  }


  /**
   * Broadcasts an error message.
   * 
   * @param playlistFilename
   *     the playlist file name, or <code>null</code>
   * @param playlistId
   *     the playlist id, or <code>null</code>
   */
  private void broadcastError(
      final String playlistFilename, 
      final String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is the one set just before the error broadcast, which tells receivers which
    // step failed.
    broadcast.putExtra(
        EXTRA_STATUS, 
        status.name());
    if (playlistFilename != null) {
      broadcast.putExtra(
          EXTRA_FILENAME, 
          playlistFilename);
    }
    if (playlistId != null) {
      broadcast.putExtra(
          EXTRA_PLAYLIST_ID, 
          playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }


  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist() {
    return Audioplayer_1594977445_2dfb13c705_PlaylistManager.currentPlaylist;
  }


  /**
   * @param wrapper
   *     the context to read the status with
   * @return
   *     whether a playlist is being expanded
   */
  static boolean isExpanding(final ContextWrapper wrapper) {
    return (Audioplayer_1594977445_2dfb13c705_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }

  
  /**
   * @param wrapper
   *     the context to read the status with
   * @return
   *     whether a playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status =
        Audioplayer_1594977445_2dfb13c705_PlaylistManager.readStatus(wrapper);
    return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
  }

  
  /**
   * @param wrapper
   *     the context to read the status with
   * @return
   *     whether a playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
    final PlaylistStatus status =
        Audioplayer_1594977445_2dfb13c705_PlaylistManager.readStatus(wrapper);
    return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
  }

  
  /**
   * Creates the service with the name of its worker thread.
   */
  public Audioplayer_1594977445_2dfb13c705_PlaylistManager() {
    super("Audioplayer_1594977445_2dfb13c705_PlaylistManager");
  }

  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  
  @Override
  public void onDestroy() {
    // A save in progress is left running when the service is destroyed, so a partly written
    // playlist file is avoided.
    if (status != PlaylistStatus.SAVING) {
      if (loadTask != null) {
        if (loadTask.isLoading()
         || loadTask.isSaving()) {
          loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if (expandTask != null) {
      if (expandTask.isExpanding()
       || expandTask.isBuilding()) {
        expandTask.cancel();
      }
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before validating the filename so isLoadingOrExpanding reports true at
        // once.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFilename = 
            intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age: one day.
        final long maxPlaylistAgeMillis = 
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 
                86400000L);
        if ((playlistFilename == null)
         || "".equals(playlistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(
              playlistFilename, 
              null);
        }
        else {
          final Playlist playlist =
              loadPlaylist(
                  playlistFilename, 
                  maxPlaylistAgeMillis);
          // Cancellation wins over any loaded result: even a successful load is reported as
          // CANCELLED_LOADING.
          if (cancelled
           || ((loadTask != null)
            && loadTask.isCancelled())
           || ((expandTask != null)
            && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(
                playlistFilename, 
                null);
          }
          else {
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the shared current playlist before the broadcast is
              // sent, so receivers can read it through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcast.putExtra(
                  EXTRA_FILENAME, 
                  playlistFilename);
              broadcast.putExtra(
                  EXTRA_PLAYLIST_ID, 
                  playlist.playlistId);
              broadcastManager.sendBroadcast(broadcast);
            }
            else {
              // The status extra tells receivers why nothing was loaded, for example STALE or
              // NOT_FOUND.
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(
                  EXTRA_STATUS, 
                  status.name());
              broadcast.putExtra(
                  EXTRA_FILENAME, 
                  playlistFilename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist p = currentPlaylist;
        if (p != null) {
          Playlist result = null;
          final String playlistId = p.playlistId;
          final int filesResId =
              intent.getIntExtra(
                  EXTRA_FILES_RES_ID, 
                  0); 
          final int titlesResId =
              intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 
                  0); 
          final int descrResId =
              intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 
                  0);
          final int trkTypesResId =
              intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 
                  0);
          final String playlistFileName =
              intent.getStringExtra(EXTRA_FILENAME);
          // A save follows only when asked and the filename is not empty; a null filename passes
          // this test and is then rejected by savePlaylist.
          final boolean saveAfterExpanding =
              (!"".equals(playlistFileName)
                  && intent.getBooleanExtra(
                      EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null, 
                p.playlistId);
          }
          else {
            final Resources res = getResources();
            if (res != null) {
              expandTask = new Playlist.PlaylistBuilder(p.playlistId, p.playlistTitle);
              if (expandTask != null) {
                // Get resources and build playlist.
                final String []files = res.getStringArray(filesResId);
                final String []titles = res.getStringArray(titlesResId);
                final String []descriptions = res.getStringArray(descrResId);
                final String []types = res.getStringArray(trkTypesResId);
                // Metadata of the current playlist is copied so the expanded playlist keeps the
                // same id, title, default image, description, thumbnail and track type.
                expandTask.defaultImageUrl = p.defaultImageUrl;
                expandTask.defaultDescription = p.defaultDescription;
                expandTask.defaultThumbnailUrl = p.defaultThumbnailUrl;
                expandTask.defaultTrackType = p.defaultTrackType;
                result = 
                    expandTask.addTracks(
                          files, 
                          titles, 
                          descriptions, 
                          types)
                        .build();
              }
            } 
          }
          if ((expandTask != null)
           && expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null, 
                playlistId);
          }
          else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist, which then replaces currentPlaylist.
            AudioService.onPlaylistExpanded(result);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = result;
            broadcast.putExtra(
                EXTRA_PLAYLIST_ID, 
                result.playlistId);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
              savePlaylist(
                  result, 
                  playlistFileName);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(
                null, 
                playlistId);
          }
        }
        else {
          // Expanding with no current playlist is an error, because there is no id or metadata to
          // build from.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(
              null, 
              null);
        }
      } else if (
          ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist p = currentPlaylist;
        final String playlistFilename = 
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, playlistFilename);
      } else if (
          ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }


  @Override
  public int onStartCommand(
      final Intent intent, 
      final int flags, 
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here, on the calling thread, because onHandleIntent runs queued intents
      // one at a time and would only see it after the running task ends.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loadTask != null) {
          loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        // The cancel intent is still passed to super, so it is queued as well and reaches
        // onHandleIntent, which ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(
        intent, 
        flags, 
        startId);
  }
}
