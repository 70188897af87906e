/*
 * Runs AudioCacheService end to end under Robolectric through Host, which creates and binds the
 * service, hands it started intents, runs the loopers and serves WAV bytes from a loopback HTTP
 * server. Requests go in as started intents with DOWNLOAD, DELETE or SAVE_CACHE actions or as
 * calls on the bound service. Results are read from recorded local broadcasts, the service's cache
 * map, the cache file in the app's files, and the notification and foreground state. Cache maps
 * are kept per filename by the static getCacheMap and putCacheMap, so a map outlives a service
 * instance unless a test clears it.
 */
package com.solrifen.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every intent extra the service reads or writes, such as FROM_URI, TO_PATH and
     * STATUS.
     */
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * The body the test server returns; downloaded files are compared with it byte for byte.
     */
    private static final byte[] SOUND = "RIFF sound bytes".getBytes(StandardCharsets.UTF_8);

    private final Host host = new Host();
    /**
     * Registered while the test object is built, so every broadcast from the first bound call on
     * is captured, in arrival order.
     */
    private final List<Intent> seen = host.record(AudioCacheService.STATUS_CHANGE,
            AudioCacheService.DOWNLOADED, AudioCacheService.SAVED, AudioCacheService.ERROR,
            AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.DELETED, AudioCacheService.LOADED);
    private AudioCacheService service;

    @After
    public void tearDown() {
        host.close();
    }

    private AudioCacheService open(String filename) {
        service = host.bind(AudioCacheService.class);
        // Switching to the named cache may broadcast LOADED or ERROR, so seen is cleared after run
        // to leave only the test's own broadcasts.
        service.switchCache(filename, false);
        host.run();
        seen.clear();
        return service;
    }

    private void start(String action, String key, boolean overwrite) {
        // An explicit intent naming the service class, which Host.run picks up through
        // getNextStartedService and passes to onStartCommand.
        host.app.startService(new Intent("com.example.audioapp.AudioCache.action." + action, null,
                host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "OVERWRITE", overwrite));
        // Local broadcasts arrive through the main looper, so nothing reaches seen until run has
        // drained it.
        host.run();
    }

    /**
     * Returns the given extra from each recorded broadcast with that action, in order; a broadcast
     * lacking the extra adds null.
     */
    private List<String> seen(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : seen) {
            if (intent.getAction().equals(action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadStoresTheServedBytesSavesAndAutoplays() throws Exception {
        String url = host.serve("/bell.wav", "audio/wav", SOUND);
        open("download.cache");
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        List<Notification> shown = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast snapshots the download notification at that moment, because it
        // is gone by the time the download ends.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(notifications.getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // Passed as AUTOPLAY_INTENT; when the service sends it, it shows up as the first broadcast
        // intent recorded by the application's shadow.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();

        // The item passes through three statuses in this order, each sent as a STATUS_CHANGE
        // broadcast.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen(AudioCacheService.STATUS_CHANGE, "STATUS"));
        String path = seen(AudioCacheService.DOWNLOADED, "TO_PATH").get(0);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getItemPath(url));
        assertEquals(List.of("download.cache"), seen(AudioCacheService.SAVED, "FILENAME"));
        // The saved line starts with the URL, the path, true for downloaded and DOWNLOADED, the
        // same tab-separated layout AudioCacheMapTest checks.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("download.cache").toPath()),
                StandardCharsets.UTF_8).startsWith(url + "\t" + path + "\ttrue\tDOWNLOADED"));
        Notification progress = shown.get(0);
        assertEquals(new File(path).getName(), shadowOf(progress).getContentText().toString());
        // The first snapshot already counts the whole 16-byte body as progress.
        assertEquals(SOUND.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Once the download ends the notification is cancelled and the service has left the
        // foreground.
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    /**
     * Starts a download without overwrite, runs it to the end and returns the path the map now
     * holds.
     */
    private String download(String url) {
        start("DOWNLOAD", url, false);
        return service.getItemPath(url);
    }

    @Test
    public void downloadAgainAnswersFromTheCacheUnlessOverwriting() throws Exception {
        String url = host.serve("/horn.wav", "audio/wav", SOUND);
        open("again.cache");
        String path = download(url);
        // Without overwrite the second request answers ALREADY_IN_CACHE with the first path and
        // fetches nothing.
        start("DOWNLOAD", url, false);
        assertEquals(List.of(path), seen(AudioCacheService.ALREADY_IN_CACHE, "TO_PATH"));
        // With overwrite the file is fetched again to a new path, giving a second DOWNLOADED
        // broadcast, index 1, and a second SAVED.
        start("DOWNLOAD", url, true);
        String fresh = seen(AudioCacheService.DOWNLOADED, "TO_PATH").get(1);
        assertFalse(fresh.equals(path));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(fresh).toPath()));
        assertEquals(2, seen(AudioCacheService.SAVED, "FILENAME").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsBroadcastTheirErrorAndKeepNoFile() throws Exception {
        // Answered with status 200 but an HTML content type; the resulting error message must name
        // that type.
        String page = host.serve("/page", "text/html; charset=utf-8", SOUND);
        // No context matches this path, so the loopback server answers 404.
        String missing = page.replace("/page", "/missing.wav");
        open("failed.cache");
        for (String url : new String[] {page, missing}) {
            start("DOWNLOAD", url, false);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            // getItemPath still returns a path for a failed item, but no file may exist there.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(service.isCached(url));
        }
        // Errors arrive in request order: the HTML page first, then the missing file.
        List<String> errors = seen(AudioCacheService.ERROR, "FILE");
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        String url = host.serve("/drum.wav", "audio/wav", SOUND);
        open("delete.cache");
        String path = download(url);
        // DELETE answers with a DELETED broadcast carrying the removed file's path.
        start("DELETE", url, false);
        assertEquals(List.of(path), seen(AudioCacheService.DELETED, "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        String url = host.serve("/gong.wav", "audio/wav", SOUND);
        open("saved.cache");
        String path = download(url);
        // ONLY_IF_CHANGED: the download already saved the map, so the first request writes
        // nothing; after setItemStatus changes an item, the same request saves and broadcasts
        // SAVED.
        Intent save = new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE", null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        seen.clear();
        host.app.startService(save);
        host.run();
        assertTrue(seen(AudioCacheService.SAVED, "FILENAME").isEmpty());
        service.setItemStatus(url, CacheItem.CacheStatus.READY);
        host.app.startService(save);
        host.run();
        assertEquals(List.of("saved.cache"), seen(AudioCacheService.SAVED, "FILENAME"));

        host.destroy(AudioCacheService.class);
        // Clears the static map for this filename, so the new service must read saved.cache from
        // disk instead of reusing the old instance's map.
        AudioCacheService.putCacheMap("saved.cache", null);
        service = host.bind(AudioCacheService.class);
        service.switchCache("saved.cache", false);
        host.run();
        assertEquals(List.of("saved.cache"), seen(AudioCacheService.LOADED, "FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getItemPath(url));

        // Switching to a cache file that does not exist yields an ERROR broadcast.
        service.switchCache("missing.cache", false);
        host.run();
        assertEquals(List.of(""), seen(AudioCacheService.ERROR, "FILE"));
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnCache() throws Exception {
        String url = host.serve("/bark.wav", "audio/wav", SOUND);
        open("first.cache");
        // downloadItem only queues the download and returns true; it does not run until host.run.
        assertTrue(service.downloadItem(url));
        // The switch comes before the queued download runs, so the finished item must land in
        // first.cache's map and file, not in second.cache.
        service.switchCache("second.cache", false);
        host.run();
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheService.getCacheMap("first.cache").isCached(url));
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("first.cache").toPath()),
                StandardCharsets.UTF_8).contains(url + "\t"));
        assertEquals(1, seen(AudioCacheService.DOWNLOADED, "TO_PATH").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundCallsAnswerFromTheMap() {
        String key = "http://sounds/cat.wav";
        open("bound.cache");
        // Sets slot 3 and QUEUED, then setItemSlot overrides the slot to 5 and setItemFlag sets
        // the downloaded flag.
        service.setItemSlotStatus(key, 3, CacheItem.CacheStatus.QUEUED);
        service.setItemSlot(key, 5);
        service.setItemFlag(key, true);
        host.run();
        // Only setItemSlotStatus changed a status, so a single STATUS_CHANGE came before run.
        assertEquals(List.of("QUEUED"), seen(AudioCacheService.STATUS_CHANGE, "STATUS"));
        assertEquals(5, service.getItem(key).slot);
        assertTrue(service.getItem(key).downloaded);
        assertTrue(service.isDownloaded(key));
        // The downloaded flag alone, with status QUEUED, is not enough for isCached.
        assertFalse(service.isCached(key));
        assertEquals(key, service.getItemKey(key));
        assertEquals("", service.getItemKey("other"));
        // getItem on a key the map never held returns an item in READY status.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("other").status);
        assertTrue(service.getCachePath().endsWith("audio_cache"));
        service.setItemStatus(key, CacheItem.CacheStatus.READY);
        host.run();
        // Both status changes, QUEUED then READY, name the same key in their FILE extra.
        assertEquals(List.of(key, key), seen(AudioCacheService.STATUS_CHANGE, "FILE"));
    }

    @Test
    public void cachePastItsSizeDropsTheLeastRecentlyUsedFile() throws Exception {
        String first = host.serve("/one.wav", "audio/wav", SOUND);
        String second = host.serve("/two.wav", "audio/wav", SOUND);
        // Installed before open, so switching to small.cache uses this one-item map.
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(1, null));
        open("small.cache");
        String path = download(first);
        download(second);
        // The second download pushes the first item out: its file is deleted and reported, and its
        // downloaded flag is cleared.
        assertEquals(List.of(path), seen(AudioCacheService.DELETED, "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(first));
        assertTrue(service.isCached(second));
    }
}
