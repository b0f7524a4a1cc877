/*
 * Tests Playlist.Expander and Playlist.Loader: expanding a PLS entry by fetching it from a local
 * StationServer, a failed or cancelled expansion, a save followed by a load, and a load of a
 * missing file. The save test also checks the loader's timestamp against the maximum-age rule the
 * managers apply, which rejected rebuilds here.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderLoaderTest {
    /**
     * One day in milliseconds, the maximum age used in the timestamp checks.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two entries, a PLS at the server's base URL and a FILE; the test below expects the PLS to
     * give way to the two streams it lists, for three items in all.
     */
    private static Playlist.Expander expandStation(String base) {
        return new Playlist.Expander("Radio117323", "Radio 117323").expand(
                new String[] {base + "/radio117323.pls", base + "/files/radio117323-ident.mp3"},
                new String[] {"Radio 117323", "Ident"},
                new String[] {"Live", "Jingle"},
                new String[] {"PLS", "FILE"});
    }

    @Test
    public void expandReplacesThePlsByTheStreamsItNames() throws IOException {
        // The server is started on port 0 and its port is read back, so the base URL follows
        // whatever port it reports.
        StationServer server = new StationServer(0).start();
        try {
            String base = "http://localhost:" + server.getPort();
            Playlist playlist = expandStation(base).build();
            assertEquals("Radio117323", playlist.id);
            assertEquals(3, playlist.size());
            AudioItem first = playlist.getItem(0);
            // The first PLS stream becomes a STREAM item titled from the PLS, and it keeps the
            // input's "Live" description.
            assertEquals(base + "/stream/radio117323-1", first.uri);
            assertEquals("radio117323 (1)", first.title);
            assertEquals("Live", first.description);
            assertEquals(TrackType.STREAM, first.type);
            assertEquals(base + "/stream/radio117323-2", playlist.getItemUri(1));
            assertEquals("Ident", playlist.getItem(2).title);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void expandGivesNoPlaylistWhenTheServerIsNotThereOrWhenCancelled() throws IOException {
        StationServer server = new StationServer(0).start();
        String base = "http://localhost:" + server.getPort();
        // Stopping the server before expanding leaves the base URL with nothing listening, so the
        // PLS fetch fails.
        server.stop();

        Playlist.Expander failed = expandStation(base);
        // A failed expansion builds null and ends neither running nor cancelled, which tells it
        // apart from the cancelled case below.
        assertNull(failed.build());
        assertFalse(failed.isRunning());
        assertFalse(failed.isCancelled());

        Playlist.Expander cancelled = new Playlist.Expander("Radio117323", "Radio 117323");
        // A new Expander with no expand call is pending; cancelling it makes build return null and
        // marks it cancelled.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savedPlaylistLoadsBackWithTheTimeItWasSaved() throws IOException {
        Playlist.Expander expander = new Playlist.Expander("Radio117323", "Radio 117323");
        // Path and play mode are set before expanding and must come back after the load as folder
        // and playMode.
        expander.path = "Radio117323/radio_playlist_6";
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        Playlist saved = expander.expand(new String[] {"http://localhost:8000/stream/radio117323-news", "ident.mp3"},
                new String[] {"News", "Ident"}, new String[] {"Live", "Jingle"}, new String[] {"STREAM", "FILE"})
                .build();
        // Index 1 selects the FILE entry, which is checked after the load through the current
        // item's type.
        saved.setCurrentIndex(1);
        // The times taken before and after the save bound the timestamp the loader reads back.
        long before = System.currentTimeMillis();
        new Playlist.Loader(saved).save(context, "Radio117323_playlist.json");
        long after = System.currentTimeMillis();

        // A fresh Loader built without a playlist, used only to read the file.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "Radio117323_playlist.json");
        assertFalse(loader.hasFailed());
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isEquivalent(saved));
        assertEquals("Radio117323/radio_playlist_6", loaded.folder);
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(TrackType.FILE, loaded.getCurrentItem().type);

        // the managers' rule: a positive maximum age rejects a file too old or dated in the future
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        // Just after the save, the age is within a day; one millisecond past a day, or any time
        // before the save, is rejected, and a maximum of 0 turns the check off.
        assertFalse(rejected(after, loader, DAY));
        assertTrue(rejected(after + DAY + 1, loader, DAY));
        assertTrue(rejected(before - 1, loader, DAY));
        assertFalse(rejected(after + DAY + 1, loader, 0L));
    }

    private static boolean rejected(long now, Playlist.Loader loader, long maxAgeMillis) {
        // A negative age means the file is dated after now.
        long age = now - loader.timestamp;
        return maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis);
    }

    @Test
    public void loadingAMissingFileFails() throws IOException {
        Playlist.Loader loader = new Playlist.Loader();
        try {
            loader.load(context, "Radio117323_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // The failure flag is set even though load threw.
            assertTrue(loader.hasFailed());
        }
    }
}
