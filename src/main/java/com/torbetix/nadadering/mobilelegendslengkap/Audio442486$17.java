/*
 * Callback that fills the outer Audio442486's track-info fields for the captured AudioItem from a
 * TrackInfo, then shows dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442486$17 implements TrackInfoCallback {
    final Audio442486 this$0;
    final AudioItem item;

    Audio442486$17(Audio442486 audio442486, AudioItem item) {
        this.this$0 = audio442486;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog: title and description come from the item, while
        // artist, album and year become empty strings.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Every field is set before these calls, so they see this item's values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
