package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Listener created for a single AudioItem.
 */
final class Audio442496$16
implements StreamInfoTask2.DownloadListener {
    final /* synthetic */ Audio442496 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio442496$16(Audio442496 audio4424962, AudioItem audioItem) {
        this.this$0 = audio4424962;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the passed string in lastPageHtml. All other errors are
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastPageHtml = string;
        }
    }
}
