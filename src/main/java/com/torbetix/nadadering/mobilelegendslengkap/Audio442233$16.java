package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Bound to one AudioItem, which is passed on together with the resolved track.
 */
final class Audio442233$16 implements TrackResolver.LoadListener {

    final Audio442233 owner;

    Audio442233$16(Audio442233 Audio442233, AudioItem audioItem) {
        this.owner = Audio442233;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Audio442233.access$2900(this.owner, item, track);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        // Only these error codes keep their message
        if (errorCode == -3 ||
                errorCode == -1) {
            // Other codes leave the previous lastErrorMessage unchanged.
            this.owner.lastErrorMessage = message;
        }
    }

    private final AudioItem item;

}
