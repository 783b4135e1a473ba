package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Forwards a resolved track for the captured item.
 */
final class Audio442191$16 implements StreamInfoTask2.DownloadListener {
    final Audio442191 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio442191$16(Audio442191 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
    public final void onResolved(TrackInfo2 track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
    public final void onError(String msg, int err) {
        // Only error codes -3 and -1 keep their message in lastHtml, and all others are dropped.
        if (err == -3 || err == -1) {
            this.this$0.lastHtml = msg;
        }
    }
}
