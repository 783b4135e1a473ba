package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442305$17 implements TrackInfoCallback
{
	final /* synthetic */ Audio442305 audio;

	final /* synthetic */ AudioItem item;

	Audio442305$17(Audio442305 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is closed before dialog 2 shows the item's details.
		this.audio.removeDialog(3);
		this.audio.endTrackInfoLookup();
		this.audio.detailTitle = this.item.title;
		// A null info still opens the details dialog, with artist, album and year left blank.
		if (info != null)
		{
			this.audio.detailArtist = info.artist;
			this.audio.detailAlbum = info.album;
			this.audio.detailYear = info.year;
		}
		else
		{
			this.audio.detailArtist = "";
			this.audio.detailAlbum = "";
			this.audio.detailYear = "";
		}
		this.audio.detailComment = "";
		this.audio.detailFileName = this.item.uri;
		this.audio.updateTrackInfoViews();
		this.audio.showingDetails = true;
		this.audio.refreshPlaylistView();
		this.audio.showDialog(2);
	}
}
