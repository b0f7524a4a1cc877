/*
 * Receives a track-info lookup result for an item on Radio117324: it closes dialog 3, takes
 * artist, album and year from the result and title and description from the item, clears the
 * pending item and task, and opens dialog 2.
 */
package com.mivorio.dev137436.app256721;

final class Radio117324TrackInfoListener
        implements TrackInfoListener
{
    final Radio117324 radio;
    final AudioItem item;

    Radio117324TrackInfoListener(Radio117324 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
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
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
