package com.evraro.laguqosidahlengkapoffline;

/**
 * Passes metadata to the activity. Only error codes -1 and -3 keep the returned HTML; other codes
 * are ignored.
 */
final class Audio211115$16 implements HtmlLoadTask.ResultListener {
	final Audio211115 this$0;
	final AudioItem val$item;

	Audio211115$16(Audio211115 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this$0.showTrackInfo(val$item, trackMetadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -1:
		case -3: {
			this$0.mLastBadHtml = html;
		} break;
		default:
			break;
		}
	}
}
