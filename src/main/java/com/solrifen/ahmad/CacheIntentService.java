package com.solrifen.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's workers: each handles one request at a time, is cancelled once stopped,
 * and reports through local broadcasts. One with a notification id runs in the foreground.
 */
abstract class CacheIntentService extends IntentService {

    static final String EXTRA = "com.example.audioapp.extra.";

    /**
     * Set when the service is stopped; the request running then ends as CANCELLED.
     */
    volatile boolean cancelled;
    /**
     * 0 means no foreground notification.
     */
    private final int notificationId;

    CacheIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so a request still running on the worker thread sees it and ends as
        // CANCELLED; queued requests not yet started are dropped.
        cancelled = true;
        if (notificationId != 0) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    void broadcast(Intent intent) {
        // Receivers whose filters list the default category match; local broadcasts stay within
        // this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
