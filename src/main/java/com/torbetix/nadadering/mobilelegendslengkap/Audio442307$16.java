package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442307$16 implements StreamInfoTask2.DownloadListener {
    final Audio442307 this$0;
    final AudioItem val$item;

    Audio442307$16(final Audio442307 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }

    @Override
    public final void onError(final String message, final int n) {
        // Only codes -3 and -1 record the message as the error. Any other code leaves errorMessage
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
