/*
 * Passes one track's download results to the activity: a resolved track is shown through
 * showTrackInfo, and an error with code -3 or -1 stores the URL in lastTrackInfoHtml.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoDownloadListener implements com.torbetix.nadadering.mobilelegendslengkap.DownloadListener {

    final Audio442501 activity;

    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

    TrackInfoDownloadListener(final Audio442501 activity, final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(final com.torbetix.nadadering.mobilelegendslengkap.ResolvedTrack resolvedTrack) {
        activity.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Any other code leaves lastTrackInfoHtml unchanged and shows nothing.
        if (code == -3 || code == -1) {
            activity.lastTrackInfoHtml = url;
        }
    }
}
