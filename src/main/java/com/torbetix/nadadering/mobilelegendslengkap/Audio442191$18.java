package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Same result as a lookup with no metadata, except that refreshPlaylistView() runs before the fields are
 * filled.
 */
final class Audio442191$18 implements Runnable {
    final Audio442191 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio442191$18(Audio442191 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.refreshPlaylistView();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
