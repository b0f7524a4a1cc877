package com.mivorio.dev137436.app256721;

final class Radio87637Closure15 implements Fetcher.FetchListener {
	final Radio87637 radio;
	final AudioItem item;
	
	Radio87637Closure15(final Radio87637 radio, final AudioItem item)
	{
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onFetched(FetchResult fetchResult) {
		Radio87637.access$3100(this.radio, this.item, fetchResult);
	}
	
	@Override
	public void onFetchFailed(String s, int n) {
		if (n == -3 || n == -1) {
			this.radio.lastBadHtml = s;
		}
	}
}
