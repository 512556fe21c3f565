package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

// Hides the progress dialog and reports that the track info could not be fetched
final class TrackInfoErrorToast implements Runnable {
    TrackInfoErrorToast(Audio211118 audio) {
        owner = audio;
    }
    private final Audio211118 owner;
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast needs a Looper, so this must run on the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
