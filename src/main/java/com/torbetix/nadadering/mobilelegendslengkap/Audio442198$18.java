/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blank. It follows the same order as the null-info case in Audio442198$17:
 * remove dialog 3, fill the fields, update the views, set ready, notify, then show dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442198$18 implements Runnable {
    final Audio442198 activity;
    final AudioItem item;

    Audio442198$18(Audio442198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio442198.hideLoadingIndicator(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio442198.updateTrackInfoViews(this.activity);
        this.activity.trackInfoReady = true;
        Audio442198.notifyTrackInfoChanged(this.activity);
        this.activity.showDialog(2);
    }
}
