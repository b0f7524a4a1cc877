/*
 * Runs SetRingtoneService's intent handling directly and checks what it broadcasts and which
 * default sound it leaves set. setAs registers a local receiver for RINGTONE_SET and ERROR, builds
 * the intent with the extras the screens pass, and handles it synchronously. It then idles the
 * main looper so the queued broadcasts reach the receiver. One test round-trips a file's bytes
 * through the notification sound; the other checks that an unreadable item only yields an error.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, and the receiver records only the
     * suffix.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app256721.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    private void setAs(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast carrying a category only matches a filter that lists it, so CATEGORY_DEFAULT
        // is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // as the screens start it
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio117323/radio_playlist_6");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the created service directly, so the work runs on the test
        // thread before setAs returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered from the main looper, so idling it fills heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATracksFileAsTheNotificationSound() throws Exception {
        File track = File.createTempFile("chime", ".mp3");
        // These bytes are only compared back, byte for byte, with what the service stored.
        byte[] audio = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64, 1, 2, 3};
        Files.write(track.toPath(), audio);

        setAs(new AudioItem("Chime", track.toURI().toString(), "", TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", heard.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // With one spare byte, a stored sound longer than audio would make read return more
            // than audio.length and fail.
            byte[] copy = new byte[audio.length + 1];
            assertEquals(audio.length, in.read(copy));
            assertArrayEquals(audio, Arrays.copyOf(copy, audio.length));
        }
    }

    @Test
    public void anItemItCantReadIsAnError() {
        // The service cannot open this path as a file, so it broadcasts ERROR and leaves the alarm
        // sound unset.
        setAs(new AudioItem("Gone", "missing-in-assets.mp3", "", TrackType.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", heard.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
