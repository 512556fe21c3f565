package com.evraro.laguqosidahlengkapoffline;

/**
 * Fallback display: it shows only the item's own title and description and leaves every other
 * field empty.
 */
final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio211122 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Views are refreshed here, before the fields below are set, and not again after.
        outer.refreshTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio211122 outer;
    final AudioItem item;
}
