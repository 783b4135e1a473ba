package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Keeps the captured audio item so the resolved info is passed on together with it.
 */
final class Audio442212$16 implements StreamInfoTask2.DownloadListener {
    final /* synthetic */ Audio442212 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio442212$16(Audio442212 audio442212Param, 
            AudioItem audioItemParam) {
        
        this.this$0 = audio442212Param;
        this.val$audioItem = audioItemParam;
    } // end ctor

    @Override
    public final void onResolved(TrackInfo2 info) {
        this.this$0.showTrackInfo(val$audioItem, info);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 record the message; any other error is ignored.
        if (error == -3
                || error == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
