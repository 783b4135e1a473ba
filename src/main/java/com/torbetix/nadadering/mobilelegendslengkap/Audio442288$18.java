package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442288$18
	implements Runnable
{

	Audio442288$18(Audio442288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as the track-info callback, but with only the title and file name;
		// everything else is left blank.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.refreshPlaylistView();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFileName = item.uri;
		audio.updateTrackInfoViews();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}

	final Audio442288 audio;
	final AudioItem item;
}
