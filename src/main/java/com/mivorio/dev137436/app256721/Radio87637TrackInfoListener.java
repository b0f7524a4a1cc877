/*
 * Receives looked-up track info for one item. It removes dialog 3, clears trackInfoItem and
 * infoTask, fills Radio87637's track-info fields, resets scrolling, and then shows dialog 2.
 */
package com.mivorio.dev137436.app256721;

final class Radio87637TrackInfoListener implements TrackInfoListener {
   final Radio87637 radio;
   final AudioItem item;
   
   Radio87637TrackInfoListener(final Radio87637 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result is shown like an untagged track: artist, album and year become empty
      // strings, while the title and description still come from the item.
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      }
      else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      // Lookup results never supply this field, so it is cleared in both cases.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.infoTask = null;
      this.radio.showDialog(2);
   }
}
