package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442338$16 implements StreamInfoTask2.DownloadListener {
    final Audio442338 activity;
    final AudioItem item;
    Audio442338$16(Audio442338 audio442338, AudioItem audioitem) {
        this.activity = audio442338;
        this.item = audioitem;
    }

    @Override
    public final void onResolved(TrackInfo2 trackinfo2) {
        this.activity.showTrackInfo(this.item, trackinfo2);
    }

    // Keep the message only for error codes -3 and -1.
    @Override
    public final void onError(String s, int i) {
        // Any other code leaves trackInfoError as it was, including a message from an earlier
        // failure.
        if ((i == -3) || (i == -1)) {
            this.activity.trackInfoError = s;
        }
    }
}
