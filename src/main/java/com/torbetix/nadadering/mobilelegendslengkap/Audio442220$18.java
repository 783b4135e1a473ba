package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442220$18 implements Runnable {

	final Audio442220 owner;
	final AudioItem item;

	Audio442220$18(Audio442220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.endTrackInfoLookup();

		owner.refreshPlaylistView();

		owner.trackName = item.title;
		owner.trackArtist = "";
		owner.trackTitle = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackDuration = item.description;

		owner.updateTrackInfoViews();

		owner.startPlayback = true;
		owner.showDialog(2);
	}
}
