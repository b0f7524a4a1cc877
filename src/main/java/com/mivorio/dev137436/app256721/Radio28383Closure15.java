package com.mivorio.dev137436.app256721;

final class Radio28383Closure15 implements Fetcher.FetchListener {
    final Radio28383 radio;
    final AudioItem item;

    Radio28383Closure15(Radio28383 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result)
    {
        Radio28383.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onFetchFailed(String content, int code)
    {
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = content;
    }
}
