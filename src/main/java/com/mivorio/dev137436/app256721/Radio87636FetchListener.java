/*
 * Forwards a fetched track-info result to the Radio87636 screen for the audio item given at
 * construction; a failure coded NOT_SHOUTCAST or FETCH_FAILED stores the failing URL in
 * lastBadHtml, and other failure codes are ignored.
 */
package com.mivorio.dev137436.app256721;

final class Radio87636FetchListener implements Fetcher.FetchListener {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636FetchListener(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        radio.showTrackInfo(this.item, fetchResult);
    }

    @Override
    public final void onFetchFailed(String url, int errorCode) {
        if (errorCode == Fetcher.NOT_SHOUTCAST || errorCode == Fetcher.FETCH_FAILED) {
            radio.lastBadHtml = url;
        }
    }
}
