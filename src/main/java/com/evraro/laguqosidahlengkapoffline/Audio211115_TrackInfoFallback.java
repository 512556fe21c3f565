/*
 * Runnable that closes dialog 3 and opens the track info dialog (id 2) for one item, using only
 * the item's own title and description when no tags are available.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211115_TrackInfoFallback implements Runnable {
	final Audio211115 activity;
	final AudioItem item;

	Audio211115_TrackInfoFallback(Audio211115 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.clearTrackInfoRequest();
		activity.mTrackInfoTitle = item.title;
		// Empty strings, not null, overwrite every other field, so nothing from an earlier track
		// shows beside this one.
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
	}
}
