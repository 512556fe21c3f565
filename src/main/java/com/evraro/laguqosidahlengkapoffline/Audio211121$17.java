package com.evraro.laguqosidahlengkapoffline;

final class Audio211121$17 implements TrackInfoCallback {
  final com.evraro.laguqosidahlengkapoffline.Audio211121 audio;
  final com.evraro.laguqosidahlengkapoffline.AudioItem item;

  Audio211121$17(Audio211121 audio1, com.evraro.laguqosidahlengkapoffline.AudioItem audioitem) {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Removes dialog 3 and shows dialog 2. The title and description always come from the item.
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blanked so values from an
    // earlier track do not remain.
    if(trackinfo != null) {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always cleared here.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.clearTrackInfoRequest();
    audio.showDialog(2);
  }
}
