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
		// access$4700 runs before the fields are filled.
		this.audio.removeDialog(3);
		Audio442305.access$4500(this.audio);
		Audio442305.access$4700(this.audio);
		this.audio.detailTitle = this.item.title;
		this.audio.detailArtist = "";
		this.audio.detailAlbum = "";
		this.audio.detailYear = "";
		this.audio.detailComment = "";
		this.audio.detailFileName = this.item.fileName;
		Audio442305.access$4300(this.audio);
		this.audio.showingDetails = true;
		this.audio.showDialog(2);
	}
}
