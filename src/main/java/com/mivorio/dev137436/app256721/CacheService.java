package com.mivorio.dev137436.app256721;

/** What the audio cache offers its clients. */
public interface CacheService {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
