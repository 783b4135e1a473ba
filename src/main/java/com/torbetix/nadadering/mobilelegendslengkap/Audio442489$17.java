package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442489$17 implements TrackInfoCallback
{
	final Audio442489 audio;
	final AudioItem item;

	Audio442489$17(Audio442489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null ti leaves artist, album and year as
		// empty strings rather than null.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();

		audio.trackInfoTitle = item.title;

		if (ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast field is always cleared for this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
