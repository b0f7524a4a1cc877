package com.mivorio.dev137436.app256721;

final class Radio87635Closure17 implements Runnable {
	final Radio87635 outer;
	final AudioItem selectedTrack;

	Radio87635Closure17(Radio87635 radio, AudioItem selectedTrack) {
		this.outer = radio;
		this.selectedTrack = selectedTrack;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio87635.access$5200(outer);
		Radio87635.access$5400(outer);
        
		outer.trackInfoTitle = selectedTrack.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = selectedTrack.description;

		Radio87635.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
