/*
 * Exercises Radio117323_PlaylistManager's LOAD, EXPAND and SAVE actions, each handled by a fresh
 * manager instance, and checks the local broadcasts they send as action name plus status. The
 * manager's playlist is reached through static methods, so it is shared across instances: the test
 * seeds it with setPlaylist before expanding and clears it before reloading. A load is judged
 * against a maximum age, so the last load, with a 1 ms limit after a short sleep, reports STALE.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix plus "broadcast." and a name; handle strips the prefix, so
     * entries read "broadcast.NAME".
     */
    private static final String PREFIX = Radio117323_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.mivorio.dev137436.app256721.PlaylistManager.extra.";
    private static final String FILE = "Radio117323_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        StationDevice.startStation();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Has a fresh manager handle the intent, as the IntentService would, and returns the broadcasts it sent. */
    private String handle(String action, Intent intent) {
        intent.setAction(PREFIX + "action." + action);
        // onHandleIntent is called directly on the test thread, and idling the looper afterwards
        // delivers the local broadcasts it queued.
        Robolectric.buildIntentService(Radio117323_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Each broadcast becomes its suffix, an optional status and a semicolon, e.g.
            // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND;".
            sent.append(broadcast.getAction().substring(PREFIX.length())).append(status != null ? " " + status : "").append(';');
        }
        // Cleared so that each call reports only its own broadcasts.
        broadcasts.clear();
        return sent.toString();
    }

    private String load(long maxAge) {
        // maxAge is in milliseconds: one day for normal loads, 1 ms to force staleness.
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws InterruptedException {
        // No file has been saved yet, so the first load reports NOT_FOUND.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND;", load(86400000L));

        // as Radio117323.expandPlaylist()
        Playlist.Expander stub = new Playlist.Expander(app);
        stub.path = "Radio117323/radio_playlist_6";
        stub.ownerClassName = "com.mivorio.dev137436.app256721.Radio117323";
        Radio117323_PlaylistManager.setPlaylist(stub.build());
        // EXPAND reads the four resource arrays, and with SAVE_AFTER_EXPANDING it saves at once,
        // giving two broadcasts in that order.
        assertEquals("broadcast.PLAYLIST_EXPANDED;broadcast.PLAYLIST_SAVED;", handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio117323_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio117323_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio117323_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio117323_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Radio117323_PlaylistManager.getPlaylist();
        // The arrays' PLS entry expands into two streams ahead of the other entries, giving four
        // items.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8000/stream/radio117323-1", expanded.getItemUri(0));
        assertEquals("http://localhost:8000/stream/radio117323-2", expanded.getItemUri(1));
        assertEquals("Radio 117323 Ident", expanded.getItem(3).title);

        assertEquals("broadcast.PLAYLIST_SAVED;", handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(LoadStatus.SAVED, Radio117323_PlaylistManager.getStatus(app));

        // Clearing the shared playlist makes the next load come from the file; the loaded id
        // equals the owner class name set on the stub.
        Radio117323_PlaylistManager.setPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED;", load(86400000L));
        assertEquals(stub.ownerClassName, Radio117323_PlaylistManager.getPlaylist().id);
        assertEquals(4, Radio117323_PlaylistManager.getPlaylist().size());

        // Sleeping 5 ms makes the saved file older than the 1 ms limit.
        Thread.sleep(5);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE;", load(1L));
    }
}
