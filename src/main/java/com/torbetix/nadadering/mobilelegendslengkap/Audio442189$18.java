/*
 * Closes dialog 3, stops the blink, then shows dialog 2 with blank artist, album and year fields.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio442189$18 implements Runnable {
	final Audio442189 audio;
	final AudioItem item;

	Audio442189$18(Audio442189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.refreshPlaylistView();

		// The fields are filled before updateTrackInfoViews and showDialog so the dialog shows
		// this item.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
