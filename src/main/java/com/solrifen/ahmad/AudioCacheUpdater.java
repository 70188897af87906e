/*
 * Records a finished download on a foreground worker, outside the current cache. Only
 * SET_DOWNLOADED requests are handled, and others are dropped without any broadcast. The
 * registered map is used when there is one, so memory and file stay in step. Otherwise the file is
 * loaded, and a missing file starts a fresh map of default size. The reply always carries the key.
 */
package com.solrifen.ahmad;

import android.content.Intent;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, which is not the current one:
 * in its map if one is in memory, else in its file; then saves it and broadcasts SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheIntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) ||
                !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // A malformed file throws IOException here, so the request ends as ERROR
                        // and nothing is saved.
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Each call takes the map's lock on its own. setStatus tells the map's status
                // listener only when the status actually changes.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result)
                .putExtra(EXTRA + "KEY", key);
        // On SAVED the path and autoplay extras go along so a listener can start playback. Failed
        // or cancelled replies carry the key alone.
        if ("SAVED".equals(result)) {
            intent.putExtra(EXTRA + "PATH", path);
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT",
                    (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        broadcast(intent);
    }
}
