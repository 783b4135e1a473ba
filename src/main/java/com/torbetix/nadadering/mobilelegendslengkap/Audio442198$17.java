/*
 * Fills the activity's track-info fields once lookup finishes. Artist, album and year come from
 * the TrackInfo, or are blank when it is null. Title and description always come from the item.
 * The views are updated before trackInfoReady is set and change listeners are notified. Then
 * dialog 3 is replaced by dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442198$17 implements TrackInfoCallback {
    final Audio442198 activity;
    final AudioItem item;

    Audio442198$17(Audio442198 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio442198.hideLoadingIndicator(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio442198.updateTrackInfoViews(this.activity);
        // Set only after the fields and views are filled, so anything notified next sees complete
        // data.
        this.activity.trackInfoReady = true;
        Audio442198.notifyTrackInfoChanged(this.activity);
        this.activity.showDialog(2);
    }
}
