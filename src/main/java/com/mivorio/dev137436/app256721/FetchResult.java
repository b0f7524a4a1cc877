package com.mivorio.dev137436.app256721;

/** The figures of a Shoutcast server's /7.html page; {@link #empty()} when there are none. */
public class FetchResult {
    private static final FetchResult EMPTY = new FetchResult("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    FetchResult(String songTitle) {
        this.songTitle = songTitle;
    }

    public static FetchResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
