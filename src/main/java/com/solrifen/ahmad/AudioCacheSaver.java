/*
 * Writes the in-memory map of one cache to its file on a foreground worker. The map is looked up
 * by the same filename it is saved under, so the cache must be registered with AudioCacheService
 * first.
 */
package com.solrifen.ahmad;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService's map for FILENAME to that cache file, in the foreground, and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheIntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Both an unregistered map and a failed write end as ERROR; only the printed stack trace
        // tells them apart.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result)
                .putExtra(EXTRA + "FILENAME", filename));
    }
}
