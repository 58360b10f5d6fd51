/*
 * Unit tests of AudioCacheMap: dropping the least recently used item past the size limit, naming
 * new files so they clash with nothing, merging another map in, and reporting status changes. Each
 * test gets a fresh map of size 2. Its drop callback logs "key flag", so the tests can see which
 * dropped items had a file.
 */
package com.zenbera.djjalandatarviralfullbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> told = new ArrayList<>();
    /**
     * With size 2, a third distinct key pushes one item out. The callback fires for a dropped item
     * that has a file.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add(key + " " + ok));

    /**
     * Creates an empty file in the map's cache directory and records it under the key as a cached
     * download, as a finished download would leave it.
     */
    private File downloaded(String key, String name) throws Exception {
        final File file = new File(map.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemFilePath(key, file.getAbsolutePath());
        map.setItemFlag(key, true);
        return file;
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
        final File a = downloaded("a", "a.mp3");
        map.setItemStatus("b", CacheItem.Status.QUEUED);
        // Reading a marks it as used, so b is now the oldest when c arrives.
        map.getCacheItem("a");
        map.setItemStatus("c", CacheItem.Status.QUEUED);
        // b was used least recently; it has no file, so nothing is deleted.
        assertFalse(map.containsItem("b"));
        assertTrue(told.isEmpty());

        // The map holds a and c, with a the older; d drops a, deletes its file and reports "a
        // true".
        map.setItemStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("a"));
        assertFalse(a.exists());
        assertEquals(List.of("a true"), told);
        assertTrue(map.containsItem("c") && map.containsItem("d"));
    }

    @Test
    public void aUniquePathIsNamedAfterTheUriAndUsedByNoFileOrOtherItem() throws Exception {
        final String uri = "http://localhost/music/song.mp3";
        final String dir = map.getCacheDirectory();
        // No file or item uses song.mp3 yet, so the plain name is returned.
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(), map.getUniqueFilePath(uri));
        new File(dir).mkdirs();
        assertTrue(new File(dir, "song.mp3").createNewFile());
        // The name is taken on disk, so the first free suffix, -1, goes before the extension.
        assertEquals(new File(dir, "song-1.mp3").getAbsolutePath(), map.getUniqueFilePath(uri));
        map.setItemFilePath("another", new File(dir, "song-1.mp3").getAbsolutePath());
        // song-1 now belongs to another item's path, so the count moves on to -2.
        assertEquals(new File(dir, "song-2.mp3").getAbsolutePath(), map.getUniqueFilePath(uri));
        // The uri's own item does not count.
        map.setItemFilePath(uri, new File(dir, "song-2.mp3").getAbsolutePath());
        assertEquals(new File(dir, "song-2.mp3").getAbsolutePath(), map.getUniqueFilePath(uri));
        // A uri with no last path segment falls back to the name "audio".
        assertEquals(new File(dir, "audio").getAbsolutePath(), map.getUniqueFilePath("http://localhost/"));
    }

    @Test
    public void anUpdateTakesInTheOtherMapsItems() {
        final AudioCacheMap big = new AudioCacheMap(10, null);
        big.setItemStatus("a", CacheItem.Status.DOWNLOADING);
        big.setItemStatus("b", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("a", CacheItem.Status.DOWNLOADED);
        other.setItemFlag("a", true);
        other.setItemStatus("c", CacheItem.Status.ERROR);

        // update takes a's new status and flag from other and adds c. It keeps b, which other
        // lacks.
        big.update(other);
        assertEquals(CacheItem.Status.DOWNLOADED, big.getItemStatus("a"));
        assertTrue(big.isCached("a"));
        assertEquals(CacheItem.Status.QUEUED, big.getItemStatus("b"));
        assertEquals(CacheItem.Status.ERROR, big.getItemStatus("c"));
    }

    @Test
    public void theStatusListenerHearsEachChange() {
        final List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status again is not reported.
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        // A new status set with progress is reported once, and the progress is stored on the item.
        map.setItemStatusWithProgress("a", 50, CacheItem.Status.DOWNLOADING);
        assertArrayEquals(new String[] {"a QUEUED", "a DOWNLOADING"}, heard.toArray());
        assertEquals(50, map.getCacheItem("a").progress);
    }
}
