package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Passes the item captured at construction along with the result, so the activity knows which item
 * the info belongs to.
 */
final class Audio442227$16 implements StreamInfoTask2.DownloadListener {

    final Audio442227	activity;
    final AudioItem	item;
    
    Audio442227$16(Audio442227 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
    	 activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorId) {
        // only error codes -3 and -1 keep their message
        if (errorId == -3 || errorId == -1)
        	activity.lastErrorMessage = message;
	}
}
