/*
 * Receives a track-info lookup result for an item on Radio28383: it closes the metadata dialog,
 * takes artist, album and year from the result and title and description from the item, clears the
 * pending item and task, and opens the track-info dialog.
 */
package com.mivorio.dev137436.app256721;

final class Radio28383TrackInfoListener
        implements TrackInfoListener
{
    final Radio28383 radio;
    final AudioItem item;

    Radio28383TrackInfoListener(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(Radio28383.DIALOG_METADATA);
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank instead of keeping the previous item's
        // values.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.metadataTask = null;
        radio.showDialog(Radio28383.DIALOG_TRACK_INFO);
    }
}
