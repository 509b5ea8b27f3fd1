package com.velvevia.nia_daniati.lengkap_offline;

/**
 * A delete task callback for an old cache file.
 */
final class MergeDeleteCallback implements DeleteTask.DeleteCallback {
    /**
     * The fields are stored when the callback is built, but onComplete does not use them.
     */
    final AudioCacheService service;
    final String path;

    /**
     * Create a callback for the service and the deleted file.
     */
    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) {
        // Nothing to do once the old cache file is deleted
    }
}
