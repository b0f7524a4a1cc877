/*
 * Fills the track info dialog for a track with no fetched tags: it closes the progress dialog,
 * clears the pending track and task, uses the track's own title and description, blanks the tag
 * fields and scrolls to the top.
 */
package com.mivorio.dev137436.app256721;

final class Radio87635ShowUntaggedTrackInfo implements Runnable {
	final Radio87635 outer;
	final AudioItem selectedTrack;

	Radio87635ShowUntaggedTrackInfo(Radio87635 radio, AudioItem selectedTrack) {
		this.outer = radio;
		this.selectedTrack = selectedTrack;
	}

	@Override
	public final void run() {
		outer.removeDialog(Radio87635.GETTING_TRACK_INFO_DIALOG);
		outer.pendingTrackItem = null;
		outer.trackInfoTask = null;
        
		outer.trackInfoTitle = selectedTrack.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = selectedTrack.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Radio87635.TRACK_INFO_DIALOG);
	}
}
