/*
 * Background service that builds a fresh cache index from the saved file named in the FILENAME
 * extra and publishes it through AudioCacheService.putCache. It then reports LOADED,
 * FILE_NOT_FOUND or ERROR as a local broadcast.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache index file FILENAME, registers it with AudioCacheService.putCache and says LOADED. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app256721.extra.FILENAME");
        String outcome = "LOADED";
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            cache.load(this, fileName);
            // Only a fully read cache is registered; a failed read leaves nothing registered under
            // that name.
            AudioCacheService.putCache(fileName, cache);
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.mivorio.dev137436.app256721.AudioCacheLoader.broadcast." + outcome);
        // Copying the request's extras lets receivers match the reply to the file name they asked
        // for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
