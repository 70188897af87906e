package com.solrifen.ahmad;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * One cache's items by key, at most size of them: past that the least recently used item is
 * dropped and its file deleted. Its cache file holds one item a line, least recently used first:
 * key, path, downloaded, status and slot, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /**
     * Holds nothing: with size 0 every item added is dropped again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Access order: get and put move a key to the end, so iteration runs least recently used
     * first. Eviction and the file's line order rely on this, and isCached, getPath, getItem and
     * getKey count as a use; contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the cache file filename from the app's files folder.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A file with more lines than the default size keeps only its last lines; earlier items
        // are dropped as they are read and their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a line with an empty path, "k", "",
                // "false", "READY", "-1", still splits into 5.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                // valueOf and parseInt (NumberFormatException) throw IllegalArgumentException;
                // parseBoolean never throws and reads anything but "true" as false.
                try {
                    CacheItem item = map.item(fields[0]);
                    item.path = fields[1];
                    item.downloaded = Boolean.parseBoolean(fields[2]);
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    item.slot = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line, e);
                }
            }
        }
        return map;
    }

    /**
     * Writes this map to the cache file filename in the app's files folder.
     */
    void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            // Writes copies taken under the lock, so the lock is not held during file I/O; lines
            // go least recently used first, which load reproduces.
            for (CacheItem item : snapshot()) {
                out.write(item.key + '\t' + item.path + '\t' + item.downloaded + '\t'
                        + item.status.name() + '\t' + item.slot + '\n');
            }
        }
    }

    /**
     * The copy shares no state with the map's item, so callers cannot change the map outside the
     * lock.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.key = item.key;
        copy.path = item.path;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.slot = item.slot;
        return copy;
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(copy(item));
        }
        return list;
    }

    /**
     * The item for key, added when missing.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
            dropLeastRecentlyUsed();
        }
        return item;
    }

    /**
     * Caller holds the lock. A dropped item's file is deleted, and deleteListener told, only when
     * its path is non-empty and the file exists; the listener runs under this map's lock.
     */
    private void dropLeastRecentlyUsed() {
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > size) {
            CacheItem item = eldest.next();
            eldest.remove();
            File file = new File(item.path);
            if ((item.path.length() > 0) && file.exists()) {
                boolean succeeded = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.key, item.path, succeeded);
                }
            }
        }
    }

    public synchronized void setSlot(String key, int slot) {
        item(key).slot = slot;
    }

    /**
     * One lock for both, so no reader sees the new slot with the old status.
     */
    public synchronized void setSlotStatus(String key, int slot, CacheItem.CacheStatus status) {
        setSlot(key, slot);
        setStatus(key, status);
    }

    /**
     * Sets the status of key, telling statusListener when it changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Copies the items of other into this map, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's snapshot is taken under other's lock, which is released before this one is
        // taken, so the two locks are never held together. Removing first makes put move each item
        // to the most recent end, keeping other's order. Merged items are copies; more than size
        // of them evict the oldest.
        if ((other != null) && (other != this)) {
            for (CacheItem item : other.snapshot()) {
                synchronized (this) {
                    items.remove(item.key);
                    items.put(item.key, item);
                    dropLeastRecentlyUsed();
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Needs both the downloaded flag and a non-empty path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded && (item.path.length() > 0);
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A new file path for key in the cache folder, ending in the last segment of the key.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), UUID.randomUUID() + "_" + name).getPath();
    }

    /**
     * The folder cached files go in; on Android java.io.tmpdir is the app's cache folder.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * A copy of the item for key, or an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /**
     * The stored key equals the one asked for; "" when absent.
     */
    public synchronized String getKey(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.key : "";
    }
}
