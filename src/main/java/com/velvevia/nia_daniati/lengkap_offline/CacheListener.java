package com.velvevia.nia_daniati.lengkap_offline;

/**
 * Implemented by the audio cache service; holds the listener for status changes of cache items.
 */
public interface CacheListener {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
