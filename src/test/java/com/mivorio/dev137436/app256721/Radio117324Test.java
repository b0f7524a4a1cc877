/*
 * Drives the Radio117324 screen under Robolectric through the StationDevice rule. Before each test
 * it starts recording the playlist manager's broadcasts, then launches the screen and waits until
 * the list shows four rows. The tests check the broadcast order on a first open and on a reopen,
 * that a row plays and stop stops it, the track-info dialog for a live stream, and that shuffle
 * and repeat modes survive a reopen. heard keeps growing as broadcasts arrive, so tests that
 * reopen clear it first.
 */
package com.mivorio.dev137436.app256721;

import static com.mivorio.dev137436.app256721.StationDevice.list;
import static com.mivorio.dev137436.app256721.StationDevice.rowTitles;
import static com.mivorio.dev137436.app256721.StationDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio117324Test {
    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio117324> controller;
    private Radio117324 screen;

    @Before
    public void openTheScreen() throws Exception {
        // hear must come before open so the broadcasts sent while the screen first loads are
        // caught. Only the part of each action after the prefix is recorded.
        heard = device.hear(Radio117324_PlaylistManager.getActionPrefix() + "broadcast.");
        open();
    }

    private void open() throws InterruptedException {
        // 4 is the row count open waits for, matching the four titles the tests expect.
        controller = device.open(Radio117324.class, 4);
        screen = controller.get();
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        // A first open finds no saved list, expands the PLS and then saves the result, in that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("radio117324 (1)", "radio117324 (2)", "Radio 117324 Talk", "Radio 117324 Ident"), rowTitles(screen));
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        // Row 2 is "Radio 117324 Talk". runUntil pumps the main looper and any started services
        // until the bound AudioService reports playing.
        list(screen).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Radio 117324 Talk", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The played uri is the talk station's live stream on the local server at port 8000.
        assertEquals("http://localhost:8000/stream/radio117324-talk", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        View info = device.trackInfo(screen, 2, "http://localhost:8000/stream/radio117324-talk");
        assertEquals("Radio 117324 Talk\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        // Only the start and end of the station text are fixed; the lines between are not checked.
        // Passing station as the message prints the whole text on failure.
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("Talk around the clock", text(info, R.id.description_text));
    }

    @Test
    public void theIndicatorsCycleTheModesAndTheReopenedListKeepsThem() throws Exception {
        assertEquals(StationDevice.MODE_CYCLE, device.cycleModes(screen));
        // close pauses, stops and destroys the screen and runs what that sets off, so the modes
        // are stored before the reopened screen reads them.
        device.close(controller);
        open();
        StationDevice.assertCycledModesKept(Radio117324_PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        // Clearing heard lets the assertion below see only the second open's broadcasts.
        heard.clear();
        open();
        // A reopen loads the saved list and saves it again, with no expansion.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("radio117324 (1)", "radio117324 (2)", "Radio 117324 Talk", "Radio 117324 Ident"), rowTitles(screen));
    }
}
