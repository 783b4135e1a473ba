/*
 * Listener for a StreamInfoTask2 download of one AudioItem: a result goes with that item to the
 * outer Audio442330's showTrackInfo, and some failures keep their text on it.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442330$16 implements StreamInfoTask2.DownloadListener {
    final Audio442330 this$0;
    final AudioItem val$item;

    Audio442330$16(Audio442330 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

	/**
	 * Any other error code is dropped without changing the activity.
	 */
	@Override
	public final void onError(String error, int errorCode) {
        // Keep the response text for error codes -3 and -1.
        if(errorCode == -3 || errorCode == -1)
            this$0.lastFailedHtml = error;
	}
}
