package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442185$18 implements Runnable {

	final Audio442185 audio;
	
	final AudioItem item;
	
	Audio442185$18(Audio442185 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.refreshPlaylistView();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.uri;
		audio.updateTrackInfoViews();
		audio.editingTrackInfo = true;
		audio.showDialog(2);
	}
}
