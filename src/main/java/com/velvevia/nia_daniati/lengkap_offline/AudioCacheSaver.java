package com.velvevia.nia_daniati.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under a file name to the app-private file of that name.  Started
 * with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private final int notificationId;
    /**
     * Set by onDestroy on the main thread; a write that ends after it is discarded.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 1);
    }

    /**
     * Each subclass passes its own id, so its foreground notification stays apart from the others.
     */
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after each
        // start. That is why this runs on every start, before the request is queued.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
        // Only a registered cache can be saved; without one the request ends as ERROR.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        if (cache == null) {
            broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.ERROR", intent);
            return;
        }
        try {
            if (save(fileName, cache)) {
                broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.SAVED", intent);
            } else {
                broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED", intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }

    /**
     * Write a cache to an app-private file.  The file is replaced only when the whole write
     * ends before the service is stopped.
     *
     * @param fileName the name of the file.
     * @param cache    the cache to write.
     * @return true if written, false if the service was stopped first.
     * @throws IOException if the write fails.
     */
    final boolean save(String fileName, AudioCacheMap cache) throws IOException {
        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        // AtomicFile keeps the old contents until finishWrite; failWrite drops the new data and
        // keeps the old file.
        FileOutputStream out = file.startWrite();
        try {
            // write holds the cache's lock, so the service's changes wait until the write ends.
            cache.write(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        // Checked after the whole write, so a stop during it discards all of the new data, not
        // part of it.
        if (cancelled) {
            file.failWrite(out);
            return false;
        }
        file.finishWrite(out);
        return true;
    }

    /**
     * Send a local broadcast carrying the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT is added so that receivers whose filter lists it still match. putExtras
        // copies the request's extras, such as the file name, so a receiver can tell which request
        // ended.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
