/*
 * Shows track info for an item with no tag data on Radio28383: it closes the metadata dialog,
 * clears the pending item and metadata task, fills the title and description from the item, blanks
 * the other fields and opens the track-info dialog.
 */
package com.mivorio.dev137436.app256721;

final class Radio28383ShowUntaggedTrackInfo
        implements Runnable
{
    final Radio28383 radio;
    final AudioItem item;

    Radio28383ShowUntaggedTrackInfo(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio28383.DIALOG_METADATA);
        radio.pendingItem = null;
        radio.metadataTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio28383.DIALOG_TRACK_INFO);
    }
}
