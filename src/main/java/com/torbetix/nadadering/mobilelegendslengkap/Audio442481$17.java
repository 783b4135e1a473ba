package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills the clip fields from the track info, or blanks them when it is null. Album is always
 * blanked.
 */
final class Audio442481$17 implements TrackInfoCallback {

	final Audio442481 audio;

	final AudioItem item;

	Audio442481$17(Audio442481 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog and mux are cleared before the fields change.
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.clipTitle = item.title;
		if (trackInfo != null) {
			audio.clipArtist = trackInfo.artist;
			audio.clipComposer = trackInfo.composer;
			audio.clipGenre = trackInfo.genre;
		} else {
			audio.clipArtist = "";
			audio.clipComposer = "";
			audio.clipGenre = "";
		}
		audio.clipAlbum = "";
		audio.clipDescription = item.description;
		audio.updateTrackInfoViews();
		// Set after updateClipInfo and before updateCurrentClip and showing dialog 2.
		audio.clipInfoReady = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
