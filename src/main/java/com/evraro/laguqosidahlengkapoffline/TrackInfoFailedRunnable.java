/*
 * Dismisses the loading dialog and tells the user, with a long toast, that track info could not be
 * fetched.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable  implements Runnable
{
   final Audio211125 outer;

   TrackInfoFailedRunnable(Audio211125 activity)
   {
		  outer = activity;
   }

   @Override
   public final void run()
   {
      // Loading dialog
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
