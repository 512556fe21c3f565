package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211115$19 implements Runnable {
	final Audio211115 this$0;

	Audio211115$19(Audio211115 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes the progress dialog 3 and shows a long toast so the user sees why no info
		// appears.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
