package com.evraro.laguqosidahlengkapoffline;

/**
 * Passes metadata to the activity. Only error codes -1 and -3 keep the returned HTML; other codes
 * are ignored.
 */
final class Audio211113$16 implements HtmlLoadTask.ResultListener {
	final Audio211113 this$0;
	final AudioItem val$item;

	Audio211113$16(Audio211113 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
		case -1:
		case -3: {
			this$0.lastLoadedHtml = html;
		} break;
		default:
			break;
		}
	}
}
