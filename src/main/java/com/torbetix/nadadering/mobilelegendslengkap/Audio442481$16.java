package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Download listener for one item. Success is forwarded together with that item.
 */
final class Audio442481$16 implements StreamInfoTask2.DownloadListener {

	final Audio442481 audio;
	final AudioItem item;
	
	Audio442481$16(Audio442481 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int error) {
		// keep the message only for these two error codes
		if (error == -3 || error == -1) {
			// Other error codes are dropped, leaving any earlier message in place.
			audio.streamErrorMessage = message;
		}
	}
}
