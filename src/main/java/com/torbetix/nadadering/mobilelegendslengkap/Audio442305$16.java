package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442305$16 implements StreamInfoTask2.DownloadListener
{
	final /* synthetic */ Audio442305 audio;

	final /* synthetic */ AudioItem item;

	Audio442305$16(Audio442305 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 info)
	{
		// Passes on the result along with the item this listener was created for.
		this.audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in infoError; all other codes are ignored.
		if (code == -3 || code == -1)
		{
			this.audio.infoError = message;
		}
	}
}
