package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442498$17 implements TrackInfoCallback {
	final Audio442498 owner;
	final AudioItem item;

	Audio442498$17(Audio442498 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// A null track still opens the dialog, with empty artist, title and album. trackInfoLoaded
		// is set only after showTrackInfo has run.
		owner.removeDialog(3);
		owner.endTrackInfoLookup();
		owner.trackFileName = item.uri;
		if (track != null) {
			owner.trackArtist = track.artist;
			owner.trackTitle = track.title;
			owner.trackAlbum = track.album;
		}
		else {
			owner.trackArtist = "";
			owner.trackTitle = "";
			owner.trackAlbum = "";
		}
		owner.trackComment = "";
		owner.trackType = item.type.word();
		owner.updateTrackInfoViews();
		owner.trackInfoLoaded = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
