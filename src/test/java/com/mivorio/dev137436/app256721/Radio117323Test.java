package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
public class Radio117323Test {
    private static final String PREFIX = Radio117323_PlaylistManager.getPrefix() + "broadcast.";

    @Rule
    public final StationDevice device = new StationDevice();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Radio117323> controller;
    private Radio117323 screen;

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
        controller = device.launch(Radio117323.class);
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
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            rows.add(text(list().getChildAt(i), R.id.row_title));
        assertEquals(Arrays.asList("radio117323 (1)", "radio117323 (2)", "Radio 117323 News", "Radio 117323 Ident"), rows);
        assertEquals("Radio 117323", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        list().getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Radio 117323 News", nowPlaying());
        assertEquals("http://localhost:8000/stream/radio117323-news", device.audioService.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        device.runUntil(() -> device.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", nowPlaying());
    }

    @Test
    public void trackInfoOnALiveStationShowsTheStationsSongTitleAndListeners() throws Exception {
        try (InputStream listener = new URL("http://localhost:8000/stream/radio117323-1").openStream()) {
            listener.read();
            list().getChildAt(0).performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
            shadowOf(contextMenu).clickOnItem(0);
            device.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("radio117323 (1)\n\nMivorio Sessions - Evening Mix", text(info.getWindow().getDecorView(), R.id.title_text));
        String station = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        heard.clear();
        assertTrue(options().performIdentifierAction(R.id.refresh, 0));
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        device.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatChoicesAreStored() {
        options().performIdentifierAction(R.id.shuffle_mode_on, 0);
        options().performIdentifierAction(R.id.repeat_mode_all, 0);
        SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", 0);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        controller.pause().stop().destroy();
        device.runUntil(() -> true);
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("Radio 117323 Ident", text(list().getChildAt(3), R.id.row_title));
    }
}
