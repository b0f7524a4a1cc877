/*
 * Runs Radio87636 through StationDevice the way its sibling station tests do: record broadcasts,
 * open at four rows, then act. It also checks the toolbar title on open and that the play and
 * pause buttons swap visibility on both play and stop. Track info is taken on row 0, the first
 * stream of the expanded PLS. A mode cycle is checked to be reloaded from the manager's current
 * playlist after a reopen.
 */
package com.mivorio.dev137436.app256721;

import static com.mivorio.dev137436.app256721.StationDevice.list;
import static com.mivorio.dev137436.app256721.StationDevice.rowTitles;
import static com.mivorio.dev137436.app256721.StationDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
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
public class Radio87636Test {
    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio87636> controller;
    private Radio87636 screen;

    @Before
    public void openTheScreen() throws Exception {
        // This manager's broadcast prefix comes from getPackagePrefix.
        heard = device.hear(Radio87636_PlaylistManager.getPackagePrefix() + "broadcast.");
        open();
    }

    private void open() throws InterruptedException {
        controller = device.open(Radio87636.class, 4);
        screen = controller.get();
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The last row here is "Radio 87636 Intro", where the sibling screens have an ident.
        assertEquals(Arrays.asList("radio87636 (1)", "radio87636 (2)", "Radio 87636 Jazz", "Radio 87636 Intro"), rowTitles(screen));
        // The toolbar title is the screen's name as shown on open.
        assertEquals("Radio 87636", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        list(screen).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, play is GONE and pause VISIBLE; stop reverses both.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Radio 87636 Jazz", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("http://localhost:8000/stream/radio87636-jazz", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping also blanks the track title.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        // Row 0 is "radio87636 (1)", matched by the radio87636-1 stream the listener opens.
        View info = device.trackInfo(screen, 0, "http://localhost:8000/stream/radio87636-1");
        assertEquals("radio87636 (1)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void theIndicatorsCycleTheModesAndTheReopenedListKeepsThem() throws Exception {
        // Seven taps leave shuffle on and repeat on one track, as MODE_CYCLE's last entries show.
        assertEquals(StationDevice.MODE_CYCLE, device.cycleModes(screen));
        device.close(controller);
        open();
        // The reopened screen's playlist is read through the manager's static getCurrentPlaylist.
        StationDevice.assertCycledModesKept(Radio87636_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        // Clearing heard before reopening limits the assertion below to the reload's broadcasts.
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // After the reload only the last row is checked, by its title.
        assertEquals("Radio 87636 Intro", text(list(screen).getChildAt(3), R.id.row_title));
    }
}
