package com.evraro.laguqosidahlengkapoffline;

/**
 * Passes metadata to the activity. Only error codes -1 and -3 keep the failed URL; other codes
 * are ignored.
 */
final class Audio211115_HtmlListener implements HtmlLoadTask.ResultListener {
	final Audio211115 activity;
	final AudioItem item;

	Audio211115_HtmlListener(Audio211115 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int status) {
		switch (status) {
		case -1:
		case -3: {
			activity.mLastBadHtml = url;
		} break;
		default:
			break;
		}
	}
}
