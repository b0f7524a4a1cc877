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

@RunWith(RobolectricTestRunner.class)
public class Radio117324Test {
    private static final String PREFIX = Radio117324_PlaylistManager.getActionPrefix() + "broadcast.";

    @Rule
    public final StationDevice device = new StationDevice();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Radio117324> controller;
    private Radio117324 screen;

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
        controller = device.launch(Radio117324.class);
        screen = controller.get();
        device.runUntil(() -> list().getChildCount() == 4);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i), R.id.row_title));
        return rows;
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("radio117324 (1)", "radio117324 (2)", "Radio 117324 Talk", "Radio 117324 Ident"), rows());
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        list().getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Radio 117324 Talk", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("http://localhost:8000/stream/radio117324-talk", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        try (InputStream listener = new URL("http://localhost:8000/stream/radio117324-talk").openStream()) {
            listener.read();
            list().getChildAt(2).performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
            shadowOf(contextMenu).clickOnItem(0);
            device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Radio 117324 Talk\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("Talk around the clock", text(info, R.id.description_text));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        controller.pause().stop().destroy();
        device.runUntil(() -> true);
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("radio117324 (1)", "radio117324 (2)", "Radio 117324 Talk", "Radio 117324 Ident"), rows());
    }
}
