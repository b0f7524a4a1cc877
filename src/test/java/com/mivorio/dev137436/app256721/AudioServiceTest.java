/*
 * Drives AudioService through its start-command intents under Robolectric and checks the local
 * broadcasts it sends, its state and its playlist position. Before each test, setUp registers
 * three fake 60-second media sources for the track URLs and a receiver that records each broadcast
 * as its action suffix plus its first present detail extra. The tests then send play, pause, next
 * or stop intents and run the main looper so that queued work and simulated playback time take
 * effect. takeEvents drains the recorded list, so each assertion sees only the broadcasts since
 * the previous drain. One test saves a playlist and runs the playlist manager by hand to check
 * that play waits for the manager's load.
 */
package com.mivorio.dev137436.app256721;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These prefixes are joined with a name to form the service's action, extra and broadcast
     * strings; the receiver strips BROADCAST from each action, so recorded events read as the bare
     * name, e.g. "STATE_CHANGED".
     */
    private static final String ACTION = "com.mivorio.dev137436.app256721.audio.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app256721.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app256721.broadcast.";
    /**
     * Track i uses this URL with i appended; setUp registers fake media only for indices 0 to 2,
     * which covers the largest playlist built here.
     */
    private static final String URL = "http://localhost:8000/files/track";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper, in delivery order,
     * and emptied by takeEvents.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Each source gets a 60000 ms duration and a 0 preparation delay, so a prepare completes
        // as soon as the looper idles and a track ends after 60 simulated seconds.
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"))
            filter.addAction(BROADCAST + name);
        // An intent's categories must all be in the filter, so adding the default category lets
        // broadcasts that carry it match as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only one detail is kept, tried in the order state, now-playing text, error
                // message; a broadcast with none of these, such as POSITION_CHANGED or
                // TRACK_CHANGED, is recorded by name alone.
                String detail = intent.getStringExtra(EXTRA + "STATE");
                if (detail == null)
                    detail = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (detail == null)
                    detail = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                events.add(intent.getAction().substring(BROADCAST.length()) + (detail != null ? " " + detail : ""));
            }
        }, filter);
        // The service is created but never started or bound; tests feed it intents by calling
        // onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds FILE tracks whose titles double as descriptions; for example, size 2 gives "Track 0"
     * and "Track 1" at URL+0 and URL+1.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = URL + i;
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        return new Playlist.Expander(id, "Test").expand(files, titles, titles, types).build();
    }

    /** Sends an intent the way the screens do and lets the main looper run. */
    private void send(String action, int trackIndex) {
        // Every intent carries a track index and player type 3, with flags 0 and start id 1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 3), 0, 1);
        // Runs the posted main-looper work so that broadcasts are delivered before the caller
        // reads events.
        idle();
    }

    private static void idle() {
        // idle runs only tasks that are already due; tests that need playback time to pass use
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents() {
        // Copies before clearing, so the returned list is not changed by later broadcasts.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeAndStop() {
        service.setPlaylist(playlist("test", 3));
        service.setAutoPlay(false);
        send(service.getPlayAction(), 1);
        // Starting track 1 gives the track change, its title, Preparing, and then Playing once the
        // zero-delay prepare completes during idle.
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), takeEvents());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        // Two simulated seconds of playback give a position of 2000 ms, because the shadow player
        // advances with the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, service.getPosition());

        send(service.getPauseAction(), 0);
        // Pausing also reports the position, with no detail extra.
        assertEquals(asList("STATE_CHANGED Paused", "POSITION_CHANGED"), takeEvents());
        send(service.getPlayAction(), 1);
        // Playing after a pause reports only Playing, with no track change or new title.
        assertEquals(asList("STATE_CHANGED Playing"), takeEvents());

        send(service.getStopAction(), 0);
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), takeEvents());
        // Stop resets the position to -1 and the text to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAtTheEndOfTheListFollowsTheRepeatMode() {
        // Every repeat mode runs against the same service, with the playlist reset to two tracks
        // each time and play started on the last track, index 1.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setPlaylist(playlist("test", 2));
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            send(service.getNextAction(), 0);
            // Only OFF stops at the end, staying on index 1 in state Stopped; the other modes wrap
            // to index 0 and keep playing.
            boolean stops = mode == Playlist.RepeatMode.OFF;
            assertEquals(mode.name(), stops ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing,
                    service.getState());
            assertEquals(mode.name(), stops ? 1 : 0, service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void aFinishedTrackGivesWayToTheNextOnlyWithAutoPlay() {
        service.setPlaylist(playlist("test", 2));
        send(service.getPlayAction(), 0);
        // 61 seconds is longer than the 60000 ms track, so track 0 completes and, with auto-play
        // not turned off, track 1 starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Track 1", service.getCurrentItem().title);

        service.setAutoPlay(false);
        // Once auto-play is off, the completion of track 1 stops playback instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAPlaylistNotHeldYetWaitsForItsManagersLoad() throws IOException {
        // The playlist is saved under the file name the manager loads, and the service is never
        // given it, so a play request has to go through the manager.
        Playlist saved = playlist("saved", 2);
        new Playlist.Loader(saved).save(app, "Radio117323_playlist.json");
        Intent loadIntent = Radio117323_PlaylistManager.createLoadIntent(app, "Radio117323_playlist.json");
        // Besides the track, the play intent names the wanted playlist id, the manager prefix, the
        // expected title and a PendingIntent that starts the manager's load.
        service.onStartCommand(new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio117323_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "Track 1")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0)), 0, 1);
        idle();
        // Until the load arrives, the service holds no playlist and sends no broadcasts.
        assertNull(service.getPlaylist());
        assertTrue(takeEvents().isEmpty());

        // Firing the PendingIntent is recorded by Robolectric as a started service, and its action
        // matches the load intent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), sent.getAction());
        // Running the manager by hand performs the load; after idle, the service holds the saved
        // playlist, is on the track titled "Track 1" and is playing.
        Robolectric.buildIntentService(Radio117323_PlaylistManager.class).create().get().onHandleIntent(sent);
        idle();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMediaErrorStopsAndGivesError() {
        // This info raises MEDIA_ERROR_UNKNOWN 500 ms into playback and replaces the entry setUp
        // registered for source 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 0), info);
        service.setPlaylist(playlist("test", 1));
        send(service.getPlayAction(), 0);
        // Discards the start events so that only the error path is compared.
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The error gives three events in order: Stopped, the no_track text, and an error message
        // naming the track's title.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track", "ERROR Cannot play Track 0"),
                takeEvents());
    }
}
