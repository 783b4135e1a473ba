package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442489$18 implements Runnable
{
	final Audio442489 audio;
	final AudioItem item;

	Audio442489$18(Audio442489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This shows dialog 2 with only the item's title and description. refreshTrackInfoState
		// runs before these fields are set.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.refreshPlaylistView();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
