/*
 * Robolectric tests of AudioCacheService downloading from a local StationServer. Each test gets a
 * fresh service with its index file selected, sends it commands by calling onStartCommand
 * directly, and waits with await, which delivers any services the cache starts and runs the main
 * looper. A receiver collects the short names of the cache's local broadcasts, and most waits are
 * conditions on that list. The cases cover a download with autoplay, the index surviving a
 * restart, refusal of an HTML page, deletion, cancelling a stream, changing the index
 * mid-download, and eviction of the eldest item from AudioCacheMap.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev137436.app256721.";
    private static final String INDEX = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the cache started, one instance per class as on a device. */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * AudioService intents, recorded by await but never run.
     */
    private final List<Intent> played = new ArrayList<>();
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the tail of the action, so P + "AudioCache.broadcast.SAVED" is stored as
            // "SAVED".
            broadcasts.add(intent.getAction().substring(P.length() + "AudioCache.broadcast.".length()));
        }
    };
    private StationServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Its port is read back through getPort when building URLs.
        server = new StationServer(0).start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five cache broadcasts are collected.
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The test's own service goes first, then every service that await created.
        service.onDestroy();
        for (Service started : running.values()) {
            started.onDestroy();
        }
        // Drops the caches held in memory under both index names, so the next test starts from the
        // index file alone.
        AudioCacheService.putCache(INDEX, null);
        AudioCacheService.putCache("other.dat", null);
    }

    /** Creates the service and selects its index file, as a screen does once it is bound. */
    private AudioCacheService startCacheService() throws Exception {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        created.selectFile(INDEX);
        // A first run finds no index file and reports ERROR, a later one LOADED; either way the
        // list is cleared so each test sees only its own broadcasts.
        await(() -> broadcasts.contains("ERROR") || broadcasts.contains("LOADED"));  // not found / loaded
        broadcasts.clear();
        return created;
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * The command goes straight to this test's service instance, with the given extras merged in.
     */
    private void send(String action, String url, Intent extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtras(extras);
        service.onStartCommand(intent, 0, 1);
    }

    private void download(String url) throws Exception {
        // Autoplay off, so the wait ends on SAVED without any AudioService start.
        send("DOWNLOAD", url, new Intent().putExtra(P + "extra.AUTOPLAY", false));
        await(() -> broadcasts.contains("SAVED"));
    }

    /** Hands the started services their intents and lets the main looper run until done() holds. */
    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds through the "timed out" assertion.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Services are built once per class and kept in running, so later intents reach the
            // same instance, as on a device.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(P + "AudioService")) {  // only noted
                    played.add(next);
                    continue;
                }
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                running.get(name).onStartCommand(next, 0, 1);
            }
            // Runs the posted work, local broadcast delivery included, before the condition is
            // tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Lets the download threads make progress between polls.
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadLandsInTheCacheIsSavedAndAutoplays() throws Exception {
        String url = url("/files/x.mp3");
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "AudioService.action.PLAY").setClassName(app, P + "AudioService"),
                PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent starts AudioService with PLAY; await records that start in played.
        send("DOWNLOAD", url, new Intent().putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        await(() -> broadcasts.contains("SAVED"));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.hasFile(url));
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory(), "x.mp3"), file);
        // The byte count the test server sends for this file.
        assertEquals(160 * 417, file.length());
        assertTrue(app.getFileStreamPath(INDEX).exists());
        assertEquals(P + "AudioService.action.PLAY", played.get(0).getAction());
    }

    @Test
    public void theIndexSurvivesARestart() throws Exception {
        String url = url("/files/x.mp3");
        download(url);
        service.onDestroy();
        // Clearing the memory cache forces the restarted service to rebuild its state from the
        // index file.
        AudioCacheService.putCache(INDEX, null);  // gone with the process

        service = startCacheService();
        assertTrue(service.hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void aFileAlreadyCachedRaisesNoDownloadNotification() throws Exception {
        String url = url("/files/x.mp3");
        download(url);
        // Once the download is done the service has left the foreground; asking again for a cached
        // file must not bring it back.
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DOWNLOAD", url, new Intent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsRefused() throws Exception {
        String url = url("/7.html");
        send("DOWNLOAD", url, new Intent());
        await(() -> broadcasts.contains("ERROR"));

        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.hasFile(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/files/x.mp3");
        download(url);
        File file = new File(service.getFilePath(url));

        send("DELETE", url, new Intent());
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
        // Deleting the file keeps the item, now READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // The file is named after the last path segment, here "x".
        String url = url("/stream/x");  // a live stream: the download runs until it is cancelled
        send("DOWNLOAD", url, new Intent());
        File file = new File(service.getCacheDirectory(), "x");
        // Waits for the first bytes, so the cancel hits a download in progress.
        await(() -> file.length() > 0);

        service.cancelDownload(url);
        await(() -> !file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.hasFile(url));
    }

    @Test
    public void aDownloadFinishingAfterTheIndexChangedIsWrittenToItsOwnIndex() throws Exception {
        String url = url("/files/x.mp3");
        send("DOWNLOAD", url, new Intent());
        // The index is switched while the download is running.
        service.selectFile("other.dat");
        await(() -> broadcasts.contains("DOWNLOADED") && broadcasts.contains("SAVED"));

        // The finished item is absent from the newly selected index but present in INDEX, as
        // reloading that file into a fresh map shows.
        assertFalse(service.hasFile(url));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, INDEX);
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
    }

    @Test
    public void pastItsCapacityTheEldestItemAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each deleted URL and whether its deletion
        // succeeded.
        AudioCacheMap cache = new AudioCacheMap(1, (url, fileName, success) -> deleted.add(url + " " + success));
        File file = new File(cache.getDirectory(), "a.mp3");
        // A real file, so its deletion on eviction can be seen.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache.setFileName("a", "a.mp3");
        cache.setDownloaded("a", true);

        // A second key exceeds the capacity of 1, so "a" is evicted, its file deleted and "a true"
        // reported.
        cache.setStatus("b", CacheItem.Status.QUEUED);
        assertFalse(cache.contains("a"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("a true"), deleted);
    }
}
