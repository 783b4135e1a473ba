package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows the track info dialog using only the item's title and description. Every other field is
 * blank.
 */
final class Audio442219$18 implements Runnable {

	 final Audio442219 this$0;
	 final AudioItem val$item;

	 Audio442219$18( final Audio442219 this$0, final AudioItem item ) {
        this.this$0 = this$0;
        this.val$item = item;
    }

	@Override
	public final void run() {
	    // Dialog 3 is removed and the state reset before the fields are filled.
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
