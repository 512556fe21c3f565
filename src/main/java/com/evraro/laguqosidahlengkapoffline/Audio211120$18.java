package com.evraro.laguqosidahlengkapoffline;

final class Audio211120$18 implements Runnable {

    final Audio211120 this$0;
    final AudioItem val$item;

    Audio211120$18(Audio211120 mainActivity, AudioItem item)
    {
        this$0 = mainActivity;
        val$item = item;
    }

    /**
     * Shows the item's own title and description with every metadata field empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
