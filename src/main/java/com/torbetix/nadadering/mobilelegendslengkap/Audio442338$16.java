package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442338$16 implements StreamInfoTask2.DownloadListener {
    final Audio442338 activity;
    final AudioItem item;
    Audio442338$16(Audio442338 audio442338, AudioItem audioitem) {
        this.activity = audio442338;
        this.item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        Audio442338.access$2900(this.activity, this.item, trackinfo2);
    }

    // Keep the message only for error codes -3 and -1.
    @Override
    public final void onFailed(String s, int i) {
        // Any other code leaves trackInfoError as it was, including a message from an earlier
        // failure.
        if ((i == -3) || (i == -1)) {
            this.activity.trackInfoError = s;
        }
    }
}
