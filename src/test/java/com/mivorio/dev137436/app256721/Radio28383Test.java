/*
 * Launches Radio28383 through StationDevice before each test and checks its rows, playing and
 * stopping a station, the track-info dialog, and modes kept across a reopen. Unlike the sibling
 * station tests, it counts PLAYLIST_EXPANDED broadcasts instead of checking the whole sequence. It
 * reaches the screen only through controller, calling get() each time so that a reopen is picked
 * up. heard is registered once in setup and never cleared, so it spans every open within a test.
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
import java.util.Collections;
import java.util.List;

/** Radio28383 as a user drives it, its stations on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio28383Test {
    /**
     * These are the expected row titles in list order. Their count is also the row count open
     * waits for.
     */
    private static final List<String> STATIONS = Arrays.asList("radio28383 (1)", "radio28383 (2)", "Radio 28383 Talk", "Radio 28383 Ident");

    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio28383> controller;

    @Before
    public void openTheScreen() throws Exception {
        // The broadcast prefix here is the manager's PREFS_NAME plus "broadcast.".
        heard = device.hear(Radio28383_PlaylistManager.PREFS_NAME + "broadcast.");
        controller = device.open(Radio28383.class, STATIONS.size());
    }

    /**
     * Counts expansions among everything heard since setup. A reopen that loads the saved list
     * adds none.
     */
    private int expansions() {
        return Collections.frequency(heard, "PLAYLIST_EXPANDED");
    }

    @Test
    public void opensWithItsStationsThePlsExpandedIntoItsStreams() {
        assertEquals(1, expansions());
        assertEquals(STATIONS, rowTitles(controller.get()));
        // Row 2's description is read from the row view itself, without opening a dialog.
        assertEquals("Talk around the clock", text(list(controller.get()).getChildAt(2), R.id.row_description));
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        // The decor view holds the player controls and the track title, so the lookups below go
        // through it.
        View screen = controller.get().getWindow().getDecorView();
        list(controller.get()).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals("http://localhost:8000/stream/radio28383-talk", device.audioService.getCurrentItem().uri);
        assertEquals("Radio 28383 Talk", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        // Stopping blanks the track title.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOnALiveStationShowsItsSongTitleAndListeners() throws Exception {
        // Row 1 is the second stream, "radio28383 (2)". The listener is opened on that stream's
        // url so the dialog counts one listener.
        View info = device.trackInfo(controller.get(), 1, "http://localhost:8000/stream/radio28383-2");
        assertEquals("radio28383 (2)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        // For this screen, a peak listeners line must follow the listener count directly.
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\nPeak listeners: "));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The station's live channels", text(info, R.id.description_text));
    }

    @Test
    public void theIndicatorsCycleTheModesAndTheReopenedListKeepsThem() throws Exception {
        assertEquals(StationDevice.MODE_CYCLE, device.cycleModes(controller.get()));
        device.close(controller);
        // controller must be reassigned, because the assertions that follow read the new screen
        // through it.
        controller = device.open(Radio28383.class, STATIONS.size());
        StationDevice.assertCycledModesKept(Radio28383_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        controller = device.open(Radio28383.class, STATIONS.size());
        // The count is still 1: the first open expanded the PLS and the reopen only loaded the
        // saved list.
        assertEquals(1, expansions());
        assertEquals(STATIONS, rowTitles(controller.get()));
    }
}
