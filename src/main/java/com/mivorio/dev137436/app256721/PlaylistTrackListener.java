package com.mivorio.dev137436.app256721;

final class PlaylistTrackListener implements Fetcher.FetchListener {
	final Radio87635 outer;
	final AudioItem track;

	PlaylistTrackListener(Radio87635 radio, AudioItem track) {
		outer = radio;
		this.track = track;
	}

	@Override
	public final void onFetched(FetchResult result) {
		Radio87635.access$3100(outer, track, result);
	}

	@Override
	public final void onFetchFailed(String data, int state) {
		switch (state) {
		case -3:
		case -1:
			outer.lastBadHtml = data;
			break;
		}
	}
}
