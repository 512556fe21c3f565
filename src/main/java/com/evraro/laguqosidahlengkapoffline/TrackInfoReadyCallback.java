/*
 * Receives fetched track info for an item and fills the activity's track info fields from it and
 * the item. It then updates the views, clears the request and opens the track info dialog.
 */
package com.evraro.laguqosidahlengkapoffline;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
   final Audio211125 outer;
   final AudioItem item;

	TrackInfoReadyCallback(Audio211125 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
      // Loading dialog
      outer.removeDialog(3);
      outer.hideRefreshAction();
      outer.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year blanked instead of
      // keeping an earlier track's values.
      if (trackInfo != null)
      {
      	outer.trackInfoArtist = trackInfo.artist;
      	outer.trackInfoAlbum = trackInfo.album;
      	outer.trackInfoYear = trackInfo.year;
      }
      else
      {
      	outer.trackInfoArtist = "";
      	outer.trackInfoAlbum = "";
      	outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.clearTrackInfoRequest();
      // Track info dialog
      outer.showDialog(2);
	}
}
