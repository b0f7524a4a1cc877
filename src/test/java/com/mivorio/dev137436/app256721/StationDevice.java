package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * The device's part for a station screen under Robolectric: the station stand-in on port 8000 (the station
 * arrays name http://localhost:8000/...), a media stack that knows the stations' sources, the screen's launcher
 * entry, and the services the screen binds and starts. Tests drive the screen; this only runs what a device runs.
 * Use it as a JUnit rule ({@code @Rule public final StationDevice device = new StationDevice();}).
 */
public final class StationDevice extends ExternalResource {
    /**
     * Each Robolectric sandbox loads its own copy of this class, so this can be null while another
     * copy's server holds the port.
     */
    private static StationServer station;

    /** The one AudioService the screens bind and start. */
    public final AudioService audioService;
    private final Application app = RuntimeEnvironment.getApplication();
    private int startId;

    public StationDevice() {
        // The server runs before any screen asks for a station.
        startStation();
        // ShadowMediaPlayer asks this provider about each data source it is given; the source's
        // URL is read from its private dataSource field.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(ReflectionHelpers.getField(source, "dataSource")));
        // One instance for every test step, so what the screen plays is what audioService reports.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // bindService for AudioService hands back this instance's binder, so the screen and the
        // test share it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** What the media stack finds at a source: the stand-in's streams are live, its files short, the rest missing. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(String url) {
        if (url.contains("/stream/")) {
            // A live stream has no duration; the stand-in ends it after 60 s, which the player hears as its end.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(60_000, 0);
            // Reported as -1 so the player sees no duration, as for a live stream.
            live.duration = -1;
            return live;
        }
        // the stand-in's files are 160 frames of 26 ms
        return url.contains("/files/") ? new ShadowMediaPlayer.MediaInfo(4_180, 0) : null;
    }

    /** Starts the station stand-in on port 8000, once per JVM. */
    public static synchronized void startStation() {
        // Synchronized with the null check, this copy of the class starts the server at most once.
        if (station == null) {
            try {
                station = new StationServer(StationServer.DEFAULT_PORT).start();
            } catch (BindException inUse) {
                // a test class in another Robolectric sandbox (its own copy of this class) started it
            } catch (IOException e) {
                // Any other I/O failure fails the test's setup.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The app's process ends: Robolectric resets Android after a test, but not the support library's broadcast manager. */
    @Override
    protected void after() {
        // Cleared so the next test gets a new manager; otherwise receivers from earlier tests stay
        // registered and their heard lists keep growing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Builds the screen as its launcher icon starts it: the MAIN/LAUNCHER entry of that activity class. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setPackage limits the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                // setup() takes the activity through create, start, resume and visible, as a
                // launch does.
                return Robolectric.buildActivity(screen, launcher.setClassName(app, entry.activityInfo.name)).setup();
            }
        }
        throw new AssertionError(screen.getName() + " is no launcher entry");
    }

    /** Launches the screen and runs it until its station list shows that many rows. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen, int rows) throws InterruptedException {
        ActivityController<T> controller = launch(screen);
        // The count must match exactly; a list that shows more or fewer rows times out after 20 s.
        runUntil(() -> list(controller.get()).getChildCount() == rows);
        return controller;
    }

    /** Closes the screen as leaving it does, and runs what that sets off. */
    public void close(ActivityController<?> controller) throws InterruptedException {
        // Destroying the screen sets off its save, which the next pass runs.
        controller.pause().stop().destroy();
        // A condition that always holds makes this a single pass: the looper idled and every
        // started service run.
        runUntil(() -> true);
    }

    /**
     * The names (after the prefix) of the playlist manager's broadcasts heard from now on, in the order heard: LOADED,
     * NOT_LOADED, SAVED, EXPANDED and ERROR. The list grows as they come.
     */
    public List<String> hear(String broadcastPrefix) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"))
            filter.addAction(broadcastPrefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The local broadcast manager is one per app, so registering through audioService hears
        // the screen's broadcasts too.
        LocalBroadcastManager.getInstance(audioService).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix is kept, e.g. "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring(broadcastPrefix.length()));
            }
        }, filter);
        return heard;
    }

    /**
     * Opens "Track info" from the row's long-press menu while one listener is tuned in to the live stream, and returns
     * the track-info dialog's view once it shows the station's figures.
     */
    public View trackInfo(Activity screen, int row, String liveStreamUrl) throws IOException, InterruptedException {
        // The open stream keeps one listener counted while the dialog fetches the station's
        // figures; it closes once they show.
        try (InputStream listener = new URL(liveStreamUrl).openStream()) {
            // Reading one byte waits until the server is actually sending.
            listener.read();
            list(screen).getChildAt(row).performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            // "Track info" must be the menu's first item, as item 0 is clicked next.
            assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
            shadowOf(contextMenu).clickOnItem(0);
            // The figures arrive later, so this waits until the dialog's view shows the station
            // text.
            runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Taps the shuffle indicator three times and the repeat indicator four times, as the screen hears taps, and
     * returns the mode the screen stored after each tap; it ends with shuffle and repeat-one on.
     */
    public List<String> cycleModes(View.OnClickListener screen) {
        List<String> stored = new ArrayList<>();
        // The screen keeps its modes in this preferences file.
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev137436.app256721.AudioActivity", Context.MODE_PRIVATE);
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
            // onClick gets only a bare View with the indicator's id, so the screen must tell taps
            // apart by id alone.
            View indicator = new View(app);
            indicator.setId(id);
            screen.onClick(indicator);
            // Reads the key of the indicator just tapped, so each entry is the mode after that
            // tap.
            stored.add(modes.getString(id == R.id.indicator_shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
        }
        return stored;
    }

    /** What {@link #cycleModes} stores as the modes cycle. */
    public static final List<String> MODE_CYCLE =
            Arrays.asList("SHUFFLE", "SEQUENTIAL", "SHUFFLE", "ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK");

    /** Asserts that the list the screen reloaded has the modes {@link #cycleModes} left on: shuffle and repeat-one. */
    public static void assertCycledModesKept(Playlist reloaded) {
        assertEquals(Playlist.PlayMode.SHUFFLE, reloaded.playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, reloaded.repeatMode);
    }

    /** The screen's station list. */
    public static RecyclerView list(Activity screen) {
        // Throws ClassCastException if the screen's R.id.recycler is not a RecyclerView.
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles of the rows the station list shows. */
    public static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Counts only the rows the list has laid out, so rows beyond the visible area are left
        // out.
        for (int i = 0; i < list(screen).getChildCount(); i++)
            titles.add(text(list(screen).getChildAt(i), R.id.row_title));
        return titles;
    }

    /** The text of the TextView with that id below the parent. */
    public static String text(View parent, int id) {
        // Throws if no view has that id or it is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper and the services the screen starts until the condition holds (20 s at most). */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, since the server and network threads run outside the looper's clock.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // A service can post work or start further services, so the looper is idled after each
            // one and the queue drained until empty.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                run(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the screen did not get there in time");
            // The pause lets the server and network threads move on between passes.
            Thread.sleep(10);
        }
    }

    /**
     * A started service runs as on a device: AudioService in the one instance, an IntentService in a new instance that
     * handles the intent. (Robolectric also lists the intents given to bindService; AudioService ignores their START.)
     */
    private void run(Intent intent) {
        String service = intent.getComponent().getClassName();
        if (service.equals(AudioService.class.getName())) {
            // Each start gets a new, higher start id, as on a device.
            audioService.onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            Class<?> type = Class.forName(service);
            // Started services that are neither AudioService nor an IntentService are not run.
            if (IntentService.class.isAssignableFrom(type))
                handle(type.asSubclass(IntentService.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <S extends IntentService> void handle(Class<S> type, Intent intent) {
        // A new instance handles each intent on this thread and is destroyed after, as an
        // IntentService does once its queue is empty.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    }
}
