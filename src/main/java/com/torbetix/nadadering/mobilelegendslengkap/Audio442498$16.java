package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442498$16 implements StreamInfoTask2.DownloadListener {
	final Audio442498 owner;
	final AudioItem item;

	Audio442498$16(Audio442498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 trackInfo) {
		// The item captured at construction ties the result to the request that started it.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int status) {
		// Only these statuses replace the stored error message
		if (status == -3 || status == -1) {
			owner.errorMessage = message;
		}
	}
	
}
