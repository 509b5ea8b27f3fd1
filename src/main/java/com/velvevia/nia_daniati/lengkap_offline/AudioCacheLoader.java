package com.velvevia.nia_daniati.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file of a name into a new cache and registers it under that name.  Each
 * broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread; a cache read after it is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FILENAME");
        AudioCacheMap cache;
        try {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // get its own broadcast.
            cache = load(this, fileName);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        // Requests run one at a time on the worker thread. A stop during the read sets cancelled,
        // and the finished cache is dropped instead of registered.
        if (cancelled) {
            AudioCacheSaver.broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED", intent);
            return;
        }
        AudioCacheService.registerCache(fileName, cache);
        AudioCacheSaver.broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheLoader.broadcast.LOADED", intent);
    }

    /**
     * Read a cache from an app-private file.
     *
     * @param context  the context.
     * @param fileName the name of the file.
     * @return a new cache with the records of the file.
     * @throws IOException if there is no such file (FileNotFoundException) or it can't be read.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // There is no delete listener. Records past the maximum size that are dropped while
        // reading still have their local files deleted, but no one is told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        // If an earlier write was left unfinished, AtomicFile restores and reads the backup.
        InputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead();
        try {
            cache.read(in);
        } finally {
            // Closed on both paths, including when read throws on a short or malformed file.
            in.close();
        }
        return cache;
    }
}
