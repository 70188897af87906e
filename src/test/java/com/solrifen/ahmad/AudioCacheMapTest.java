/*
 * Checks AudioCacheMap under Robolectric against the app's private files. Save must write one
 * tab-separated line per item, least recently used first, and load must read every field back.
 * Malformed lines must make load fail. mergeFrom must overwrite items with matching keys and keep
 * the rest. The status listener must fire only on changes, and going past capacity must delete the
 * dropped item's file.
 */
package com.solrifen.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cacheFileKeepsEveryFieldAndTheUseOrder() throws IOException {
        // Room for two items, so nothing is dropped and both reach the file.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setSlotStatus("http://a/1.wav", 4, CacheItem.CacheStatus.DOWNLOADED);
        map.setPath("http://a/1.wav", "/cache/1.wav");
        map.setDownloaded("http://a/1.wav", true);
        // 2.wav gets only a status, so its line reads key, empty path, false for downloaded, ERROR
        // and slot -1, split by tabs.
        map.setStatus("http://a/2.wav", CacheItem.CacheStatus.ERROR);
        map.getItem("http://a/1.wav");
        map.save(context, "round.cache");
        // 1.wav was used last, so 2.wav, the least recently used, comes first.
        assertTrue(new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("round.cache")
                .toPath()), StandardCharsets.UTF_8).startsWith("http://a/2.wav\t\tfalse\tERROR\t-1\n"));

        // A fresh map read from the same file must match each field written, including the slot 4
        // set together with the status.
        AudioCacheMap loaded = AudioCacheMap.load(context, "round.cache");
        CacheItem item = loaded.getItem("http://a/1.wav");
        assertEquals("/cache/1.wav", item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(4, item.slot);
        assertTrue(loaded.isCached("http://a/1.wav"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getItem("http://a/2.wav").status);
    }

    @Test
    public void malformedCacheFileIsAnError() throws IOException {
        // Three bad lines: one with only four fields, one whose status field is LOST and one whose
        // slot field is one; load must refuse each with an IOException whose message starts with
        // Bad cache line.
        for (String text : new String[] {"key\tpath\ttrue\n", "key\tpath\ttrue\tLOST\t1\n",
                "key\tpath\ttrue\tREADY\tone\n"}) {
            // The file is rewritten for each case, so each load sees a single line.
            try (FileOutputStream out = context.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            try {
                AudioCacheMap.load(context, "bad.cache");
                fail(text);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Bad cache line"));
            }
        }
    }

    @Test
    public void mergeReplacesItemsWithTheSameKeyAndKeepsTheRest() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://a/1.wav", "/old/1.wav");
        map.setPath("http://a/2.wav", "/old/2.wav");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://a/1.wav", "/new/1.wav");
        other.setDownloaded("http://a/1.wav", true);
        // 1.wav takes other's new path and downloaded flag, while 2.wav, absent from other, keeps
        // its old path.
        map.mergeFrom(other);
        assertEquals("/new/1.wav", map.getPath("http://a/1.wav"));
        assertTrue(map.isCached("http://a/1.wav"));
        assertEquals("/old/2.wav", map.getPath("http://a/2.wav"));
    }

    @Test
    public void statusListenerHearsChangesOnly() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        map.setStatus("k", CacheItem.CacheStatus.QUEUED);
        // The repeated QUEUED reports nothing, and setSlotStatus reports its status, giving two
        // entries in all.
        map.setStatus("k", CacheItem.CacheStatus.QUEUED);
        map.setSlotStatus("k", 1, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("k QUEUED", "k DOWNLOADING"), heard);
    }

    @Test
    public void droppedItemWhoseFileIsGoneTellsNoOne() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity one: each new key drops the one before, and the listener records each dropped
        // key it is told about.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key));
        File file = File.createTempFile("sound", ".wav");
        map.setPath("gone", "/nowhere/gone.wav");
        map.setPath("kept", file.getPath());
        // Adding kept dropped gone, whose path names no file, so the listener heard nothing;
        // adding new dropped kept, whose temp file is deleted and reported.
        map.setPath("new", "/nowhere/new.wav");
        assertEquals(List.of("kept"), deleted);
        assertFalse(file.exists());
        // The name createPath builds from the URL lies under getCachePath, and here the slash
        // before b and the space both appear as underscores at its end.
        assertTrue(map.createPath("http://a/b c.wav").startsWith(map.getCachePath()));
        assertTrue(map.createPath("http://a/b c.wav").endsWith("_b_c.wav"));
    }
}
