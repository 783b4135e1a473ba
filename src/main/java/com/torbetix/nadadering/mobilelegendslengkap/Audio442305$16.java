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
	public final void onResult(TrackInfo2 info)
	{
		// Passes on the result along with the item this listener was created for.
		Audio442305.access$2900(this.audio, item, info);
	}

	@Override
	public final void onProgress(String message, int progressPercentage)
	{
		// Only codes -3 and -1 store the message in infoError; all other values, including real
		// percentages, are ignored.
		if (progressPercentage == -3 || progressPercentage == -1)
		{
			this.audio.infoError = message;
		}
	}
}
