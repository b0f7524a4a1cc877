/*
 * Runs Fetcher and ShoutcastInfoTask against local HTTP servers under Robolectric and checks what
 * their callbacks deliver. Every callback appends to the heard list, which JUnit creates fresh for
 * each test. awaitDelivery pumps the main looper until something arrives. So each test starts one
 * task, waits, stops its server and then asserts on heard in arrival order.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stationserver.StationServer;

/**
 * Robolectric supplies the main Looper and shadowOf, which awaitDelivery needs to run callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** What the listeners heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    /**
     * A failure is stored as two entries, the URL and then the code, so the failure tests expect
     * those ahead of the empty result.
     */
    private final Fetcher.FetchListener fetchListener = new Fetcher.FetchListener() {
        @Override
        public void onFetched(FetchResult result) {
            heard.add(result);
        }

        @Override
        public void onFetchFailed(String url, int code) {
            heard.add(url);
            heard.add(code);
        }
    };

    /** Runs the main looper until the listener was called (the task's work runs on a real executor). */
    private void awaitDelivery() throws InterruptedException {
        // The ten-second limit makes a task that never calls back fail the assertions instead of
        // hanging the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (heard.isEmpty() && System.currentTimeMillis() < deadline) {
            // Idling runs whatever has been posted to the main looper so far, and the sleep gives
            // the background work time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void sevenHtmlGivesTheFiguresAndTheSongTitle() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        StationServer server = new StationServer(0).start();
        server.setSongTitle("Artist - Song, live, 1999");
        String stream = "http://localhost:" + server.getPort() + "/stream/x";
        // The stream stays open during the fetch, and the expected counts of 1 for current, peak
        // and unique listeners rely on this single connection.
        try (InputStream listening = new URL(stream).openStream()) {
            new Fetcher(fetchListener).execute(stream);
            awaitDelivery();
        } finally {
            server.stop();
        }
        assertEquals(1, heard.size());
        FetchResult result = (FetchResult) heard.get(0);
        assertArrayEquals(new int[] {1, 1, 1, 100, 1, 128}, new int[] {result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate});
        // The commas inside the title must come back unchanged.
        assertEquals("Artist - Song, live, 1999", result.getSongTitle());
    }

    @Test
    public void aPageNotInThatFormatFailsWithTheUrlAndGivesTheEmptyResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html answers, with a 200 page that has none of the expected figures, so the
        // fetch gets a page it cannot read.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        try {
            new Fetcher(fetchListener).execute(stream);
            awaitDelivery();
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList(stream, Fetcher.NOT_SHOUTCAST, FetchResult.empty()), heard);
    }

    @Test
    public void anUnreachableServerFailsWithTheUrlAndGivesTheEmptyResult() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the fetch's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String stream = "http://localhost:" + port + "/live";
        new Fetcher(fetchListener).execute(stream);
        awaitDelivery();
        assertEquals(Arrays.asList(stream, Fetcher.FETCH_FAILED, FetchResult.empty()), heard);
    }

    @Test
    public void aRemoteFileWithoutTagsGivesNoInfo() throws Exception {
        StationServer server = new StationServer(0).start();
        try {
            // heard::add is the callback, so whatever the task delivers, null included, ends up in
            // heard.
            new ShoutcastInfoTask(heard::add).execute("http://localhost:" + server.getPort() + "/files/x.mp3");
            awaitDelivery();
        } finally {
            server.stop();
        }
        assertEquals(1, heard.size());
        // A tagless file must give exactly one null delivery, not silence.
        assertEquals(null, heard.get(0));
    }
}
