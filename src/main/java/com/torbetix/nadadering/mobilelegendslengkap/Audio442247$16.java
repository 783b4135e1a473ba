/*
 * Download listener tied to one AudioItem. A resolved TrackInfo2 is passed to the owning
 * Audio442247 together with that item.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442247$16 implements StreamInfoTask2.DownloadListener
{
	final Audio442247 owner;
	final AudioItem item;
	
	Audio442247$16(final Audio442247 owner, 
									 final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final TrackInfo2 trackInfo2)
	{
		owner.onTrackInfoLoaded(this.item, trackInfo2);
	}
	
	@Override
	public final void onError(final String html, final int status)
	{
		// The HTML is kept only for statuses -3 and -1; all other error statuses are ignored.
		if ((status == -3) || (status == -1))
		{
			owner.lastBadHtml = html;
		}
	}
}
