package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442489$16 implements StreamInfoTask2.DownloadListener
{
	final Audio442489 audio;
	final AudioItem item;

	Audio442489$16(Audio442489 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 ti)
	{
		audio.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String info, int errorCode)
	{
		// Only error codes -1 and -3 keep the info text. All other errors are ignored.
		if (errorCode == -1 || errorCode == -3)
		{
			audio.lastInfoHtml = info;
		}
	}
}
