package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442288$16
	implements StreamInfoTask2.DownloadListener
{

	Audio442288$16(Audio442288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 resolvedtrack)
	{
		audio.showTrackInfo(item, resolvedtrack);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message; all other codes are dropped.
		if (i == -3 || i == -1)
		{
			audio.lastMessage = s;
			return;
		} else
		{
			return;
		}
	}
	
	final Audio442288 audio;
	final AudioItem item;
}
