package com.velvevia.nia_daniati.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void leastRecentlyUsedRecordPastMaxSizeIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setFileName("a", "lru-a.mp3");
        map.setFileName("b", "lru-b.mp3");
        File b = new File(map.getFilePath("b"));
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        Broadcasts.until(() -> !deleted.isEmpty());
        assertEquals("b " + b.getPath() + " true", deleted.get(0));
        assertFalse(b.exists());
    }

    @Test
    public void mergeTakesOtherRecordsAndFileNamesStayUnique() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName("http://h/x/track.mp3", "track.mp3");
        assertEquals("track.mp3", map.createFileName("http://h/x/track.mp3"));
        assertEquals("track-1.mp3", map.createFileName("http://h/y/track.mp3"));
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("http://h/y/track.mp3", "track-1.mp3");
        other.setStatus("http://h/y/track.mp3", CacheItem.Status.DOWNLOADED);
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("http://h/y/track.mp3"));
        assertEquals("track-2.mp3", map.createFileName("http://h/z/track.mp3"));
    }
}
