/*
 * Drives Radio87637 like its sibling station tests and adds checks on the current-time display,
 * which blinks only while paused. timeOverASecond advances the main looper's clock in two
 * half-second steps and records the time view's visibility after each step. Playing and stopped
 * states must show it visible at both samples; paused must show it hidden and then shown.
 */
package com.mivorio.dev137436.app256721;

import static com.mivorio.dev137436.app256721.StationDevice.list;
import static com.mivorio.dev137436.app256721.StationDevice.rowTitles;
import static com.mivorio.dev137436.app256721.StationDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio87637Test {
    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio87637> controller;
    private Radio87637 screen;

    @Before
    public void openTheScreen() throws Exception {
        // This manager's broadcast prefix comes from getPackagePrefix.
        heard = device.hear(Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.");
        open();
    }

    private void open() throws InterruptedException {
        controller = device.open(Radio87637.class, 4);
        screen = controller.get();
    }

    /** The time display's visibility at each of two blink periods (half a second each). */
    private List<Integer> timeOverASecond() {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // idleFor moves Robolectric's main looper clock forward by 500 ms and runs whatever
            // falls due, so no real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("radio87637 (1)", "radio87637 (2)", "Radio 87637 Jazz", "Radio 87637 Ident"), rowTitles(screen));
    }

    @Test
    public void tappingAStationPlaysItTheTimeBlinksOnlyWhilePausedAndStopStopsIt() throws Exception {
        // steady means visible at both samples, with no blinking.
        List<Integer> steady = Arrays.asList(View.VISIBLE, View.VISIBLE);
        list(screen).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals("Radio 87637 Jazz", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, the time does not blink.
        assertEquals(steady, timeOverASecond());

        screen.findViewById(R.id.pause).performClick();
        device.runUntil(() -> device.audioService.isPaused());
        // While paused, starting from visible, the first 500 ms step hides the time and the second
        // shows it again: one toggle per half second.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), timeOverASecond());

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the blinking has ended and the time stays visible.
        assertEquals(steady, timeOverASecond());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        // Row 0 is "radio87637 (1)", with the listener on its radio87637-1 stream.
        View info = device.trackInfo(screen, 0, "http://localhost:8000/stream/radio87637-1");
        assertEquals("radio87637 (1)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // After the reload only the last row, index 3, is checked.
        assertEquals("Radio 87637 Ident", text(list(screen).getChildAt(3), R.id.row_title));
    }
}
