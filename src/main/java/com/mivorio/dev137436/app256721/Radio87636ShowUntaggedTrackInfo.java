/*
 * Runs on the Radio87636 activity for an audio item with no tag data: it closes the "getting
 * track" dialog, clears the pending lookup and task, fills in only the title and description,
 * blanks the other fields and opens the track info dialog.
 */
package com.mivorio.dev137436.app256721;

final class Radio87636ShowUntaggedTrackInfo implements Runnable {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636ShowUntaggedTrackInfo(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio87636.DLG_GETTING_TRACK);
        radio.gettingTrackInfo = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog so the activity knows the info dialog is showing.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio87636.DLG_TRACK_INFO);
    }
}
