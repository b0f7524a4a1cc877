package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio87637Test {
    private static final String PREFIX = Radio87637_PlaylistManager.getPackagePrefix() + "broadcast.";

    @Rule
    public final StationDevice device = new StationDevice();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Radio87637> controller;
    private Radio87637 screen;

    @Before
    public void openTheScreen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"))
            filter.addAction(PREFIX + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.audioService).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        open();
    }

    private void open() throws InterruptedException {
        controller = device.launch(Radio87637.class);
        screen = controller.get();
        device.runUntil(() -> list().getChildCount() == 4);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The time display's visibility at each of two blink periods (half a second each). */
    private List<Integer> timeOverASecond() {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            rows.add(text(list().getChildAt(i), R.id.row_title));
        assertEquals(Arrays.asList("radio87637 (1)", "radio87637 (2)", "Radio 87637 Jazz", "Radio 87637 Ident"), rows);
    }

    @Test
    public void tappingAStationPlaysItTheTimeBlinksOnlyWhilePausedAndStopStopsIt() throws Exception {
        List<Integer> steady = Arrays.asList(View.VISIBLE, View.VISIBLE);
        list().getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals("Radio 87637 Jazz", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(steady, timeOverASecond());

        screen.findViewById(R.id.pause).performClick();
        device.runUntil(() -> device.audioService.isPaused());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), timeOverASecond());

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(steady, timeOverASecond());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        try (InputStream listener = new URL("http://localhost:8000/stream/radio87637-1").openStream()) {
            listener.read();
            list().getChildAt(0).performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
            shadowOf(contextMenu).clickOnItem(0);
            device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("radio87637 (1)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        controller.pause().stop().destroy();
        device.runUntil(() -> true);
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("Radio 87637 Ident", text(list().getChildAt(3), R.id.row_title));
    }
}
