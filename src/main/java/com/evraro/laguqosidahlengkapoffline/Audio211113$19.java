package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class Audio211113$19 implements Runnable {
	final Audio211113 this$0;

	Audio211113$19(Audio211113 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a toast. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
