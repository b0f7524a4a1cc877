package com.mivorio.dev137436.app256721;

final class Radio117324Closure15 implements Fetcher.FetchListener {
    final Radio117324 radio;
    final AudioItem item;

    Radio117324Closure15(Radio117324 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result)
    {
        Radio117324.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onFetchFailed(String content, int code)
    {
        if ((code == -3) || (code == -1))
            this.radio.lastBadHtml = content;
    }
}
