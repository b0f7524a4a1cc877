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

@RunWith(RobolectricTestRunner.class)
public class Radio87635Test {
    private static final String PREFIX = Radio87635_PlaylistManager.getPrefix() + "broadcast.";

    @Rule
    public final StationDevice device = new StationDevice();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Radio87635> controller;
    private Radio87635 screen;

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
        controller = device.launch(Radio87635.class);
        screen = controller.get();
        device.runUntil(() -> list().getChildCount() == 4);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String nowPlaying() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            rows.add(text(list().getChildAt(i), R.id.row_title));
        assertEquals(Arrays.asList("radio87635 (1)", "radio87635 (2)", "Radio 87635 Jazz", "Radio 87635 Ident"), rows);
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        list().getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Radio 87635 Jazz", nowPlaying());
        assertEquals("http://localhost:8000/stream/radio87635-jazz", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", nowPlaying());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        try (InputStream listener = new URL("http://localhost:8000/stream/radio87635-2").openStream()) {
            listener.read();
            list().getChildAt(1).performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
            shadowOf(contextMenu).clickOnItem(0);
            device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("radio87635 (2)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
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
        assertEquals("Radio 87635 Ident", text(list().getChildAt(3), R.id.row_title));
    }
}
