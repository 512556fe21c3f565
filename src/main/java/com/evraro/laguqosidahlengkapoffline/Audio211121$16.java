package com.evraro.laguqosidahlengkapoffline;

final class Audio211121$16 implements HtmlLoadTask.ResultListener {
  final com.evraro.laguqosidahlengkapoffline.Audio211121 audio;
  final com.evraro.laguqosidahlengkapoffline.AudioItem item;

  Audio211121$16(Audio211121 audio1, com.evraro.laguqosidahlengkapoffline.AudioItem audioitem) {
    audio = audio1;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackMetadata trackmetadata) {
    audio.showTrackInfoDialog(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
    switch(i) {
      case -3:
      case -1:
        audio.lastBadHtml = s;
        break;
      default:
        break;
    }
  }
}
