/*
 * Exercises Radio87635 the way its sibling station tests do. Setup records playlist broadcasts and
 * opens the screen at four rows, then each test checks the first open, playing and stopping, track
 * info, or a reopen. nowPlaying reads the track title through the window's decor view. Unlike some
 * siblings, it has no mode-cycling test.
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
public class Radio87635Test {
    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio87635> controller;
    private Radio87635 screen;

    @Before
    public void openTheScreen() throws Exception {
        // This manager exposes its broadcast prefix through getPrefix.
        heard = device.hear(Radio87635_PlaylistManager.getPrefix() + "broadcast.");
        open();
    }

    private void open() throws InterruptedException {
        controller = device.open(Radio87635.class, 4);
        screen = controller.get();
    }

    private String nowPlaying() {
        // An empty result means nothing is playing; after stop the title is blanked.
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // Rows 0 and 1 are the PLS's two streams; rows 2 and 3 are the jazz station and the ident.
        assertEquals(Arrays.asList("radio87635 (1)", "radio87635 (2)", "Radio 87635 Jazz", "Radio 87635 Ident"), rowTitles(screen));
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        list(screen).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Radio 87635 Jazz", nowPlaying());
        // The uri confirms the service plays the jazz row's own stream, not just that something
        // plays.
        assertEquals("http://localhost:8000/stream/radio87635-jazz", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", nowPlaying());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        // Row 1 is "radio87635 (2)". The open listener on its stream url makes the dialog report
        // one listener.
        View info = device.trackInfo(screen, 1, "http://localhost:8000/stream/radio87635-2");
        assertEquals("radio87635 (2)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        // Clearing heard drops the first open's three broadcasts so only the reload is checked.
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // After the reload only the last row, index 3 of four, is checked.
        assertEquals("Radio 87635 Ident", text(list(screen).getChildAt(3), R.id.row_title));
    }
}
