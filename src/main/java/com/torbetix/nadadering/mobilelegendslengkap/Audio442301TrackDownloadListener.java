/*
 * Forwards the outcome of a StreamInfoTask2 download for one AudioItem to the Audio442301
 * activity: a resolved track is shown with its item, and an error may record its message.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442301TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio442301 activity;
    final AudioItem item;

    Audio442301TrackDownloadListener(Audio442301 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onResolved(TrackInfo2 resolvedTrack) {
        activity.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String str, int i) {
        // only these codes keep the message
        if (i == -3 || i == -1) {
            // Any other error code leaves the activity's earlier errorMessage unchanged.
            activity.errorMessage = str;
        }
    }
}
