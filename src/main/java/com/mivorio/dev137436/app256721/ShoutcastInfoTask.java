/*
 * Reads the artist, album and year tags of the first URL given to the task, using
 * MediaMetadataRetriever. It hands the resulting TrackInfo, or null, to the listener in
 * onPostExecute.
 */
package com.mivorio.dev137436.app256721;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags from its URL. */
public class ShoutcastInfoTask extends ItemInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public ShoutcastInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source the retriever cannot open throws a RuntimeException and yields null, the
            // same as a track without tags.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Frees the retriever whether reading succeeded or failed.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
