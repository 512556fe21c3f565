/*
 * onTrackInfo sends the result to the Audio211118 branch when owner is set, and to the Audio211122
 * branch otherwise. Both branches close dialog 3 and stop the timeout callback or the refresh
 * animation. They take title and description from the AudioItem and artist, album and year from
 * the TrackInfo. They then refresh the views, set showingTrackInfo, clear the request and open
 * dialog 2.
 */
package com.evraro.laguqosidahlengkapoffline;

// Fills in the track info dialog fields from the looked-up track info
// Serves Audio211118 (owner) and Audio211122 (outer); each constructor sets its own screen, the other stays null.
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    TrackInfoLoadedCallback(Audio211118 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    TrackInfoLoadedCallback(Audio211122 activity, AudioItem item) {
        this.owner = null;
        this.outer = activity;
        this.item = item;
    }
    private final Audio211118 owner;
    private final AudioItem item;
    Audio211122 outer;
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        if (owner != null) {
            onAudio211118TrackInfo(trackInfo);
        } else {
            onAudio211122TrackInfo(trackInfo);
        }
    }

    private void onAudio211118TrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.removeTimeoutCallback();
        owner.title = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, and
        // shoutcast is always blank.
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
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;

        // The request is cleared only after the fields are refreshed, just before dialog 2 opens.
        owner.clearTrackInfoRequest();
        owner.showDialog(2);
    }

    private void onAudio211122TrackInfo(TrackInfo info) {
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
}
