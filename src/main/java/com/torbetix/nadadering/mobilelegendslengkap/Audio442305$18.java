package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442305$18 implements Runnable
{
	final /* synthetic */ Audio442305 audio;

	final /* synthetic */ AudioItem item;

	Audio442305$18(Audio442305 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Opens dialog 2 with only title and file name set. Unlike the TrackInfo callback,
		// refreshPlaylistView runs before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.endTrackInfoLookup();
		this.audio.refreshPlaylistView();
		this.audio.detailTitle = this.item.title;
		this.audio.detailArtist = "";
		this.audio.detailAlbum = "";
		this.audio.detailYear = "";
		this.audio.detailComment = "";
		this.audio.detailFileName = this.item.uri;
		this.audio.updateTrackInfoViews();
		this.audio.showingDetails = true;
		this.audio.showDialog(2);
	}
}
