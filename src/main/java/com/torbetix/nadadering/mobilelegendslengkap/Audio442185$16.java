package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442185$16 implements LoadListener.DownloadListener {

	final Audio442185 audio;
	
	final AudioItem item;
	
	Audio442185$16(Audio442185 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Audio442185.access$2900(audio, item, resolvedTrack);
	}

	@Override
	public final void onStatusChanged(String s, int i) {
		if(i == -3 || i == -1)
			audio.statusMessage = s;
	}
}
