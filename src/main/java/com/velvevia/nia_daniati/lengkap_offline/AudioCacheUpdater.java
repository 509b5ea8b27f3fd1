package com.velvevia.nia_daniati.lengkap_offline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: takes the cache registered
 * under the file name or loads it from its file, marks the key downloaded and saves the file.
 * Each broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        // Notification id 2 keeps this service's foreground notification apart from the saver's.
        super("AudioCacheUpdater", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no broadcast.
        if (!"com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.KEY");
        String path = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.PATH");
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                // A cache loaded here is saved but never registered. A missing file ends as ERROR
                // through the IOException catch.
                cache = AudioCacheLoader.load(this, fileName);
            }
            // Only the last path segment is stored: /a/audio_cache/track.mp3 keeps track.mp3,
            // which getFilePath joins with getDirectory.
            cache.setFileName(key, new File(path).getName());
            cache.setPresent(key, true);
            // The status is set last, so a status listener sees the file name and presence already
            // set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (save(fileName, cache)) {
                broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.SAVED", intent);
            } else {
                broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED", intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, "com.example.nia_daniati.lengkap_offline.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
