package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills the track info fields for one item from the looked-up info and shows dialog 2.
 */
final class Audio442219$17 implements TrackInfoCallback {

	 final Audio442219 this$0;
	 final AudioItem val$item;

	 Audio442219$17( final Audio442219 this$0, final AudioItem item ) {
        this.this$0 = this$0;
        this.val$item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	    this.this$0.removeDialog(3);
	    this.this$0.endTrackInfoLookup();
	    this.this$0.trackInfoTitle = this.val$item.title;
	    // With no info, artist, album and year are blank, while title and description still come
	    // from the item.
	    if (trackInfo != null) {
	        this.this$0.trackInfoArtist = trackInfo.artist;
	        this.this$0.trackInfoAlbum = trackInfo.album;
	        this.this$0.trackInfoYear = trackInfo.year;
	    } else {
	        this.this$0.trackInfoArtist = "";
	        this.this$0.trackInfoAlbum = "";
	        this.this$0.trackInfoYear = "";
	    }
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.val$item.description;
	    this.this$0.updateTrackInfoViews();
	    // The flag is set and the dialog prepared before showDialog(2).
	    this.this$0.showingTrackInfo = true;
	    this.this$0.refreshPlaylistView();
	    this.this$0.showDialog(2);
    }

}
