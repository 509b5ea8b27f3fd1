package com.velvevia.nia_daniati.lengkap_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service for managing the audio caches.
 */

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Filename to cache map shared by all service instances so a saver can look up the map it must
     * write; created lazily and concurrent because savers read it while the service writes it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private static final int maxSize = 1024;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime and lastSaveTime together define "changed": the cache is dirty only while the
     * last status change is newer than the last confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Empty string, not null, means no current cache file; setCurrentFile treats empty as "merge
     * the active data into the first file chosen".
     */
    private String currentFileName = "";
    private String queuedFileName = "";
    /**
     * Null whenever nothing is pending; every removal path resets it to null once it becomes
     * empty, so callers test for null before use.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheListener.CacheStatusListener externalListener;
    private String savingFileName;
    private String loadingFileName;
    /**
     * Counts the startDownload calls that put the service in the foreground; each finished,
     * cancelled or failed pending download decrements it, and the service leaves the foreground
     * only when it reaches zero.
     */
    private int foregroundCount;
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String fileName, boolean success) {
            if (success) broadcastDeleted(key, fileName);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * A default map exists before any file is chosen, so downloads started before setCurrentFile
     * still have somewhere to record status.
     */
    private AudioCacheMap cache = new AudioCacheMap(maxSize, deleteListener);
    private CacheListener.CacheStatusListener statusListener = new CacheListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change marks the cache dirty, which is what later lets saveIfChanged
            // write it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.STATUS", status.name());
            intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Get the size limit passed to new cache maps.
     *
     * @return the maximum size of the cache.
     */
    static int getMaxSize() {
        return maxSize;
    }

    /**
     * Put the service in the foreground.
     *
     * @param notification the notification to display while the download is active.
     */
    private void startForegroundNotification(Notification notification) {
        // The count is raised before startForeground so that matching decrements in the receivers
        // balance each call; only a download that is started calls it.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Map a filename to an audio cache map for use during file saves.
     *
     * @param fileName the filename of the saved file.
     * @param cache    the corresponding audio cache map, or null to remove the mapping.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored, so no mapping is ever stored under an empty key.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    // Passing a null cache unregisters the filename rather than storing null,
                    // since ConcurrentHashMap rejects null values.
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Find an audio cache map corresponding to a filename.
     *
     * @param fileName the filename of the saved file.
     * @return the corresponding audio cache map, or null.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Mark a file as missing in the shared preferences.
     *
     * @param context  the context.
     * @param fileName the filename of the file.
     */
    private static void markNotFound(Context context, String fileName) {
        // The flag is stored under "notfound_" plus the filename; requestLoad reads the same key
        // to skip files that are known to be absent.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Save the cache into the specified file.
     *
     * @param fileName the filename of the file.
     * @param cache    the cache to save.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A second save of the file already being saved is dropped; savingFileName is cleared only
        // by the saver's SAVED, CANCELLED or ERROR broadcast.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering before the saver starts matters because the saver finds the cache to
            // write through findCache.
            registerCache(fileName, cache);
            intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switch to a different cache based on the file name.  If no cache is registered for the
     * file, a new one is created and registered and a load of the saved file is started.
     * Otherwise the registered cache is activated.
     *
     * @param fileName the filename of the page.
     * @param load     true to merge the previously active cache into the new or registered cache.
     */
    private void switchCache(String fileName, boolean load) {
        // The map is looked up in the registry first so that a cache already loaded or merged for
        // this file is reused instead of being replaced.
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            // Didn't find an existing cache map
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(maxSize, deleteListener);
            // Merge the previous cache into it if requested
            if (load && previous != null) cache.merge(previous);
            cache.statusListener = statusListener;
            // Register the cache so that the save function will find it
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            // Reuse the registered cache map
            newCache.deleteListener = deleteListener;
            // The listeners are reattached because a map that was registered or loaded elsewhere
            // may hold stale listeners or none.
            newCache.statusListener = statusListener;
            // Merge the previous cache into it if requested
            if (load && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            // Activate the new map
            cache = newCache;
        }
        // currentFileName is updated after the switch, so the loader's LOADED handler sees the new
        // name when it compares the loaded file against it.
        currentFileName = fileName;
    }

    /**
     * Save the current cache if it has changed.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Broadcast that an item is already in the cache.
     *
     * @param fromUri the URI of the original file.
     * @param toPath  the absolute path name of the local destination file.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if the cache has changed.
     *
     * @return true if the cache has changed, otherwise false.
     */
    private boolean isChanged() {
        // Example: a status change at 1000 ms and a save confirmed at 900 ms gives true; once
        // SAVED arrives at 1100 ms it is false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Get a notification builder.  The builder may not be used on Android O or higher unless the
     * channel exists.
     *
     * @return the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Initialize the notification builder
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate; on Android O or later a
            // notification built before that channel exists is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static String basename(String fileName) {
        // Get the base name
        if (fileName != null) {
            // A forward slash is tried first and a backslash only if none is found, so "a/b\c"
            // gives "b\c" and "a\b" gives "b"; null gives "".
            int n = fileName.lastIndexOf('/');
            if (n < 0) n = fileName.lastIndexOf('\\');
            if (n >= 0) fileName = fileName.substring(n + 1);
        }
        else fileName = "";
        return fileName;
    }

    /**
     * Each handler only acts on broadcasts for the file this service is saving, so results from
     * other savers cannot clear savingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A successful save records lastSaveTime, which makes isChanged false until the next
            // status change.
            if ("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load queued while the save was running is started only now, so it cannot
                    // overwrite the registered cache while the saver is still writing it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both full loads of the current file and MERGE_AND_DELETE loads started by
     * requestLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE loads fold another saved cache into the active one, then
                    // delete that file and mark it as not found so it is never merged twice.
                    if (intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.MERGE_AND_DELETE", false)) {
                        // Load and discard the requested file unless it's the current file
                        boolean modified = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Merge the new cache if not the current cache
                            AudioCacheMap newCache = findCache(fileName);
                            if (newCache != null) {
                                // Merge the active cache into the loaded one
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                // The active map is merged into the loaded one and the loaded map
                                // then becomes active, so entries from both files end up in one
                                // object kept under currentFileName.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                // Merge into the same active cache object
                                cache = newCache;
                                // The merged map is registered under the current name before the
                                // other file's entry is removed, so a later save of the current
                                // file writes the combined data.
                                registerCache(currentFileName, cache);
                                // Delete the cache file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteTask(new MergeDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                modified = true;
                            }
                        }
                        // Broadcast if the cache was modified
                        if (modified) {
                            // Merged data has not been saved yet, so the cache is marked dirty for
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Load the new cache since it's the current file
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                // FILE_NOT_FOUND from a MERGE_AND_DELETE load is recorded even when the filename
                // is null; markNotFound ignores null and empty names.
                if (intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.MERGE_AND_DELETE", false)) {
                    // Mark any files not found so they don't get loaded
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
                // Errors from MERGE_AND_DELETE loads are dropped on purpose, so only the load for
                // the current file reports to listeners.
                if (!intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Process broadcasts from the downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
            // The filename comes from the extra that startDownload stamps with currentFileName
            // when the download begins.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is an independent if, not an else-if, but the DOWNLOADING and DOWNLOADED
            // actions cannot both match, so only one branch runs.
            if ("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // Mark the file as present and downloaded
                        String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH");
                        cache.setPresent(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Play the file if requested
                        if (intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This is computed before the URI is removed from pendingUrls, because
                        // removing it first would make isPending false.
                        boolean existingCache = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted as foreground work decrement the
                        // count, which keeps it in step with startForegroundNotification.
                        if (existingCache) {
                            // Discontinue the foreground service
                            foregroundCount--;
                            // The count is clamped at zero so that a stray extra completion cannot
                            // leave it negative and block the next stopForeground.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // The cache is saved before leaving the foreground, so the write
                                // starts while the service still has foreground status.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update another cache map if the fileName is not the current cache
                    if (!isCurrent) {
                        // Update another cache map
                        final String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.example.nia_daniati.lengkap_offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.nia_daniati.lengkap_offline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.nia_daniati.lengkap_offline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the progress bar notification
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    long bytesProgressCurrent = intent.getLongExtra("com.example.nia_daniati.lengkap_offline.extra.PROGRESS_BYTES", 0);
                    long bytesProgressTarget = intent.getLongExtra("com.example.nia_daniati.lengkap_offline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH");
                    String name = toPath != null ? basename(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) bytesProgressTarget, (int) bytesProgressCurrent, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    // Mark the item as cancelled
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Discontinue the foreground service
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Save the completed transfer if pending downloads are complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcast an error and update the cache
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    // Mark the item as failed
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // Display the error
                    String msg = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(msg);
                    } else broadcastError();
                    // Discontinue the foreground service
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Save the completed transfer if pending downloads are complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads that belonged to a non-current cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.PATH");
                    if (intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A pending URI also releases one foreground reference; a URI that is not
                    // pending is only reported as downloaded.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Discontinue the foreground service
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Save the completed transfer if pending downloads are complete
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    // Discontinue the foreground service
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Save the completed transfer if pending downloads are complete
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    // Discontinue the foreground service
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Save the completed transfer if pending downloads are complete
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set the size of a download item.
     *
     * @param fromUri the original URI of the file.
     * @param size    the size in bytes.
     */
    public final void setItemSize(String fromUri, int size) {
        // Item setters do nothing once onDestroy has set cache to null.
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    /**
     * Update the size and status of a download item.
     *
     * @param fromUri the original URI of the file.
     * @param size    the size the download item.
     * @param status  the status to set.
     */
    public final void updateItem(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Change the status of an item in the download collection.
     *
     * @param fromUri the original URI of the file.
     * @param status  the status to set.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Broadcast that a file has been downloaded and saved.
     *
     * @param fromUri the URI of the original file.
     * @param toPath  the absolute path name of the local destination file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the exist flag for a download item.
     *
     * @param fromUri the original URI of the file.
     * @param flag    the flag value to set.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setPresent(fromUri, flag);
        }
    }

    /**
     * Start the process of downloading a file and saving the result locally.  An already cached
     * file is reused unless the overwrite parameter is true.
     * @param fromUri the URI of the file to download.
     * @param overwrite true to download even if the file is cached.
     * @param autoplay true to autoplay the file.
     * @param autoplayIntent the intent to activate when autoplay set.
     * @return true if the request could be made, otherwise false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A repeat request for a URI already in progress returns true without adding a second
        // foreground reference.
        if (isPending(fromUri)) return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Check if the file exists first
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            // Make sure the network is available
            if (NetworkChecker.isAvailable()) {
                // Indicate that the file is queued for download
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Create the directory structure
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // Generate a filename
                String filename = cache.createFileName(fromUri);
                // The generated name is stored before getFilePath is read for TO_PATH, so the
                // downloader writes to the path the cache records.
                cache.setFileName(fromUri, filename);
                // Create the intent to download the file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY", autoplay);
                // The filename stamped here is what the downloader receiver later compares with
                // currentFileName to route the result.
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                // Add autoplay callback when autoplay requested
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was; that argument only skips the cached-file shortcut above.
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // An HTML response is rejected so that an error page is not saved as an audio
                // file.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.nia_daniati.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Keep the service in the foreground while downloading
                startForegroundNotification(notification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Get the directory path where data is stored.
     *
     * @return the directory path, or "" if not known.
     */
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Start the process of downloading a file.  The file will not be re-downloaded if it
     * already exists.
     *
     * @param fromUri the URI of the download file.
     * @return true if already downloaded or download started, false otherwise.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancel the download of file.
     *
     * @param fromUri the original URI of the file.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            // Cancel queued items
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.nia_daniati.lengkap_offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Remove a file from the local audio cache.  The request will be ignored unless the network
     * is available.  If successful, the item will be marked as not present and the
     * status of the item will change to {@link CacheItem.Status#READY}.
     *
     * @param fromUri the original URI of the file.
     * @return false if the network is not available, the file is not cached or the file name is
     *         null or zero length.
     */
    public final boolean deleteFile(final String fromUri) {
        // The delete is refused when the network is unavailable, matching the documented contract,
        // even though removing a local file does not need the network.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            // Check if the file exists first
            if (cache.isCached(fromUri)) {
                // Get the name of the local file
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final AudioCacheMap map = cache;
                        new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // The map that was asked to delete is updated, even if
                                    // another map is current by now.
                                    map.setPresent(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setPresent(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                // True is returned whenever the item is cached, even if the path is empty and
                // nothing was done.
                return true;
            }
        }
        return false;
    }

    /**
     * Get an item from the local cache.
     *
     * @param fromUri the URI of the remote file.
     * @return the item retrieved or an empty item if there is no cache.
     */
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Check if the cache contains the specified internet file.
     *
     * @param fromUri the URI of the remote file.
     * @return true if the internet file location is in the cache, otherwise false.
     */
    public final boolean containsItem(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    /**
     * Check if the specified file is cached locally.
     *
     * @param fromUri the URI of the remote file.
     * @return true if the file is cached, otherwise false.
     */
    public final boolean isFileCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    /**
     * Get the local cache file path of a remote file.
     *
     * @param fromUri the URI of the remote file.
     * @return the path name of the local cache file.
     */
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    /**
     * Get the local cache file name of a remote file.
     *
     * @param fromUri the URI of the remote file.
     * @return the name of the local cache file.
     */
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * Broadcast that a file has been loaded.
     *
     * @param fileName the filename of the loaded cache.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file has been cancelled.
     *
     * @param fileName the filename of the cancelled cache.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred.  The message is sent in the file extra.
     *
     * @param msg the error message.
     */
    void broadcastErrorMessage(String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILE", msg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred for a file.
     *
     * @param fromUri the URI of the original file.
     * @param msg     the error message.
     */
    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the cache item has been deleted.
     *
     * @param fromUri the URI of the original file.
     * @param toPath  the absolute path name of the deleted local file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file is downloading.
     *
     * @param fromUri the URI of the original file.
     * @param toPath  the absolute path name of the local destination file.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Choosing a new file saves the old cache under its own name before switching; the very first
     * choice adopts the data recorded so far.
     */
    public final void setCurrentFile(String fileName) {
        // Make sure the file length is not zero
        if (fileName.length() > 0) {
            // Check for an active cache
            if (cache != null) {
                // Check for same cache
                if (fileName.equals(currentFileName)) return;
                // Check for no existing cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Switch to a new cache and merge the active data into it
                    switchCache(fileName, true);
                    return;
                }
                // Register and save the current cache first
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Switch to a different cache
            switchCache(fileName, false);
        }
    }

    private void saveCache(String fileName) {
        // Another file is saved from its own registered map, never from the active one.
        startSaver(fileName, fileName != null && !fileName.equals(currentFileName) ? findCache(fileName) : cache);
    }

    /**
     * Start a loader to load a saved cache.  The request is ignored if the same file is
     * already loading.
     *
     * @param fileName the filename of the file.
     */
    final void startLoader(String fileName) {
        // loadingFileName blocks a second loader for the same file until LOADED, CANCELLED or an
        // error clears it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting the load directly satisfies a queued request for the same file, so it is
            // dropped from the queue.
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Merges another saved cache into the active one through a MERGE_AND_DELETE load; fileName
     * must not be null.
     */
    public final void requestLoad(String fileName) {
        // Make sure the file length is not zero
        if (fileName.length() > 0) {
            // Check if the file is marked as not found so we don't keep trying to retrieve it
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Files flagged as not found are never requested again, which stops repeated
                    // failed loads.
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // Check for same cache
            if (!notFound && !fileName.equals(currentFileName)) {
                // Merge the new cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME", fileName);
                intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Check if a URI is pending download.
     *
     * @param uri the URI to check, or null.
     * @return true if the file is pending, false otherwise.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * Mark a URI as pending download.
     *
     * @param uri the URI of the file.
     */
    private void addPending(String uri) {
        // An ArraySet keeps the usually small set of pending URIs compact; it is recreated
        // whenever the last entry has been removed.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A real map replaces EMPTY, which is never written to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(maxSize, deleteListener);
        }
        cache.statusListener = statusListener;
        // Use a receiver to get broadcasts from the FileDownloader service
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing these names when the receivers are registered means a save or load left
                // over from an earlier instance cannot block new requests.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null; START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
            // Use the current cache when no filename is given
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless there is a change newer than the
            // last save.
            if (!intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                // Save the requested or current cache
                saveCache(fileName);
            }
        } else if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
            // Use the current cache when no filename is given
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.nia_daniati.lengkap_offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.nia_daniati.lengkap_offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED broadcast from that save
        // is not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached because a registered map can outlive the service through
            // the static registry.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
