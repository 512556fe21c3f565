/*
 * Removes the screen's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211115_TrackInfoErrorToast implements Runnable {
	final Audio211115 activity;

	Audio211115_TrackInfoErrorToast(Audio211115 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
