package com.evraro.laguqosidahlengkapoffline;

// Fills in the track info dialog fields from the looked-up track info
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio211118 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    private final Audio211118 owner;
    private final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog and timeout callback are removed first, so only this result fills the fields.
        owner.removeDialog(3);
        owner.removeTimeoutCallback();
        // The title always comes from the item. A null trackInfo blanks artist, album and year.
        owner.title = item.title;
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.year = trackInfo.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }
        owner.shoutcast = "";
        owner.description = item.description;
        // Refreshed before showDialog(2), so the dialog shows the new values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;

        owner.clearTrackInfoRequest();
        owner.showDialog(2);
    }
}
