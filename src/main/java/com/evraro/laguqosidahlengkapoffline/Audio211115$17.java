package com.evraro.laguqosidahlengkapoffline;

final class Audio211115$17 implements TrackInfoCallback {
	final Audio211115 this$0;
	final AudioItem val$item;

	Audio211115$17(Audio211115 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
	 * as empty strings, never null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.mTrackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.mTrackInfoArtist = trackInfo.artist;
			this$0.mTrackInfoAlbum = trackInfo.album;
			this$0.mTrackInfoYear = trackInfo.year;
		} else {
			this$0.mTrackInfoArtist = "";
			this$0.mTrackInfoAlbum = "";
			this$0.mTrackInfoYear = "";
		}
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.mShowingTrackInfo = true;
		this$0.clearTrackInfoRequest();
		this$0.showDialog(2);
	}
}
