/*
 * Passes a fetched track-info result to the Radio28383 screen together with the item it was
 * created for; a fetch failing with NOT_SHOUTCAST or FETCH_FAILED leaves its URL in lastBadHtml,
 * and other codes change nothing.
 */
package com.mivorio.dev137436.app256721;

final class Radio28383FetchListener implements Fetcher.FetchListener {
    final Radio28383 radio;
    final AudioItem item;

    Radio28383FetchListener(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result)
    {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFetchFailed(String url, int code)
    {
        if ((code == Fetcher.NOT_SHOUTCAST) || (code == Fetcher.FETCH_FAILED))
            this.radio.lastBadHtml = url;
    }
}
