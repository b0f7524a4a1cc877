package com.mivorio.dev137436.app256721;

final class Radio28383Closure17
        implements Runnable
{
    final Radio28383 radio;
    final AudioItem item;

    Radio28383Closure17(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio28383.access$5200(radio);
        Radio28383.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio28383.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
