package com.mivorio.dev137436.app256721;

final class Radio87636Closure17 implements Runnable {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636Closure17(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.gettingTrackInfo = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
