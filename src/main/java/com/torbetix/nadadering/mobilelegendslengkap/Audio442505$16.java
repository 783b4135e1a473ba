/*
 * Passes a resolved track to Audio442505.showTrackInfo with its item. On error, it stores the text
 * in lastFetchedHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442505$16
    implements StreamInfoTask2.DownloadListener {

	Audio442505$16(Audio442505 audio442505, AudioItem audioitem) {
		outer = audio442505;
		item = audioitem;
	}

	@Override
	public final void onResolved(TrackInfo2 trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
		outer.lastFetchedHtml = s;
	}

	final AudioItem item;
	final Audio442505 outer;
}
