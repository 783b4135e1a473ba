/*
 * Receives the result of resolving one AudioItem: a resolved track goes to
 * Audio442215.applyResolvedTrack together with the stored activity and item.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

// Callback for resolving a single track.
final class Audio442215$16 implements TrackResolver.DownloadListener {
    final Audio442215 audio;
    final AudioItem item;

    Audio442215$16(final Audio442215 isb, final AudioItem aItem) {
        this.audio = isb;
        this.item = aItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        Audio442215.applyResolvedTrack(this.audio, this.item, track);
    }

    @Override
    public final void onError(final String message, final int pollCount) {
        // Only poll counts of -3 and -1 store the message on the activity; other errors are
        // ignored.
        if(pollCount == -3 || pollCount == -1) {
            this.audio.errorMessage = message;
        }
    }
}
