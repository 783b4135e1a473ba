package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442498$18 implements Runnable {
	final Audio442498 owner;
	final AudioItem item;

	Audio442498$18(Audio442498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null track in Audio442498$17. Here checkForMarketplaceApp runs before
		// the fields are filled.
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.refreshPlaylistView();
		owner.trackFileName = item.uri;
		owner.trackArtist = "";
		owner.trackTitle = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackType = item.type.word();
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
