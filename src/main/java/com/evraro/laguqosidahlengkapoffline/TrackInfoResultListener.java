package com.evraro.laguqosidahlengkapoffline;

final class TrackInfoResultListener implements HtmlLoadTask.ResultListener {
    TrackInfoResultListener(Audio211122 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the failed URL on the activity; other errors drop it.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
    }

    final Audio211122 outer;
    final AudioItem item;
}
