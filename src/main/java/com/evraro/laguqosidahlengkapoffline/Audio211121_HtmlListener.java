/*
 * Receives the outcome of an HTML load for one item: a result opens the track-info dialog for that
 * item with its metadata, while an error may record the failing URL on the activity.
 */
package com.evraro.laguqosidahlengkapoffline;

final class Audio211121_HtmlListener implements HtmlLoadTask.ResultListener {
  final Audio211121 audio;
  final AudioItem item;

  Audio211121_HtmlListener(Audio211121 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata trackMetadata) {
    audio.showTrackInfoDialog(item, trackMetadata);
  }

  @Override
  public final void onError(String url, int status) {
    // Only codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
    switch(status) {
      case -3:
      case -1:
        audio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
