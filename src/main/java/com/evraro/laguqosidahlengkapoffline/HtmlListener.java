package com.evraro.laguqosidahlengkapoffline;

/**
 * Forwards the HTML fetch callbacks for one AudioItem to its Audio211125.
 */
final class HtmlListener implements HtmlLoadTask.ResultListener
{
	final Audio211125 outer;
    final AudioItem item;
    
    HtmlListener(Audio211125 activity, AudioItem item)
    {
    	outer = activity;
    	this.item = item;
    }

	/**
	 * Notification that the HTML fetch was completed
	 *
	 * @param result	The result of the HTML fetch
	 */
	@Override
	public final void onResult(TrackMetadata result)
	{
		outer.showTrackInfo(item, result);
	}
	
	/**
	 * Notification of HTML fetch status
	 *
	 * @param url	The stream URL whose status page failed
	 * @param status	The fetch status code
	 */
	@Override
	public final void onError(String url, int status)
	{
		// Only statuses -3 and -1 keep the URL in lastBadHtml; all others are ignored.
		switch (status)
		{
		case -3:
		case -1:
		    outer.lastBadHtml = url;
			break;
		}
	}
}
