/*
 * Loads one cache file into memory on a background worker and announces how it went by local
 * broadcast. A parsed map is registered with AudioCacheService under the same filename, unless the
 * worker was stopped while reading. The reply echoes the filename and passes the request's
 * MERGE_AND_DELETE flag through unchanged.
 */
package com.solrifen.ahmad;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends CacheIntentService {

    /**
     * Notification id 0 keeps this worker out of the foreground.
     */
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName(), 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // Starting as CANCELLED means a load that finishes after the service stopped reports that
        // and leaves the registry untouched.
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (!cancelled) {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, which also takes malformed lines,
            // so a missing file is told apart from a bad one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE",
                        request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
