package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442288$17
	implements TrackInfoCallback
{

	Audio442288$17(Audio442288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Closes dialog 3. A null trackinfo leaves artist, album and year blank; infoLoaded is set
		// before dialog 2 is shown.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.infoTitle = item.title;
		if (trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoYear = trackinfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFileName = item.uri;
		audio.updateTrackInfoViews();
		audio.infoLoaded = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}

	final Audio442288 audio;
	final AudioItem item;
}
