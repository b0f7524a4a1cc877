/*
 * Shows track info for an item with no tag data on Radio117324: it closes dialog 3, clears the
 * pending item and task, fills the title and description from the item, blanks the other fields
 * and opens dialog 2.
 */
package com.mivorio.dev137436.app256721;

final class Radio117324ShowUntaggedTrackInfo
        implements Runnable
{
    final Radio117324 radio;
    final AudioItem item;

    Radio117324ShowUntaggedTrackInfo(Radio117324 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
