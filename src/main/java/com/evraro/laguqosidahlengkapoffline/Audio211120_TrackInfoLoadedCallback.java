/*
 * Handles the result of a track's tag lookup for an Audio211120 screen: it closes dialog 3, stops
 * the refresh spinner, fills the screen's track info fields from the item and the tags, refreshes
 * the info views, drops the pending request, and shows dialog 2 with showingTrackInfo set.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211120_TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio211120 activity;
    final AudioItem item;

    Audio211120_TrackInfoLoadedCallback(Audio211120 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoRequest();
        activity.showDialog(2);
    }

}
