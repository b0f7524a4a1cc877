package com.mivorio.dev137436.app256721;

final class Radio87636Closure15 implements Fetcher.FetchListener {
    final Radio87636 radio;
    final AudioItem item;

    Radio87636Closure15(Radio87636 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        Radio87636.access$3100(radio, this.item, fetchResult);
    }

    @Override
    public final void onFetchFailed(String s, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = s;
        }
    }
}
