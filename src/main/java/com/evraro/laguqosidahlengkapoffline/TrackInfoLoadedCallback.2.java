package com.evraro.laguqosidahlengkapoffline;

/**
 * Fills the activity's track-info fields from the item and the loaded info, then removes dialog 3
 * and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio211122 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoRequest();
        outer.showDialog(2);
    }

    Audio211122 outer;
    final AudioItem item;
}
