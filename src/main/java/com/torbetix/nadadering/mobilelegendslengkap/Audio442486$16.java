/*
 * Listener that passes a resolved TrackInfo2 for the captured AudioItem to onTrackInfoLoaded on
 * the outer Audio442486.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442486$16 implements StreamInfoTask2.DownloadListener {
    final Audio442486 this$0;
    final AudioItem item;

    Audio442486$16(Audio442486 audio442486, AudioItem item) {
        this.this$0 = audio442486;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        this.this$0.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onError(String description, int error) {
        // Only error codes -3 and -1 store the description in lastHtml; any other code is dropped
        // without effect.
        if ((error == -3) || (error == -1)) {
            this.this$0.lastHtml = description;
        }
    }
}
