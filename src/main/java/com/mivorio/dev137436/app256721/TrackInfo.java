package com.mivorio.dev137436.app256721;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track's tags as the "Track info" dialog shows them; a tag that is missing is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's source, null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing left to free
        }
    }
}
