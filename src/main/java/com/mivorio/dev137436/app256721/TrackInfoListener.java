package com.mivorio.dev137436.app256721;

/** Hears the tags an info task read; info is null when the track has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
