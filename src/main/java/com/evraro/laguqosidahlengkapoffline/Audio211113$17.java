package com.evraro.laguqosidahlengkapoffline;

final class Audio211113$17 implements TrackInfoCallback {
	final Audio211113 this$0;
	final AudioItem val$item;

	Audio211113$17(Audio211113 this$0, AudioItem audioItem) {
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
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfoRequest();
		this$0.showDialog(2);
	}
}
