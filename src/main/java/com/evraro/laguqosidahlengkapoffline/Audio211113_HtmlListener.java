package com.evraro.laguqosidahlengkapoffline;

/**
 * Passes metadata to the activity. Only error codes -1 and -3 keep the failed URL; other codes
 * are ignored.
 */
final class Audio211113_HtmlListener implements HtmlLoadTask.ResultListener {
	final Audio211113 activity;
	final AudioItem item;

	Audio211113_HtmlListener(Audio211113 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		switch (status) {
		case -1:
		case -3: {
			activity.lastBadHtml = url;
		} break;
		default:
			break;
		}
	}
}
