package com.velvevia.nia_daniati.lengkap_offline;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records keyed by remote URI, least recently used first.  Past maxSize records the
 * least recently used one is dropped and its local file deleted.  Synchronized because the saver
 * writes a map on its worker thread while the service changes it.
 */
public class AudioCacheMap {
    /**
     * Told when a dropped record's local file has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String key, String fileName, boolean success);
    }

    /**
     * Max size 0: a key added through a setter is dropped by the same put, so this map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheListener.CacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * The eviction check captures maxSize. With maxSize 0, every record is dropped as soon as it
     * is added.
     */
    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true) means get and put move a key to the end, so iteration runs least
        // recently used first. contains uses containsKey, so it does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this only when it adds a new key. With maxSize 2, putting a, b, c
                // drops a and deletes a's local file.
                if (size() <= maxSize) return false;
                deleteFile(eldest.getKey(), getFilePath(eldest.getValue()));
                return true;
            }
        };
    }

    /**
     * Delete the local file of a dropped record, if it has one, and tell the delete listener.
     */
    private void deleteFile(final String key, final String path) {
        // An empty path means the record never had a local file.
        if (path.length() > 0 && new File(path).exists()) {
            new DeleteTask(new DeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read at completion, so a listener detached meanwhile is not told
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Get the record of a key, adding a new one when there is none.
     */
    private CacheItem item(String key) {
        // Every setter goes through this get, so changing a record also marks it recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String getFilePath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Unlike contains, this marks the key recently used. An unknown key returns CacheItem.empty()
     * and adds nothing.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Set the status of a record and tell the status listener if it changed.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            // The listener runs while this map's lock is held.
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPresent(String key, boolean present) {
        item(key).present = present;
    }

    /**
     * Check if the local file of a key is present.
     */
    public boolean isCached(String key) {
        return getItem(key).present;
    }

    public synchronized void setSize(String key, long size) {
        item(key).size = size;
    }

    /**
     * Both setters take the same lock again, which Java allows. Holding it across both keeps
     * another thread from seeing the new size without the new status.
     */
    public synchronized void setSizeAndStatus(String key, long size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Get the path of the local file of a key.
     *
     * @return the directory and file name, or "" if the record has no file name.
     */
    public String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    /**
     * Get the directory of the local files.  Android sets java.io.tmpdir to the app's cache
     * directory, which makes this app-private without a Context.
     *
     * @return the directory path.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Make a local file name for a URI from the name in the URI, with a number added when another
     * record uses that name: track.mp3, track-1.mp3, track-2.mp3 ...
     *
     * @param uri the remote URI.
     * @return a file name no other record uses.
     */
    public synchronized String createFileName(String uri) {
        // If another URI uses track.mp3 and track-1.mp3 is free, the result is track-1.mp3. Each
        // try starts from the base, so a name never grows to track-1-2.mp3. A name with no dot
        // after its first character gets no extension.
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isUsed(name, uri); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isUsed(String fileName, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own record is skipped, so asking again for a URI returns the name it
            // already has.
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Take in the records of another map; its records replace those of the same keys.
     *
     * @param other the map to take the records from.
     */
    public void merge(AudioCacheMap other) {
        // Copy under other's lock, then put under this lock, so the two locks are never held
        // together. The CacheItem objects are shared, not copied, and the puts may drop this map's
        // oldest records.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Write the records, least recently used first.
     *
     * @param out the stream, which the caller closes.
     * @throws IOException if the write fails.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // Format: the record count, then for each record its key, file name, size, present flag
        // and status name. writeUTF fails on a string longer than 65535 encoded bytes.
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeLong(item.size);
            data.writeBoolean(item.present);
            data.writeUTF(item.status.name());
        }
        // Flushed but not closed, so the caller's stream stays open for the caller to finish.
        data.flush();
    }

    /**
     * Add the records written by {@link #write(OutputStream)}.
     *
     * @param in the stream, which the caller closes.
     * @throws IOException if the read fails or the data is not a cache.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A count of zero or less reads nothing. Records are put in file order, which restores the
        // least-recently-used order. Past maxSize the oldest are dropped and their local files
        // deleted.
        for (int n = data.readInt(); n > 0; n--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.size = data.readLong();
            item.present = data.readBoolean();
            try {
                // Statuses are stored by enum name, so renaming a constant makes older files
                // unreadable.
                item.status = CacheItem.Status.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            items.put(key, item);
        }
    }
}
