/*
 * UI tests for the Radio117323 screen, run through the StationDevice rule, which opens the
 * activity, records playlist-manager broadcasts and gives access to the audio service. Each test
 * opens the screen fresh, and heard holds the broadcast names sent since then: the first open
 * shows the list expanded and saved, and a reopen shows it loaded from the saved file. Tests tap
 * rows, buttons and toolbar menu items, then use runUntil to wait for the service or the
 * broadcasts to reach the expected state.
 */
package com.mivorio.dev137436.app256721;

import static com.mivorio.dev137436.app256721.StationDevice.list;
import static com.mivorio.dev137436.app256721.StationDevice.rowTitles;
import static com.mivorio.dev137436.app256721.StationDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio117323Test {
    @Rule
    public final StationDevice device = new StationDevice();
    private List<String> heard;
    private ActivityController<Radio117323> controller;
    private Radio117323 screen;

    @Before
    public void openTheScreen() throws Exception {
        // Listening starts before the screen opens, so the broadcasts from its first load are
        // caught; entries are the action names after "broadcast.".
        heard = device.hear(Radio117323_PlaylistManager.getPrefix() + "broadcast.");
        open();
    }

    private void open() throws InterruptedException {
        // open serves both the first open and a reopen after close, each time replacing the
        // controller and screen.
        controller = device.open(Radio117323.class, 4);
        screen = controller.get();
    }

    private String nowPlaying() {
        // Reads the now-playing title from the decor view rather than from a list row.
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensWithTheStationsListedThePlsExpandedIntoItsStreams() {
        // The first open finds no saved file, so the list is expanded from the PLS and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The PLS's two streams are listed first, followed by the other two tracks.
        assertEquals(Arrays.asList("radio117323 (1)", "radio117323 (2)", "Radio 117323 News", "Radio 117323 Ident"), rowTitles(screen));
        assertEquals("Radio 117323", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void tappingAStationPlaysItAndStopStopsIt() throws Exception {
        // Row 2 is the news stream; runUntil waits because playback does not start within the
        // click.
        list(screen).getChildAt(2).performClick();
        device.runUntil(() -> device.audioService.isPlaying());
        // While playing, pause is shown and play is hidden; stop reverses this and blanks the
        // title.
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
        // The info view for row 0 joins the row title with the song the station reports, plus a
        // station block with listener counts, max listeners and bitrate.
        View info = device.trackInfo(screen, 0, "http://localhost:8000/stream/radio117323-1");
        assertEquals("radio117323 (1)\n\nMivorio Sessions - Evening Mix", text(info, R.id.title_text));
        String station = text(info, R.id.shoutcast_text);
        // Only the start and end of the station text are checked, and the full text is passed as
        // the failure message.
        assertTrue(station, station.startsWith("Station is online\nListeners: 1 (1 unique)\n"));
        assertTrue(station, station.endsWith("\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // Cleared so that only the refresh's broadcasts are compared.
        heard.clear();
        assertTrue(options().performIdentifierAction(R.id.refresh, 0));
        // Refresh expands its action view at once and collapses it once the save broadcast
        // arrives; the list still has four rows afterwards.
        assertTrue(options().findItem(R.id.refresh).isActionViewExpanded());
        device.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(options().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatChoicesAreStored() {
        // Menu choices are stored as enum names under PLAYLIST_MODE and REPEAT_MODE in the
        // activity's preferences.
        options().performIdentifierAction(R.id.shuffle_mode_on, 0);
        options().performIdentifierAction(R.id.repeat_mode_all, 0);
        SharedPreferences preferences = screen.getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        String file = "http://localhost:8000/files/radio117323-ident.mp3";
        // Tags are registered on the shadow retriever for the ident file's URL before row 3's info
        // is opened.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        View info = device.trackInfo(screen, 3, file);
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
    }

    @Test
    public void theIndicatorsCycleTheModesAndTheReopenedListKeepsThem() throws Exception {
        // cycleModes steps the screen's mode indicators and returns what it saw, compared with
        // MODE_CYCLE; after a close and reopen, the manager's playlist must still hold the modes.
        assertEquals(StationDevice.MODE_CYCLE, device.cycleModes(screen));
        device.close(controller);
        open();
        StationDevice.assertCycledModesKept(Radio117323_PlaylistManager.getPlaylist());
    }

    @Test
    public void reopeningTheScreenReloadsTheSavedList() throws Exception {
        device.close(controller);
        // Cleared after closing, so heard holds only the reopen's broadcasts: a load of the saved
        // file, then a save.
        heard.clear();
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        // Row 3's title shows that the reloaded list kept its order.
        assertEquals("Radio 117323 Ident", text(list(screen).getChildAt(3), R.id.row_title));
    }
}
