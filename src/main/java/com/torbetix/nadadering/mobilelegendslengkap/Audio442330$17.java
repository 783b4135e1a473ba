/*
 * Callback that, when track info for one AudioItem arrives, fills the outer Audio442330's track
 * info fields and then opens the track info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442330$17 implements TrackInfoCallback {

    final Audio442330 this$0;
    final AudioItem val$item;

    Audio442330$17(Audio442330 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is the busy dialog, dialog 2 the track info dialog.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings so
        // values from an earlier track are not shown.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Every field is set before the views are updated and the dialog is opened, so they show
        // this item's values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
	}
}
