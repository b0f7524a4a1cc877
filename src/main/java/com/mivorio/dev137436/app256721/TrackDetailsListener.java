/*
 * Handles a finished track info lookup by swapping the progress dialog for the track info dialog,
 * filling the radio's display fields from the track and the lookup result.
 */
package com.mivorio.dev137436.app256721;

final class TrackDetailsListener implements TrackInfoListener {
	final Radio87635 outer;
	final AudioItem track;

	TrackDetailsListener(Radio87635 radio, AudioItem track) {
		outer = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo iTrackInfo) {
		outer.removeDialog(Radio87635.GETTING_TRACK_INFO_DIALOG);
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = track.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (iTrackInfo != null) {
			outer.trackInfoArtist = iTrackInfo.artist;
			outer.trackInfoAlbum = iTrackInfo.album;
			outer.trackInfoYear = iTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;

		// Scrolling restarts at zero so each dialog opens at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(Radio87635.TRACK_INFO_DIALOG);
	}
}
