package com.evraro.laguqosidahlengkapoffline;

final class Audio211120$17 implements TrackInfoCallback {

    final Audio211120 this$0;
    final AudioItem val$item;

    Audio211120$17(Audio211120 paramMainActivity, AudioItem item)
    {
        this$0 = paramMainActivity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are cleared, so values from a previously
        // shown item do not carry over.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        // All fields are set before the views refresh and dialog 2 opens, so the dialog shows this
        // item.
        this$0.clearTrackInfoRequest();
        this$0.showDialog(2);
    }

}
