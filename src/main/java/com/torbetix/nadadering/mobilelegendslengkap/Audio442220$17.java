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

		Audio442220.access$4500(owner);

		owner.trackName = item.name;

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
		owner.trackDuration = item.duration;

		Audio442220.access$4300(owner);

		owner.startPlayback = true;
		Audio442220.access$4700(owner);
		owner.showDialog(2);
	}
}
