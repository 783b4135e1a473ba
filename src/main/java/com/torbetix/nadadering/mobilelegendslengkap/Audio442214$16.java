package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Bound to one AudioItem. Loaded info goes to showTrackInfo together with that item.
 */
final class Audio442214$16 implements StreamInfoTask2.DownloadListener {
	final Audio442214 outer;
	final AudioItem item;
	
	Audio442214$16(Audio442214 audio442214, AudioItem audioitem) {
		outer = audio442214;
		item = audioitem;
	}
	
	@Override
	public final void onResolved(TrackInfo2 trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message. Other codes leave trackInfoError unchanged.
		if (i == -3 || i == -1)
			outer.trackInfoError = s;
	}
}
