package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills the track info fields for the captured item after dialog 3 is removed. A null info gives
 * empty artist, album and year.
 */
final class Audio442191$17 implements TrackInfoCallback {
    final Audio442191 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio442191$17(Audio442191 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // com.torbetix.nadadering.mobilelegendslengkap.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // Set before showDialog(2) so the dialog sees the flag already true.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaylistView();
        this.this$0.showDialog(2);
    }
}
