package com.mivorio.dev137436.app256721;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The live-stream info task: fetches /7.html from the Shoutcast (v1) server of a stream's URL. When that
 * fails the listener hears onFetchFailed(url, code) and then, like on success, onFetched (with the empty result).
 */
public class Fetcher extends ItemInfoTask<String, FetchResult> {
    /** The page could not be fetched (server unreachable, no such page). */
    static final int FETCH_FAILED = -1;
    /** The page is not a Shoutcast /7.html. */
    static final int NOT_SHOUTCAST = -3;
    private static final int TIMEOUT_MILLIS = 15000;

    public interface FetchListener {
        void onFetched(FetchResult result);

        void onFetchFailed(String url, int code);
    }

    private final FetchListener listener;
    private String url;
    private int failure;

    public Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        url = urls[0];
        FetchResult result;
        try {
            result = parse(fetch(url));
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return FetchResult.empty();
        }
        if (result == null) {
            failure = NOT_SHOUTCAST;
            return FetchResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (failure != 0) {
            listener.onFetchFailed(url, failure);
        }
        listener.onFetched(result);
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A Shoutcast server answers /7.html with the stream itself unless the client is a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder html = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                html.append(line);
            }
            return html.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** "current,status,peak,max,unique,bitrate,song title" in the page body; null when it is not that. */
    private static FetchResult parse(String html) {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        FetchResult result = new FetchResult(fields[6]);
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }
}
