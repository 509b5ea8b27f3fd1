package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.example.nia_daniati.lengkap_offline.";
    static final String FROM_URI = P + "extra.FROM_URI";
    static final String TO_PATH = P + "extra.TO_PATH";
    static final int SIZE = 3 << 20;
    private final Application app = RuntimeEnvironment.getApplication();
    /** A path with "slow" sends 2 MiB, then the rest once the gate opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("404")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, SIZE);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[2 << 20]);
                out.flush();
                try {
                    if (path.contains("slow")) gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                out.write(new byte[SIZE - (2 << 20)]);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
        File[] files = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    Intent await(Broadcasts b, String action) {
        Broadcasts.until(() -> {
            Broadcasts.runStartedServices();
            return b.received.stream().anyMatch(i -> action.equals(i.getAction()));
        });
        return b.await(action);
    }

    AudioCacheService start() {
        return Broadcasts.start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
    }

    @Test
    public void downloadFetchesTrackIntoCacheOnce() {
        Broadcasts b = new Broadcasts(P + "AudioCache.broadcast.STATUS_CHANGE", P + "FileDownloader.broadcast.PROGRESS",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String uri = url("slow/track.mp3");
        AudioCacheService service = Broadcasts.start(AudioCacheService.class,
                new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri));
        await(b, P + "FileDownloader.broadcast.PROGRESS");
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(2 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        gate.countDown();
        await(b, P + "AudioCache.broadcast.DOWNLOADED");
        List<String> statuses = new ArrayList<>();
        for (Intent i : b.received) {
            if (i.getAction().endsWith("STATUS_CHANGE")) statuses.add(i.getStringExtra(P + "extra.STATUS"));
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(service.isFileCached(uri));
        assertEquals(SIZE, new File(service.getFilePath(uri)).length());
        assertTrue(service.download(uri));
        await(b, P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertFalse(service.download(""));
        // neither the cached file nor the refused request keeps the service in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTransferAndLeavesNoFile() {
        Broadcasts b = new Broadcasts(P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED");
        String uri = url("slow/cancel.mp3");
        AudioCacheService service = start();
        service.download(uri);
        await(b, P + "FileDownloader.broadcast.PROGRESS");
        service.cancelDownload(uri);
        Broadcasts.runStartedServices();
        gate.countDown();
        File file = new File(service.getFilePath(uri));
        Broadcasts.until(() -> b.received.size() == 3 && !file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
    }

    @Test
    public void deleteRemovesLocalFile() throws Exception {
        Broadcasts b = new Broadcasts(P + "AudioCache.broadcast.DELETED");
        String uri = url("gone.mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(uri, "gone.mp3");
        map.setPresent(uri, true);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.registerCache("del", map);
        AudioCacheService service = start();
        service.setCurrentFile("del");
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 2);
        // the delete finishes after another file became current; the map that asked is updated
        service.setCurrentFile("next");
        assertEquals(file.getPath(), b.await(P + "AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertEquals(CacheItem.Status.READY, map.getStatus(uri));
    }

    @Test
    public void savedCacheIsKnownToNewInstance() throws Exception {
        Broadcasts b = new Broadcasts(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", P + "AudioCache.broadcast.SAVED",
                P + "AudioCache.broadcast.LOADED");
        String uri = url("kept.mp3");
        String early = url("early.mp3");
        AudioCacheService first = start();
        // recorded before any file is chosen, and kept by the first choice
        first.setItemFlag(early, true);
        first.setCurrentFile("keep");
        await(b, P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        first.setItemFlag(uri, true);
        first.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        await(b, P + "AudioCache.broadcast.SAVED");
        // saving another registered file writes that file's own map
        String spare = url("spare.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPresent(spare, true);
        AudioCacheService.registerCache("spare", other);
        Broadcasts saved = new Broadcasts(P + "AudioCache.broadcast.SAVED");
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "spare"), 0, 3);
        await(saved, P + "AudioCache.broadcast.SAVED");
        AudioCacheMap spareFile = AudioCacheLoader.load(app, "spare");
        assertTrue(spareFile.isCached(spare));
        assertFalse(spareFile.isCached(uri));
        AudioCacheService.registerCache("keep", null);
        AudioCacheService second = start();
        second.setCurrentFile("keep");
        await(b, P + "AudioCache.broadcast.LOADED");
        assertTrue(second.isFileCached(uri));
        assertTrue(second.isFileCached(early));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
    }

    @Test
    public void requestLoadMergesOtherCacheOnce() throws Exception {
        String uri = url("other.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPresent(uri, true);
        try (OutputStream out = app.openFileOutput("other", 0)) {
            other.write(out);
        }
        Broadcasts b = new Broadcasts(P + "AudioCache.broadcast.LOADED");
        AudioCacheService service = start();
        service.requestLoad("other");
        await(b, P + "AudioCache.broadcast.LOADED");
        assertTrue(service.isFileCached(uri));
        Broadcasts.until(() -> !app.getFileStreamPath("other").exists());
        assertNull(AudioCacheService.findCache("other"));
        service.requestLoad("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForPreviousCacheIsRecordedInItsFile() throws Exception {
        Broadcasts b = new Broadcasts(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.DOWNLOADED");
        String uri = url("slow/old.mp3");
        AudioCacheService service = start();
        service.setCurrentFile("old");
        service.download(uri);
        service.setCurrentFile("new");
        await(b, P + "AudioCache.broadcast.SAVED");
        gate.countDown();
        await(b, P + "AudioCache.broadcast.DOWNLOADED");
        AudioCacheMap saved = AudioCacheLoader.load(app, "old");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals("old.mp3", saved.getFileName(uri));
    }

    Intent download(String result, Intent request) {
        Broadcasts b = new Broadcasts(P + "FileDownloader.broadcast." + result);
        Broadcasts.start(FileDownloader.class, request);
        return b.await(P + "FileDownloader.broadcast." + result);
    }

    @Test
    public void fileDownloaderWritesFileOrIntoDirectory() throws Exception {
        File dir = app.getFilesDir();
        File file = new File(dir, "one.mp3");
        Intent done = download("DOWNLOADED", new Intent().putExtra(FROM_URI, url("a.mp3")).putExtra(TO_PATH, file.getPath()));
        assertEquals(file.getAbsolutePath(), done.getStringExtra(TO_PATH));
        assertEquals(SIZE, file.length());
        done = download("DOWNLOADED", new Intent().putExtra(FROM_URI, url("a.mp3")).putExtra(TO_PATH, dir.getPath()));
        assertEquals(SIZE, new File(done.getStringExtra(TO_PATH)).length());
        assertEquals(new File(dir, "a.mp3").getAbsolutePath(), done.getStringExtra(TO_PATH));
        File old = new File(dir, "old.mp3");
        try (OutputStream out = new java.io.FileOutputStream(old)) {
            out.write(1);
        }
        download("DOWNLOADED", new Intent().putExtra(FROM_URI, url("b.mp3")).putExtra(TO_PATH, old.getPath())
                .putExtra(P + "extra.OVERWRITE", false));
        assertEquals(1, old.length());
    }

    @Test
    public void fileDownloaderReportsErrors() {
        String to = new File(app.getFilesDir(), "x").getPath();
        Intent error = download("ERROR", new Intent().putExtra(FROM_URI, url("404")).putExtra(TO_PATH, to));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        error = download("ERROR", new Intent().putExtra(FROM_URI, url("page.html")).putExtra(TO_PATH, to)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(to).exists());
        error = download("ERROR", new Intent().putExtra(FROM_URI, url("a.mp3")));
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // a cancel-all with no extras is answered, then ends in the queue as an error
        Broadcasts b = new Broadcasts(P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
        Broadcasts.start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL"));
        b.await(P + "FileDownloader.broadcast.CANCELLED");
        assertNull(b.await(P + "FileDownloader.broadcast.ERROR").getStringExtra(FROM_URI));
    }
}
