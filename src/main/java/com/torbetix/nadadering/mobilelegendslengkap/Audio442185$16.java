package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442185$16 implements StreamInfoTask2.DownloadListener {

	final Audio442185 audio;
	
	final AudioItem item;
	
	Audio442185$16(Audio442185 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 resolvedTrack) {
		audio.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onError(String s, int i) {
		if(i == -3 || i == -1)
			audio.statusMessage = s;
	}
}
