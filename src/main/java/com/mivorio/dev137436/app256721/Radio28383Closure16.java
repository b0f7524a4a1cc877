package com.mivorio.dev137436.app256721;

final class Radio28383Closure16
        implements TrackInfoListener
{
    final Radio28383 radio;
    final AudioItem item;

    Radio28383Closure16(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio28383.access$5200(radio);
        radio.trackInfoTitle = item.title;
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
        Radio28383.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio28383.access$5400(radio);
        radio.showDialog(2);
    }
}
