/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Audio211122 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio211122 outer;
}
