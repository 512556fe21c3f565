/*
 * Run as a Runnable, opens track-info dialog 2 for one item without any fetched metadata, after
 * closing dialog 3, stopping the refresh animation and dropping the pending request.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211120_TrackInfoFallback implements Runnable {

    final Audio211120 activity;
    final AudioItem item;

    Audio211120_TrackInfoFallback(Audio211120 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the item's own title and description with every metadata field empty.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field is set before this refresh, so the views and dialog 2 show this item rather
        // than values left from an earlier one.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
