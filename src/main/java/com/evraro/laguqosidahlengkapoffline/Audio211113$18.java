package com.evraro.laguqosidahlengkapoffline;

final class Audio211113$18 implements Runnable {
	final Audio211113 this$0;
	final AudioItem val$item;

	Audio211113$18(Audio211113 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
