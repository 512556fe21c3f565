/*
 * Callback that copies a TrackInfo result, plus the item's title and description, into
 * Audio211121's track-info fields and then opens dialog 2.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211121_TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio211121 audio;
  final AudioItem item;

  Audio211121_TrackInfoLoadedCallback(Audio211121 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    // A null result does not stop the dialog: artist, album and year become empty strings, so only
    // the title and description are shown.
    if(trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.clearTrackInfoRequest();
    audio.showDialog(2);
  }
}
