/*
 * Background service that saves the cache registered under the FILENAME extra to a private file of
 * that name, in the foreground while it works. It answers with a local broadcast ending in SAVED
 * or ERROR that carries the request's extras.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache registered as FILENAME (AudioCacheService.getCache) to that file. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache file services show while they are in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request enters the foreground before IntentService queues it. AudioCacheUpdater
        // uses the same notification id, so both services share one notification.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
        String outcome = "SAVED";
        try {
            // Only an IOException from save turns the outcome into ERROR.
            AudioCacheService.getCache(fileName).save(this, fileName);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev137436.app256721.AudioCacheSaver.broadcast." + outcome);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
