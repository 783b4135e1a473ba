/*
 * Closes dialog 3 and stops the title blink, fills the activity's track info fields from the
 * fetched details, refreshes the views and playlist, then shows dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows the track info dialog once the track details have been fetched.
 */
final class Audio442189$17 implements TrackInfoCallback {
	final Audio442189 audio;
	final AudioItem item;

	Audio442189$17(Audio442189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.trackInfoTitle = item.title;
		// With no details, artist, album and year are blanked so values from an earlier track do
		// not remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
