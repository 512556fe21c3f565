/*
 * Clears the pending lookup first by removing dialog 3, the timeout callback and the request. Then
 * it sets the owner's fields from the item, leaving artist, album, year and shoutcast blank,
 * refreshes them, sets showingTrackInfo and opens dialog 2.
 */
package com.evraro.laguqosidahlengkapoffline;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio211118 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    private final Audio211118 owner;
    private final AudioItem item;
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTimeoutCallback();
        owner.clearTrackInfoRequest();
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.shoutcast = "";
        owner.description = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
