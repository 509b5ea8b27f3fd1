/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, target path and options from the
 * intent extras. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to DownloadHelper with a DownloadProgress listener. Cancellation arrives on the main
 * thread through onStartCommand or onDestroy, which set the volatile cancelled flag on the service
 * and on the current listener; the listener checks that flag at each progress callback. Each
 * broadcast carries the request intent's extras, so receivers can match it to their own request.
 */
package com.velvevia.nia_daniati.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile; together they identify the download that a cancel request
     * must match.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set from the main thread and read on the worker, both after the transfer returns and inside
     * DownloadProgress.onProgress.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest transfer, replaced by each downloadFile call; the cancel paths also
     * set its own flag.
     */
    DownloadProgress progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel requests are checked here as they arrive, because onHandleIntent runs
            // requests one at a time and would reach this one only after the current download.
            if (action != null && action.equals("com.example.nia_daniati.lengkap_offline.FileDownloader.action.CANCEL")) {
                final String cancelFromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.example.nia_daniati.lengkap_offline.extra.TIMESTAMP", 0);
                // A zero timestamp on either side matches anything; otherwise the cancel must be
                // no older than the running request. For example, with running 1000 and cancel 900
                // this gives false and the cancel is ignored.
                boolean sameTimestamp = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running, while an empty URI never matches.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.nia_daniati.lengkap_offline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.nia_daniati.lengkap_offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.nia_daniati.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.example.nia_daniati.lengkap_offline.extra.OVERWRITE", true);

        // A missing source or target is reported as an error broadcast, and nothing is downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel seen during or after the transfer wins over the downloaded broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Broadcast the completed download
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Determine the location of the target file
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI. The IllegalArgumentException
        // thrown here is not caught below, since only IOException is caught.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }

        // Make sure we need to download the file (either it doesn't
        // exist or the caller explicitly
        // indicated we should always overwrite it)
        if (!overwrite && file.exists()) {
            // With overwrite off, an existing file is returned as is, and onHandleIntent
            // broadcasts it as downloaded with no downloading or progress broadcast.
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock whatever
                // the number of acquire calls.
                wifiLock.setReferenceCounted(false);
                // Ignore devices where the lock can't be acquired
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Download the file
            String toFilename = file.getAbsolutePath();
            broadcastDownloading(fromUri, toFilename, intent);
            // The listener gets its own copy of the request intent, whose extras ride along on
            // every progress broadcast.
            progressListener = new DownloadProgress(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The error broadcast carries the exception message, and the null return means
            // onHandleIntent sends no downloaded broadcast.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Released only when held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    final class DownloadProgress implements DownloadHelper.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        DownloadProgress(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // The service's own flag counts too, for a cancel that came before this listener.
            cancelled |= FileDownloader.this.cancelled;
            // Progress is broadcast only while not cancelled, and the returned flag reports the
            // cancellation back to DownloadHelper.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public int getBufferSize() {
            // Five percent of the total, but never below 2 MiB (2097152 bytes). For example, a 100
            // MiB total gives 5242880, a 10 MiB total gives 524288 so 2097152 is used, and an
            // unset total of zero also gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Used for progress broadcasts and buffer sizing; until this is called, both see zero.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Every broadcast method starts from the request's extras, then puts FROM_URI and its own
     * stage extras on top, so request extras with the same keys are replaced.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.nia_daniati.lengkap_offline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.example.nia_daniati.lengkap_offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
