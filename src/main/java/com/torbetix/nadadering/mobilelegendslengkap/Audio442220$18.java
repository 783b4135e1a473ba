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

		Audio442220.access$4500(owner);

		Audio442220.access$4700(owner);

		owner.trackName = item.name;
		owner.trackArtist = "";
		owner.trackTitle = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackDuration = item.duration;

		Audio442220.access$4300(owner);

		owner.startPlayback = true;
		owner.showDialog(2);
	}
}
