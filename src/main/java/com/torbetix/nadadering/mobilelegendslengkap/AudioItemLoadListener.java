/*
 * Passes the result of a stream-info lookup for one AudioItem to the owning Audio442494. A
 * resolved track goes to showTrackInfo with the item. An error stores its message in errorMessage
 * only for codes -3 and -1.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class AudioItemLoadListener
	implements StreamInfoTask2.DownloadListener {

	private final Audio442494 outer;
	private final AudioItem item;

	AudioItemLoadListener(Audio442494 audioItem, AudioItem audioItemToLoad) {
		super();
		this.outer = audioItem;
		this.item = audioItemToLoad;
	}

	@Override
	public final void onResolved(TrackInfo2 resolvedTrack) {
		outer.showTrackInfo(this.item, resolvedTrack);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 ||
				code == -1) {
			outer.errorMessage = message;
		}
	}

}
