/*
 * Cancel requests are recorded in onStartCommand on the main thread, while downloads run one at a
 * time on IntentService's worker thread. A cancel therefore takes effect at once for queued and
 * running requests. A cancel stores its TIMESTAMP per URL, and any request for that URL stamped at
 * or before it is skipped, or stopped between buffer reads.
 */
package com.mivorio.dev137436.app256721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and tells how it goes with local broadcasts
 * that echo the request's extras. A CANCEL request stops the downloads of its URL asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev137436.app256721.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app256721.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app256721.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 500;

    /** URL -> time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // CANCELLED is broadcast right away, before a running download has stopped. A missing
            // TIMESTAMP counts as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            send(reply("CANCELLED", intent));
        }
        // The cancel intent still goes through the queue, where onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel stamped 100 stops requests stamped 100 or earlier, while a later request
        // stamped 101 for the same URL still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (ACTION_CANCEL.equals(intent.getAction()) || isCancelled(url, timestamp)) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameters is compared, e.g. "text/html;
            // charset=UTF-8" matches text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            send(reply("DOWNLOADING", intent));
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check is part of the loop condition, so a cancel stops the copy
                // before the next chunk is written.
                for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(url, timestamp); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // PROGRESS goes out at most once per 500 ms, so a short download may finish
                    // without any.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = System.currentTimeMillis();
                        send(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled download leaves no partial file and sends no DOWNLOADED reply.
            if (isCancelled(url, timestamp)) {
                file.delete();
            } else {
                send(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Any failure, including a non-200 response or a refused content type, deletes the
            // target file and reports ERROR with the exception message.
            file.delete();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
