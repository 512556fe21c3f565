package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211121$19 implements Runnable {
  final com.evraro.laguqosidahlengkapoffline.Audio211121 audio;

  Audio211121$19(Audio211121 audio1) {
    audio = audio1;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
