/*
 * Runs an Android service, both started and bound, that keeps a map of cached audio items for each
 * cache filename. It hands downloads, cache saves, cache loads and cache updates off to other
 * services by intent, and reports their outcomes to in-app listeners through local broadcasts.
 * Requests arrive as binder method calls or as actions in onStartCommand. Four inner receivers,
 * registered in onCreate, turn the helpers' replies into status changes on cacheMap and into new
 * broadcasts. The state they share is cacheMap with currentFileName, the static audioCaches
 * registry, the pendingDownloads set with the activeDownloads counter, and the loading, saving and
 * queued filename markers. When the counted downloads reach zero, the current map is saved if
 * requestTime is newer than saveTime, and the service leaves the foreground.
 */
package com.solrifen.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static registry from cache filename to map, shared by every instance of the service and by
     * the static accessors. It stays null until the first putCacheMap, so getCacheMap returns null
     * before that. ConcurrentHashMap accepts no null keys or values, so a null map is handled as a
     * removal rather than stored.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;

    /**
     * Capacity passed to each AudioCacheMap this service creates; what the number limits is
     * decided inside AudioCacheMap.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Sets a true flag in the service's private preferences under "notfound_" plus the name, so
     * "a.cache" becomes the key "notfound_a.cache". Null or empty names are ignored. apply()
     * queues the write without waiting for it to reach disk.
     */
    private static void markNotFound(Context context, String filename) {
        if((filename != null) &&
                (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores the map under the filename, or removes the entry when map is null. A null or empty
     * filename does nothing. The registry is created on first use.
     */
    public static void putCacheMap(String filename,
                            AudioCacheMap map) {
        if((filename != null) && (filename.length() > 0)) {
            if(audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(filename, map);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when the registry has not been created yet, or
     * when no map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if((filename != null) && (filename.length() > 0)) {
            if(audioCaches != null) {
                cache = audioCaches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Keys of downloads this service counts as its own. The set is null, not empty, when nothing
     * is pending: addPendingDownload creates it, and each receiver resets it to null when it
     * removes the last key. isQueued treats null as an empty set.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Attached to each map this service creates or adopts. It turns the map's deletion result into
     * a DELETED broadcast, or into an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            public final void onDeleted(String key, String path, boolean succeeded) {
                if (succeeded) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
                }
            }
        };

    /**
     * The map that all item methods act on. switchCache and the loader receiver replace it, and
     * onDestroy sets it to null, which is why most public methods test it for null.
     * currentFileName stays empty until switchCache names a cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    String currentFileName = "";

    /**
     * loadingFileName and savingFileName hold the name whose loader or saver has been started and
     * has not yet replied. loadCache and startSaver refuse a second request for that same name.
     * queuedFileName holds one load that was put off because its file was being saved; a later
     * put-off load overwrites it.
     */
    private String loadingFileName;
    private String savingFileName;
    private String queuedFileName = "";

    /**
     * When non-null, this listener is told of each status change after the local broadcast has
     * gone out.
     */
    private AudioCacheController.StatusListener externalStatusListener = null;

    /**
     * Made the statusListener of each map that becomes current. Stamping requestTime marks the
     * cache as changed, so isSaveNeeded turns true until the next successful save moves saveTime
     * past it.
     */
    private AudioCacheController.StatusListener statusListener =
        new AudioCacheController.StatusListener() {
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            requestTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * isSaveNeeded compares these two times. requestTime moves on status changes and on loads.
     * saveTime moves only when the saver replies SAVED.
     */
    private long requestTime;
    private long saveTime;

    /**
     * Raised once for each download this service starts. Lowered by each DOWNLOADED, CANCELLED or
     * ERROR reply for a key that was active or pending here. On reaching zero or below it is
     * clamped to zero, the cache is saved if needed, and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call raises the counter and posts under the same notification id, so all concurrent
     * downloads share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++ activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // -----------------------------------------------------------------------

    LocalBroadcastManager broadcastManager;

    /**
     * Broadcast Actions.
     */
    public static final String BASE_BROADCAST =
            "com.example.audioapp.AudioCache.broadcast";

    /**
     * Local broadcast action names, each built by appending a suffix to BASE_BROADCAST. The
     * outgoing intents carry CATEGORY_DEFAULT, so a listener's filter must list that category as
     * well.
     */
    public final static String LOADED =
            BASE_BROADCAST + ".LOADED";
    public final static String CANCELLED =
            BASE_BROADCAST + ".CANCELLED";
    public final static String DOWNLOADED =
            BASE_BROADCAST + ".DOWNLOADED";
    public final static String DOWNLOADING =
            BASE_BROADCAST + ".DOWNLOADING";
    public final static String SAVED =
            BASE_BROADCAST + ".SAVED";
    public final static String ALREADY_IN_CACHE =
            BASE_BROADCAST + ".ALREADY_IN_CACHE";
    public final static String ERROR =
            BASE_BROADCAST + ".ERROR";
    public final static String STATUS_CHANGE =
            BASE_BROADCAST + ".STATUS_CHANGE";
    public final static String DELETED =
            BASE_BROADCAST + ".DELETED";

    /**
     * Get notification builder.
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only change the text and the progress bar.
        // The channel id "audio_cache" matches the channel created in onCreate, and
        // setOnlyAlertOnce keeps repeated notify calls from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add pending download.
     */

    private void addPendingDownload(String key) {
        // Created lazily, because the receivers set the field back to null when the set empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Save cache.
     */

    final void saveCache(String filename) {
        // Hands the current map to startSaver under the given name. The request is dropped if a
        // save of that same name is still in flight.
        startSaver(filename, cacheMap);
    }

    /**
     * Broadcast an item status change.
     */

    private void broadcastStatusChange(String key,
            CacheItem.CacheStatus status) {
        // Carries the status as its enum name in the STATUS extra and the item key in the FILE
        // extra.
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set item slot.
     */

    public final void setItemSlot(String key, int slot) {
        // This setter and the two below delegate to the current map and do nothing once onDestroy
        // has cleared it.
        if (cacheMap != null) {
            cacheMap.setSlot(key, slot);
        }
    }

    /**
     * Set item slot status.
     */

    public final void setItemSlotStatus(String key, int slot, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSlotStatus(key, slot, status);
        }
    }

    /**
     * Set item status.
     */

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Broadcast complete download.
     */

    final void broadcastDownloaded(String key, String path) {
        // Sent by the downloader receiver and the updater receiver when a file finishes; FROM_URI
        // holds the key and TO_PATH the local path.
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to cache for filename.
     */

    final void switchCache(String filename, boolean anotherThread) {
        // If the registry has no map for the name, an empty map is created, registered, made
        // current, and a loader is started to fill it. Otherwise the registered map gets this
        // service's listeners and becomes current. With anotherThread set, the items of the map
        // being replaced are first merged into it, so entries added while the load ran are kept.
        // currentFileName is set at the end in both cases.
        AudioCacheMap theCacheMap = getCacheMap(filename);
        if (theCacheMap == null) {
            // The map being replaced is not merged here; the loader's data will land in the
            // registry under this name.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // The loader's LOADED reply is acted on only when its name equals currentFileName,
            // which is assigned at the end of this method.
            loadCache(filename);
        } else {
            theCacheMap.deleteListener = deleteListener;
            theCacheMap.statusListener = statusListener;
            if (anotherThread &&
                    (cacheMap != null) && (theCacheMap != cacheMap)) {
                theCacheMap.mergeFrom(cacheMap); // copy existing items to new cache
            }
            cacheMap = theCacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Download item.
     */

    public final boolean download(String key,
                           boolean overwrite, boolean autoplay,
                           PendingIntent autoplay_intent) {
        // Check queued.
        if (isQueued(key)) {
            // A key already in pendingDownloads reports success without starting a second download
            // or raising the counter again.
            return true;
        }

        // Returns true when the file is already present, after setting it READY and broadcasting
        // ALREADY_IN_CACHE, or when a download has been started. It returns false for a null map,
        // a null or empty key, or no connectivity when the file is not usable.
        boolean ret = false;
        if ((cacheMap != null) &&
                (key != null) && (key.length() > 0)) {
            // A cached entry whose file no longer exists on disk falls through to a fresh
            // download, as does any call with overwrite set.
            if ((!overwrite) && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    ret = true;
                }
            }
            if (!ret) {
                // Offline, the item's status is left unchanged and the method returns false.
                if(ConnectivityChecker.isConnected()) {
                    // The item is marked QUEUED before the downloader is started. The cache
                    // directory is created if missing, so the downloader has somewhere to write.
                    // The new path is stored in the map, and the TO_PATH extra reads it back from
                    // there.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    File dir = new File(cacheMap.getCachePath());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    String path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.audioapp.extra.FROM_URI", key);
                    i.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getPath(key));
                    i.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                    // This tag comes back in each downloader reply, and FileDownloaderReceiver
                    // uses it to decide whether the reply belongs to the current cache.
                    i.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplay_intent != null) {
                        i.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT",
                                autoplay_intent);
                    }
                    i.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                    // Responses of type text/html are passed to the downloader as unacceptable.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // Show foreground progress notification
                    showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                    // The notification is shown first, which raises activeDownloads. The key is
                    // then added to pendingDownloads, so each started download adds one to the
                    // counter and one key to the set.
                    startService(i);
                    addPendingDownload(key);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Get cache path.
     */

    public final String getCachePath() {
        // Returns an empty string once the map has been cleared by onDestroy.
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Load cache for filename.
     */

    final void loadCache(String filename) {
        // Ignores null or empty names and a name whose load is already running. A name still being
        // saved is parked in queuedFileName, and the saver receiver calls this method again once
        // the save ends. Otherwise it starts AudioCacheLoader and records the name in
        // loadingFileName.
        if ((filename != null) &&
                (filename.length() > 0) &&
                (!filename.equals(loadingFileName))) {
            // A load of a file still being saved waits until the save ends.
            if (filename.equals(savingFileName)) {
                queuedFileName = filename;
                return;
            }
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.example.audioapp.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(i);
            // Clears the parked name if this load was the one that had been put off.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Broadcast deleted.
     */

    final void broadcastDeleted(String key,
                            String path) {
        // Reports a removed file, with the key in FROM_URI and its former path in TO_PATH.
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set item flag.
     */

    public final void setItemFlag(String key, boolean flag) {
        // Sets the map's downloaded flag for the key directly, with no broadcast.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Receiver for file downloads.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles five downloader actions. Each is tested in a separate if, but an intent carries
         * only one action, so at most one branch runs. A branch acts only for a non-empty key that
         * is either tagged with the current cache or known to the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check for the associated audio cache
            String receiver_filename =
                    intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");

            // An example: a download starts while cache "a" is current, and the user then switches
            // to "b". The reply carries "a", so active is false, and it is handled only if "b"'s
            // map also contains the key.
            boolean active = (receiver_filename != null) &&
                    (receiver_filename.equals(currentFileName));

            // Messages for another cache are still handled if the key is known
            // to the current cache.

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (active || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(
                                "com.example.audioapp.extra.TO_PATH");
                        // The key is added to the pending set again; ArraySet ignores a key that
                        // is already present.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (active || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(
                                "com.example.audioapp.extra.TO_PATH");
                        // The flag and the status are set before the autoplay intent fires, so the
                        // player sees the item as DOWNLOADED.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key,
                                CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(
                                "com.example.audioapp.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra(
                                    "com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    // A cancelled PendingIntent only skips autoplay; the download
                                    // is still recorded.
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not fatal
                                }
                            }
                        }
                        // Only count down downloads that are active or queued here.
                        boolean update = active || isQueued(key);
                        // update must be read before this removal, because isQueued(key) returns
                        // false once the key is gone.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (update) {
                            -- activeDownloads;
                            // Clamping to zero keeps extra replies from driving the counter
                            // negative. The last finished download saves the cache, if it changed,
                            // and drops the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // make cache sync
                    if (!active) {
                        // A reply for another cache is passed to AudioCacheUpdater, so the map
                        // stored under that name also records the download. The updater receives
                        // all the original extras plus explicit filename, key and path. This runs
                        // even when the current map knows the key.
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        if ((receiver_filename != null) &&
                                (!receiver_filename.isEmpty()) &&
                                (key != null) &&
                                (!key.isEmpty()) &&
                                (path != null) &&
                                (!path.isEmpty())) {
                            Intent i = new Intent(
                                    "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", receiver_filename);
                            i.putExtra("com.example.audioapp.extra.KEY", key);
                            i.putExtra("com.example.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);
                        }
                    }
                }
            }

            // The notification text is the last part of TO_PATH, split at '/' or, failing that, at
            // '\\'. For example, "/data/cache/track.mp3" shows "track.mp3". Missing byte extras
            // default to 0.
            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (active || cacheMap.contains(key)) {
                        long progress_bytes = intent.getLongExtra(
                           "com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra(
                           "com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String fname = "";
                        String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (path != null) {
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                path = path.substring(i + 1);
                            }
                            fname = path;
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(fname)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification,
                            notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the key leaves the pending set only when update holds.
            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (active || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        boolean update = active || isQueued(key);
                        if (update) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                }
            }

            // A non-empty error message is sent in the FILE extra of the ERROR broadcast. With no
            // message, broadcastError sends ERROR with an empty FILE.
            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (active || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String error_message = intent.getStringExtra(
                                "com.example.audioapp.extra.ERROR_MESSAGE");
                        if ((error_message != null) && (error_message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.audioapp.extra.FILE", error_message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Counts the failed download down the same way as a cancelled one.
                        boolean update = active || isQueued(key);
                        if (update) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // nothing to do for cache sync
                }
            }

        }
    }

    /**
     * Broadcast downloading.
     * @param key key used for download
     * @param path download path
     */

    final void broadcastDownloading(String key, String path) {
        // Reports that the downloader has begun writing the key's file to the path.
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE extra means the error carries no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast file loaded.
     * @param filename filename of loaded cache
     */

    final void broadcastLoaded(String filename) {
        // Reports that a loaded or merged cache file is now in use, under FILENAME.
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cancelled.
     * @param filename filename of cancelled request
     */

    final void broadcastCancelled(String filename) {
        // Reports a cancelled save or load for the given cache file name.
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // -----------------------------------------------------------------------

    /**
     * Receiver for file savers.
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each of the three replies acts only when its name equals savingFileName, so stale
         * replies are ignored. It then clears that marker and starts any load that was parked
         * behind the save. Only SAVED moves saveTime, so after a cancel or an error isSaveNeeded
         * stays true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    saveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache also clears queuedFileName when it starts that name; resetting
                        // it here covers the case where loadCache returned early.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Broadcast cache saved.
     */

    final void broadcastSaved(String filename) {
        // Reports a finished save under FILENAME.
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if already downloading/queued.
     */

    final boolean isQueued(String key) {
        // True only when the key is in the pending set; a null set or a null key gives false.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Broadcast already in cache.
     * @param key key used for download
     * @param path local path of item
     */

    final void broadcastAlreadyInCache(String key, String path) {
        // Reports a cached item whose file already exists, with its key and path.
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if save needed.
     */

    private boolean isSaveNeeded() {
        // An example: a status change at 5000 ms after a save at 4000 ms gives true. A later save
        // reply stamped 6000 ms makes it false again.
        return requestTime > saveTime;
    }

    /**
     * Start saver.
     */

    private void startSaver(String filename, AudioCacheMap map) {
        // Does nothing for a null or empty name, a null map, or a name whose save is still
        // running. The map is registered under the name before the saver starts, so the registry
        // holds the map the saver is asked to write under that name.
        if ((filename != null) && (filename.length() > 0) &&
                (map != null)) {
            if (!filename.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                i.putExtra("com.example.audioapp.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Save current cache if it needs it.
     */

    private void saveCurrent() {
        // Skips the save when nothing has changed since the last SAVED reply.
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    // -----------------------------------------------------------------------


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver is registered or any broadcast is
        // sent.
        broadcastManager = LocalBroadcastManager
            .getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the channel behind the builder's "audio_cache" id is created
        // with low importance, hidden from the lock screen, and with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Set up cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // A null map, or the shared EMPTY instance, is replaced by a fresh map before the
            // listener is attached to it.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Create FileDownloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered only once. Adding CATEGORY_DEFAULT to a filter lets
            // helper broadcasts that carry that category still match.
            IntentFilter downloaderFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // FileSaver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The service starts with no save in flight.
                savingFileName = "";
            }
        }

        // FileLoader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The service starts with no load in flight.
                loadingFileName = "";
            }
        }

        // CacheUpdater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregister receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so replies to the final save below are no longer
            // handled here.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache map
        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With the map cleared, the item methods return their empty defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing to the default low-memory handling.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. Unknown actions, START and SET_ITEM change
        // nothing.
        String action = intent.getAction();
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache. If that is empty too,
            // nothing is saved.
            if ((filename == null) || (filename.length() == 0)) {
                filename = currentFileName;
            }
            if ((filename != null) && (filename.length() > 0)){
                // Only save if we really have something to save.
                if ((!intent.getBooleanExtra(
                        "com.example.audioapp.extra.ONLY_IF_CHANGED",
                        false)) || isSaveNeeded()) {
                    // With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded holds;
                    // without it, the save runs every time.
                    saveCache(filename);
                }
            }
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                filename = currentFileName;
            }
            if ((filename != null) && (filename.length() > 0)){
                // Starts a load, subject to the in-flight and parked-load rules in loadCache.
                loadCache(filename);
            }
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            // Download item
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // Passes the request's overwrite and autoplay options, and its optional PendingIntent,
            // on to download.
            download(key,
                intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            // Delete item
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // Starts deletion of the key's file; the result returned by deleteItem is dropped
            // here.
            deleteItem(key);
        }
        // START_NOT_STICKY lets the system leave the service stopped after killing it, unless new
        // intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds nothing to the default task-removal handling.
        super.onTaskRemoved(rootIntent);
    }

    // Receiver for file downloads.
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver for file savers.
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for file loaders.
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for updaters.
    private AudioCacheUpdaterReceiver updaterReceiver;

    // -----------------------------------------------------------------------

    /*
     * Interface methods.
     */

    /**
     * Delete item.
     */

    public final boolean deleteItem(String key) {
        // Returns true whenever the key is cached in the current map, even if the path is empty or
        // the deletion later fails. It returns false offline, for an empty key, or for an uncached
        // key. A file that exists is deleted in the background, and its result arrives through the
        // callback.
        boolean ret = false;
        if ((cacheMap != null) &&
                (key != null) && (key.length() > 0) &&
                ConnectivityChecker.isConnected()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean succeeded) {
                                if (succeeded) {
                                    // The callback reads the cacheMap field when it runs, so it
                                    // updates whichever map is current at that moment.
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already gone from disk is reset at once, with no DELETED
                        // broadcast.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Download item.
     */

    public final boolean downloadItem(String key) {
        // Downloads without overwrite or autoplay.
        return download(key, false, false, null);
    }

    /**
     * Get item.
     */

    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() once the map has been cleared.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Check if in cache.
     */

    public final boolean isDownloaded(String key) {
        // Answers with the map's contains test rather than its isCached test.
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            // Asks the current map whether the key is cached, and gives false once the map is
            // cleared.
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Get item path.
     */

    public final String getItemPath(String key) {
        // Returns the stored path for the key, or an empty string without a map.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Get item key.
     */

    public final String getItemKey(String key) {
        // Passes the key to the map's getKey and returns its answer, or an empty string without a
        // map.
        if (cacheMap != null) {
            return cacheMap.getKey(key);
        }
        return "";
    }

    /**
     * Receiver for cache loaders.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * MERGE_AND_DELETE selects between two modes. A plain load makes the loaded file the
         * current cache. A merge load folds another cache into the current one and removes that
         * other file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        if ((filename != null) && (filename.length() > 0)) {
                            // In merge mode, a reply for the current cache itself is ignored, as
                            // is a reply whose map is not in the registry.
                            if (!filename.equals(currentFileName)) {
                                    AudioCacheMap map =
                                            getCacheMap(filename);
                                    if (map != null) {
                                        // Set our listeners
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        // Merge the current cache into it
                                        if ((map != cacheMap) && (cacheMap != null)) {
                                            // The current items are merged into the loaded map,
                                            // which then becomes current and is stored under
                                            // currentFileName. The loaded name's data thus
                                            // continues under the current name.
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        // Store this as the current cache
                                        putCacheMap(currentFileName, cacheMap);
                                        // Delete that file
                                        final File deleteFile = getFileStreamPath(filename);
                                        // The merged file is removed from the app's private file
                                        // directory; a failed delete is ignored.
                                        final String deletePath = deleteFile.getAbsolutePath();
                                        if (deleteFile.exists()) {
                                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean succeeded) {
                                                    // ignore failures
                                                }
                                            }).execute(deletePath);
                                        }
                                        // Mark file as not found
                                        markNotFound(AudioCacheService.this, filename);
                                        // Remove this cache map
                                        if ((filename != null) && (filename.length() > 0)) {
                                            // The registry entry for the merged name is dropped,
                                            // so a later switch to that name starts an empty map
                                            // and a new load.
                                            if (audioCaches != null) {
                                                audioCaches.remove(filename);
                                            }
                                        }
                                        // Stamping requestTime makes the next saveCurrent write
                                        // the merged result.
                                        requestTime = System.currentTimeMillis();
                                        broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A plain load is acted on only while its name is still current. If
                        // loadingFileName still holds this name when switchCache runs, any
                        // loadCache call inside it returns at once, so no second loader starts.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if(filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            requestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            // Reports a cancelled load only if it matches the load in flight.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // In merge mode, a missing file is recorded in preferences and nothing is broadcast.
            // Otherwise an error is broadcast when the name matches the load in flight.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this cache file was not found.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                            broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Errors from merge loads are not reported.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (!intent.getBooleanExtra(
                        "com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache updaters.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles replies from the updater started for downloads tagged with another cache. SAVED
         * fires autoplay and broadcasts DOWNLOADED. If the key is still pending here, it is
         * removed and the counter is lowered, as in the direct path.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.audioapp.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra(
                                "com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // not fatal
                            }
                        }
                    }
                    // Update activeDownloads if not updated directly.
                    boolean update = isQueued(key);
                    // Not pending here, so the counter was already lowered, or the download was
                    // never counted; only the broadcast is sent.
                    if (!update) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            // CANCELLED and ERROR from the updater only count down pending keys and send no
            // broadcast of their own.
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Update activeDownloads if not updated directly.
                    boolean update = isQueued(key);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Update activeDownloads if not updated directly.
                    boolean update = isQueued(key);
                    if (update) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast error message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // The message goes in the ERROR_MESSAGE extra and the key in FILE. The downloader-error
        // path puts its message in FILE instead, so a listener has to read both extras.
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
}
