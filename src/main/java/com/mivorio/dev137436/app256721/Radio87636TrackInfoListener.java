/*
 * Receives the result of a track info lookup for one audio item and shows it on the Radio87636
 * activity: it closes the "getting track" dialog, takes artist, album and year from the result or
 * blanks them when the result is null, keeps the item's own title and description, clears the
 * pending task and opens the track info dialog.
 */
package com.mivorio.dev137436.app256721;

final class Radio87636TrackInfoListener implements TrackInfoListener {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636TrackInfoListener(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(Radio87636.DLG_GETTING_TRACK);
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(Radio87636.DLG_TRACK_INFO);
    }
}
