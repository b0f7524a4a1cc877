/*
 * Hands a successful track-info fetch to the Radio87637 screen with its audio item; after a
 * NOT_SHOUTCAST or FETCH_FAILED failure it stores the URL in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev137436.app256721;

final class Radio87637FetchListener implements Fetcher.FetchListener {
	final Radio87637 radio;
	final AudioItem item;
	
	Radio87637FetchListener(final Radio87637 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onFetched(FetchResult fetchResult) {
		this.radio.showTrackInfo(this.item, fetchResult);
	}
	
	@Override
	public void onFetchFailed(String url, int code) {
		if (code == Fetcher.NOT_SHOUTCAST || code == Fetcher.FETCH_FAILED) {
			this.radio.lastBadHtml = url;
		}
	}
}
