package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Listener bound to one item; a resolved track is shown for that item.
 */
final class Audio442219$16 implements StreamInfoTask2.DownloadListener {

	 final Audio442219 this$0;
	 final AudioItem val$item;

	 Audio442219$16( final Audio442219 this$0, final AudioItem item ) {
        this.this$0 = this$0;
        this.val$item = item;
    }

	@Override
	public final void onResolved(final TrackInfo2 track) {
	    this.this$0.showTrackInfo(this.val$item, track);
    }

	@Override
	 public final void onError(final String html, final int status) {
	    // Only statuses -3 and -1 keep the returned HTML; other errors are ignored.
	    if (status == -3 || status == -1)
	        this.this$0.lastBadHtml = html;
    }

}
