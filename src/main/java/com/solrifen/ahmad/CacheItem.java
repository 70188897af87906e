package com.solrifen.ahmad;

/**
 * One cached sound: its key (the sound's URL), local path, downloaded flag, status and slot.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key = "";
    public String path = "";
    public boolean downloaded = false;
    public CacheStatus status = CacheStatus.READY;
    /**
     * -1 means no slot; load and save keep whatever number is stored.
     */
    public int slot = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
