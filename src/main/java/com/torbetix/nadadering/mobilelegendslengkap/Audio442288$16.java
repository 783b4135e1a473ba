package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442288$16
	implements LoadListener.DownloadListener
{

	Audio442288$16(Audio442288 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedtrack)
	{
		Audio442288.access$2900(audio, item, resolvedtrack);
	}

	@Override
	public final void onMessage(String s, int i)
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
