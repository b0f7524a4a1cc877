/*
 * Handles each intent on the IntentService worker and works in four steps. It opens the track from
 * the app's assets, optionally under a folder, or else from its URL. It inserts a new MediaStore
 * audio entry in the directory that matches the ringtone type and copies the bytes into it. It
 * then makes that entry the system default for the type. The outcome goes out as a local broadcast
 * whose action is PREFIX plus the result word.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's file into the ringtone, notification or alarm folder and makes it that default sound.
 * Broadcasts RINGTONE_SET when done, ERROR when the track can't be read or written.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and every broadcast action begins with this prefix, e.g. PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev137436.app256721.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // This stays ERROR unless every step through setting the default succeeds.
        String result = "ERROR";
        // For an asset, folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
        // folder opens the uri as it is; both paths close the stream afterwards.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // Any type other than notification or alarm goes to the ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after the output stream is closed, so the entry holds the full file
            // before it becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well, because a filter matches
        // only when it contains every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
