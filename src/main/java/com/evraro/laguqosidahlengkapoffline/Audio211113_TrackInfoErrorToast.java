/*
 * Runnable that tells the user of the given Audio211113 screen that no track info could be had,
 * using that activity as the toast's context.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211113_TrackInfoErrorToast implements Runnable {
	final Audio211113 activity;

	Audio211113_TrackInfoErrorToast(Audio211113 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes dialog 3 and shows a toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
