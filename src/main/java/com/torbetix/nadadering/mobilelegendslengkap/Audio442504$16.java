/*
 * Receives the download result for one audio item on behalf of an Audio442504: a resolved track is
 * passed with the item to the owner, and error code -3 or -1 stores the URL in
 * owner.lastFailedHtml.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442504$16 implements LoadListener.DownloadListener {
    final Audio442504       owner;
    final AudioItem item;

    Audio442504$16(final Audio442504 audio, final AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResolved(final ResolvedTrack track) {
        Audio442504.access$2900(owner, item, track);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Any other error code is ignored.
        if (error == -3 || error == -1) {
            owner.lastFailedHtml = url;
        }
    }
}
