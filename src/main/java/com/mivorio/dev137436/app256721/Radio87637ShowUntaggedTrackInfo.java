/*
 * Shows track info for an item that has no tag data. It removes dialog 3, clears the pending
 * lookup state on Radio87637, takes the title and description from the item, blanks the artist,
 * album, year and Shoutcast fields, resets scrolling, and then shows dialog 2.
 */
package com.mivorio.dev137436.app256721;

final class Radio87637ShowUntaggedTrackInfo implements Runnable {
   final Radio87637 radio;
   final AudioItem item;
   
   Radio87637ShowUntaggedTrackInfo(final Radio87637 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoItem = null;
      this.radio.infoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
