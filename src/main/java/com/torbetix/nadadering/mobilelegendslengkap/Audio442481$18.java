package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fallback without track info: title and description come from the item, and the other fields are
 * blanked. updateCurrentClip runs before the fields are set here.
 */
final class Audio442481$18 implements Runnable {

	final Audio442481 audio;
	final AudioItem item;

	Audio442481$18(Audio442481 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoLookup();
		audio.refreshPlaylistView();
		audio.clipTitle = item.title;
		audio.clipArtist = "";
		audio.clipComposer = "";
		audio.clipGenre = "";
		audio.clipAlbum = "";
		audio.clipDescription = item.description;
		audio.updateTrackInfoViews();
		audio.clipInfoReady = true;
		audio.showDialog(2);
	}
}
