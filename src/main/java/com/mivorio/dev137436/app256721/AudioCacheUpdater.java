/*
 * Background service that marks one URL as downloaded in a cache index file. It uses the cache
 * AudioCacheService holds for that file name, or loads one from disk with the default capacity. It
 * then sets the downloaded flag, file name and DOWNLOADED status, writes the file back and
 * broadcasts SAVED or ERROR.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME (one that is
 * not the service's current file) and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.KEY");
        String outcome = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A missing file on disk raises FileNotFoundException, which is an IOException, so the
            // outcome is ERROR.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.load(this, fileName);
            }
            cache.setDownloaded(key, true);
            // Only the base name is kept, e.g. a PATH ending in cache/song.mp3 stores song.mp3,
            // because getFilePath prepends the cache directory.
            cache.setFileName(key, new File(intent.getStringExtra("com.mivorio.dev137436.app256721.extra.PATH")).getName());
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev137436.app256721.AudioCacheUpdater.broadcast." + outcome);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
