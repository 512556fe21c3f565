/*
 * Runnable that closes dialog 3 and shows dialog 2, filled from the item. Only the title and
 * description come from the item; artist, album, year and shoutcast are blanked.
 */
package com.evraro.laguqosidahlengkapoffline;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio211122 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        // The request is cleared here, before the fields below are set.
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag is set after the views are updated and before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio211122 outer;
    final AudioItem item;
}
