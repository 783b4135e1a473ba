package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Bound to one AudioItem, which is passed on together with the resolved track.
 */
final class Audio442233$16 implements StreamInfoTask2.DownloadListener {

    final Audio442233 owner;

    Audio442233$16(Audio442233 Audio442233, AudioItem audioItem) {
        this.owner = Audio442233;
        item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 track) {
        this.owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep their message
        if (errorCode == -3 ||
                errorCode == -1) {
            // Other codes leave the previous lastErrorMessage unchanged.
            this.owner.lastErrorMessage = message;
        }
    }

    private final AudioItem item;

}
