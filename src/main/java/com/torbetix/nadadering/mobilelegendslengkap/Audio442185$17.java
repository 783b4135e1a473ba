package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442185$17 implements TrackInfoCallback {

	final Audio442185 audio;
	
	final AudioItem item;
	
	Audio442185$17(Audio442185 audio1, AudioItem audioitem) {
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.trackTitle = item.title;
		if(trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.uri;
		audio.updateTrackInfoViews();
		audio.editingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
