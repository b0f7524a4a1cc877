/*
 * Passes the result of a track-info fetch to the Radio117324 screen for the item it was created
 * with; when the fetch fails with NOT_SHOUTCAST or FETCH_FAILED it records the URL in lastBadHtml,
 * and other codes are ignored.
 */
package com.mivorio.dev137436.app256721;

final class Radio117324FetchListener implements Fetcher.FetchListener {
    final Radio117324 radio;
    final AudioItem item;

    Radio117324FetchListener(Radio117324 radio, AudioItem item)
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
