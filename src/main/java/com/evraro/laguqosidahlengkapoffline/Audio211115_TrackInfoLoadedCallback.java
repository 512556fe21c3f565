/*
 * Receives the tags read for one track and puts them in the activity's m-prefixed track info
 * fields, then shows dialog 2. Title and description always come from the item; only artist, album
 * and year come from the tags.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211115_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio211115 activity;
	final AudioItem item;

	Audio211115_TrackInfoLoadedCallback(Audio211115 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
	 * as empty strings, never null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.mTrackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.mTrackInfoArtist = trackInfo.artist;
			activity.mTrackInfoAlbum = trackInfo.album;
			activity.mTrackInfoYear = trackInfo.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		// Reset on every call, so a shoutcast text from an earlier lookup never appears beside
		// these tags.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.mShowingTrackInfo = true;
		activity.clearTrackInfoRequest();
		activity.showDialog(2);
	}
}
