package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442250$16
		implements StreamInfoTask2.DownloadListener {
	final AudioItem item;
	final Audio442250 outer;

	Audio442250$16(Audio442250 this$0, AudioItem code) {
		outer = this$0;
		item = code;
	}

	@Override
	public final void onResolved(TrackInfo2 TrackInfo2) {
		outer.showTrackInfo(item, TrackInfo2);
	}

	@Override
	public final void onError(String errMsg, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = errMsg;
		}
	}
}
