package com.evraro.laguqosidahlengkapoffline;

final class Audio211121$18 implements Runnable {
  final com.evraro.laguqosidahlengkapoffline.Audio211121 audio;
  final com.evraro.laguqosidahlengkapoffline.AudioItem item;

  Audio211121$18(Audio211121 audio1, com.evraro.laguqosidahlengkapoffline.AudioItem audioitem) {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void run() {
    // Same dialog path as a track-info callback with a null result. Only the item's title and
    // description are shown; the other fields are blanked.
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.clearTrackInfoRequest();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
