/*
 * Receives the tags read for one track and puts them in the activity's track info fields, then
 * shows dialog 2. Title and description always come from the item itself; only artist, album and
 * year come from the tags.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211113_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio211113 activity;
	final AudioItem item;

	Audio211113_TrackInfoLoadedCallback(Audio211113 activity, AudioItem item) {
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
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on every call, so a shoutcast text left from an earlier lookup never appears
		// beside these tags.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoRequest();
		activity.showDialog(2);
	}
}
