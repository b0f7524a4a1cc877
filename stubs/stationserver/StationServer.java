// Stand-in for the radio station server that the stations' URLs point at (a Shoutcast-style server):
// it streams audio bytes for each of its streams, serves finite audio files, answers /7.html with its
// current figures and serves .pls playlists naming its streams. Start by hand:
//   java -cp target/classes stationserver.StationServer [port]   (default 8000)
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StationServer {
    public static final int DEFAULT_PORT = 8000;
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 100;
    /** Bytes of one MPEG-1 layer III frame at 128 kbit/s, 44.1 kHz. */
    private static final int FRAME_SIZE = 417;
    /** A live stream ends by itself after this long. */
    private static final long STREAM_MILLIS = 60_000;

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile String songTitle = "Mivorio Sessions - Evening Mix";
    private int listeners;
    private int peakListeners;

    public StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public synchronized int getListeners() {
        return listeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", sevenHtml());
            } else if (path.endsWith(".pls")) {
                sendText(exchange, 200, "audio/x-scpls", pls(path.substring(1, path.length() - 4), exchange));
            } else if (path.startsWith("/stream/")) {
                stream(exchange);
            } else if (path.startsWith("/files/")) {
                // Every /files/ path, whatever file it names, gets the same 160 silent frames (160
                // × 417 = 66,720 bytes, about 4.2 s at 128 kbit/s) and never a 404.
                byte[] file = frames(160);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
            } else {
                sendText(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String sevenHtml() {
        // The second figure is always 1 here, whereas a Shoutcast server writes 0 while no source
        // is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + BITRATE + "," + songTitle + "</body></html>";
    }

    private String pls(String name, HttpExchange exchange) {
        String base = "http://localhost:" + getPort() + "/stream/" + name;
        // Every .pls, whatever its name, lists the same two streams, name-1 and name-2, without
        // checking that they exist.
        return "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + base + "-1\nTitle1=" + name + " (1)\nLength1=-1\n"
                + "File2=" + base + "-2\nTitle2=" + name + " (2)\nLength2=-1\nVersion=2\n";
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", exchange.getRequestURI().getPath().substring(8));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            // a tenth of a second of audio at a time, so a listener who leaves is soon noticed
            byte[] tenth = frames(4);
            // The stream stops after STREAM_MILLIS (60 s) even while the listener stays, unlike a
            // Shoutcast server, which streams until the listener or the source leaves.
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            try (OutputStream out = exchange.getResponseBody()) {
                while (System.currentTimeMillis() < end) {
                    out.write(tenth);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException listenerLeft) {
                // the listener went away
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** Silent MPEG audio frames. */
    static byte[] frames(int count) {
        byte[] bytes = new byte[FRAME_SIZE * count];
        for (int i = 0; i < count; i++) {
            int at = i * FRAME_SIZE;
            bytes[at] = (byte) 0xFF;
            bytes[at + 1] = (byte) 0xFB;
            bytes[at + 2] = (byte) 0x90;
            bytes[at + 3] = (byte) 0x64;
        }
        return bytes;
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StationServer(port).start();
        System.out.println("Station server on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }
}
