package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Radio28383 as a user drives it, its stations on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio28383Test {
    private static final List<String> STATIONS = Arrays.asList("radio28383 (1)", "radio28383 (2)", "Radio 28383 Talk", "Radio 28383 Ident");

    @Rule
    public final StationDevice device = new StationDevice();
    private ActivityController<Radio28383> controller;
    private RecyclerView list;
    private int expansions;

    @Before
    public void openTheScreen() throws Exception {
        IntentFilter expanded = new IntentFilter(Radio28383_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.audioService).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expansions++;
            }
        }, expanded);
        open();
    }

    private void open() throws InterruptedException {
        controller = device.launch(Radio28383.class);
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        device.runUntil(() -> list.getChildCount() == STATIONS.size());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> stationsShown() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.row_title));
        return titles;
    }

    @Test
    public void opensWithItsStationsThePlsExpandedIntoItsStreams() {
        assertEquals(1, expansions);
        assertEquals(STATIONS, stationsShown());
        assertEquals("Talk around the clock", text(list.getChildAt(2), R.id.row_description));
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        View screen = controller.get().getWindow().getDecorView();
        list.getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals("http://localhost:8000/stream/radio28383-talk", device.audioService.getCurrentItem().uri);
        assertEquals("Radio 28383 Talk", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOnALiveStationShowsItsSongTitleAndListeners() throws Exception {
        try (InputStream listening = new URL("http://localhost:8000/stream/radio28383-2").openStream()) {
            listening.read();
            list.getChildAt(1).performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu).clickOnItem(0);
            device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("radio28383 (2)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\nPeak listeners: "));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The station's live channels", text(info, R.id.description_text));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        controller.pause().stop().destroy();
        device.runUntil(() -> true);
        open();
        assertEquals(1, expansions);
        assertEquals(STATIONS, stationsShown());
    }
}
