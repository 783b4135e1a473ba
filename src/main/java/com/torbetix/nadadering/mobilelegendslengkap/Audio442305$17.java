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
		Audio442305.access$4500(this.audio);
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
		this.audio.detailFileName = this.item.fileName;
		Audio442305.access$4300(this.audio);
		this.audio.showingDetails = true;
		Audio442305.access$4700(this.audio);
		this.audio.showDialog(2);
	}
}
