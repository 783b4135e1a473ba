package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442220$17 implements TrackInfoCallback {

	final Audio442220 owner;
	final AudioItem item;

	Audio442220$17(Audio442220 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo result) {

		owner.removeDialog(3);

		owner.endTrackInfoLookup();

		owner.trackName = item.title;

		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackTitle = result.title;
			owner.trackAlbum = result.album;
		} else {
			owner.trackArtist = "";
			owner.trackTitle = "";
			owner.trackAlbum = "";
		}

		owner.trackComment = "";
		owner.trackDuration = item.description;

		owner.updateTrackInfoViews();

		owner.startPlayback = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
