package com.mivorio.dev137436.app256721;

final class Radio87636Closure16 implements TrackInfoListener {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636Closure16(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio87636.access$5200(radio);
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
        Radio87636.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio87636.access$5400(radio);
        radio.showDialog(2);
    }
}
