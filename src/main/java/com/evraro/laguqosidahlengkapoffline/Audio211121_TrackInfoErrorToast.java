/*
 * Run as a Runnable, closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211121_TrackInfoErrorToast implements Runnable {
  final Audio211121 audio;

  Audio211121_TrackInfoErrorToast(Audio211121 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
