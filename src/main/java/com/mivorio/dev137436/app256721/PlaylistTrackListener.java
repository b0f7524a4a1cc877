/*
 * Passes one track's fetch outcome to Radio87635: success shows its track info, NOT_SHOUTCAST or
 * FETCH_FAILED stores the URL in lastBadHtml, and other failure states are ignored.
 */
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
		outer.showTrackInfo(track, result);
	}

	@Override
	public final void onFetchFailed(String url, int state) {
		switch (state) {
		case Fetcher.NOT_SHOUTCAST:
		case Fetcher.FETCH_FAILED:
			outer.lastBadHtml = url;
			break;
		}
	}
}
