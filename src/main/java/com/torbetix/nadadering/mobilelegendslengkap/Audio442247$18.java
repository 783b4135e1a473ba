/*
 * Shows dialog 2 for one AudioItem using only the item's title and description, with artist,
 * album, year and shoutcast cleared. It follows the same steps as the null-trackInfo case in
 * Audio442247$17, except that setupTrackInfoSatisfaction runs before the fields are set.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442247$18 implements Runnable
{
	final Audio442247 owner;
	final AudioItem item;
	
	Audio442247$18(final Audio442247 owner, 
									 final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{ 
	  owner.removeDialog(3);
	  owner.hideTrackInfoRunnable();
	  owner.setupTrackInfoSatisfaction();
	  owner.trackInfoTitle = this.item.title; 
	  owner.trackInfoArtist = ""; 
	  owner.trackInfoAlbum = ""; 
	  owner.trackInfoYear = "";
	  owner.trackInfoShoutcast = "";
	  owner.trackInfoDescription = this.item.description;
	  owner.setupTrackInfoRunnable();
	  owner.showingTrackInfo = true;
	  owner.showDialog(2);
	}
}
