package com.mivorio.dev137436.app256721;

/** The cache's record of one remote file, keyed by its URL. */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /** Name of the downloaded file inside the cache directory. */
    public String fileName = "";
    public boolean cached;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
