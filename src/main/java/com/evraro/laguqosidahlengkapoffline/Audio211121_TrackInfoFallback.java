/*
 * Runnable that fills the Audio211121 track-info fields from the AudioItem alone, then refreshes
 * the views, marks the info as shown and opens dialog 2.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211121_TrackInfoFallback implements Runnable {
  final Audio211121 audio;
  final AudioItem item;

  Audio211121_TrackInfoFallback(Audio211121 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.hideRefreshAction();
    audio.clearTrackInfoRequest();
    audio.trackInfoTitle = item.title;
    // Only title and description come from the item; the other fields are reset to empty strings
    // so values from an earlier track are not shown.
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
