/*
 * Track-info callback for one AudioItem. It fills the owner's track-info fields and shows dialog 2
 * after removing dialog 3. Title and description always come from the item. Artist, album and year
 * come from trackInfo, or are set to empty strings when it is null, and the shoutcast field is
 * always cleared.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442247$17 implements TrackInfoCallback
{
	final Audio442247 owner;
	final AudioItem item;
	
	Audio442247$17(final Audio442247 owner, 
									 final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideTrackInfoRunnable();
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.setupTrackInfoRunnable();
		owner.showingTrackInfo = true;
		owner.setupTrackInfoSatisfaction();
		owner.showDialog(2);
	}
}
