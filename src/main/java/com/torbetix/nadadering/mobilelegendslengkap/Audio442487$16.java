/*
 * A download listener for one AudioItem. It hands downloaded track info to the activity's
 * onTrackInfoLoaded together with the item, and keeps the raw content in lastHtml for result codes
 * -3 and -1.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442487$16 implements StreamInfoTask2.DownloadListener {
    final Audio442487 activity;
    final AudioItem item;
    
    Audio442487$16(Audio442487 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 info) {
        this.activity.onTrackInfoLoaded(this.item, info);
    }
    
    @Override
    public final void onResult(String content, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastHtml = content;
        }
    }
}
