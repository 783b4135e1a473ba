/*
 * Receives the result of resolving a stream for one AudioItem and passes the resolved info, with
 * that item, to Audio442198.handleStreamInfo. On error codes -3 or -1 it keeps the returned HTML
 * in the activity's lastBadHtml. Any other error code is ignored.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener;

final class Audio442198$16 implements DownloadListener {
    final Audio442198 activity;
    final AudioItem item;

    Audio442198$16(Audio442198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
    public final void onResolved(TrackInfo2 info) {
        Audio442198.handleStreamInfo(this.activity, this.item, info);
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
