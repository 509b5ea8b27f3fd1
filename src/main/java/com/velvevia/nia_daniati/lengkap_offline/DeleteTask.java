package com.velvevia.nia_daniati.lengkap_offline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread.
 */
final class DeleteTask {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Start the delete.
     *
     * @param path the path of the file to delete.
     */
    void execute(final String path) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(success);
                    }
                });
            }
        }).start();
    }
}
