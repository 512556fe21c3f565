/*
 * Run as a Runnable, closes dialog 3 on the activity, then tells the user in a long toast that
 * track info is unavailable.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211120_TrackInfoErrorToast implements Runnable {

    final Audio211120 activity;

    Audio211120_TrackInfoErrorToast(Audio211120 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
