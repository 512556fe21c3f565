package com.evraro.laguqosidahlengkapoffline;

final class Audio211115$18 implements Runnable {
	final Audio211115 this$0;
	final AudioItem val$item;

	Audio211115$18(Audio211115 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.clearTrackInfoRequest();
		this$0.mTrackInfoTitle = val$item.title;
		this$0.mTrackInfoArtist = "";
		this$0.mTrackInfoAlbum = "";
		this$0.mTrackInfoYear = "";
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.mShowingTrackInfo = true;
		this$0.showDialog(2);
	}
}
