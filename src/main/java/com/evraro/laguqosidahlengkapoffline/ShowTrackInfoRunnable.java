/*
 * Shows the track info dialog for an item from its own title and description alone, blanking
 * artist, album, year and shoutcast and clearing the track info request first.
 */
package com.evraro.laguqosidahlengkapoffline;

final class ShowTrackInfoRunnable  implements Runnable
{
   final Audio211125 outer;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio211125 activity, AudioItem item)
   {
		  outer = activity;
		  this.item = item;
   }
          
   @Override
   public final void run()
   {
      // Loading dialog
      outer.removeDialog(3);
      outer.hideRefreshAction();
      outer.clearTrackInfoRequest();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      // Views are updated before showingTrackInfo is set and the dialog is shown.
      outer.showingTrackInfo = true;
      // Track info dialog
      outer.showDialog(2);
   }
}
