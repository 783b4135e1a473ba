/*
 * Closes the progress dialog, ends the lookup and refreshes the playlist view, then fills the
 * track fields from the item alone, marks info loaded and shows the track-info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills in the track details of an audio item without track info.
 */
final class AudioTrackInfoRunnable implements Runnable {

	final Audio442500 audio;

	final AudioItem item;

	AudioTrackInfoRunnable(Audio442500 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		audio.endTrackInfoLookup();

		audio.refreshPlaylistView();

		audio.trackTitle = item.title;

        // The chained assignment sets all four fields to the same empty string, so no artist,
        // album, genre or comment from an earlier track is left showing.
        audio.trackArtist = audio.trackAlbum = audio.trackGenre = audio.trackComment = "";

        audio.trackDescription = item.description;

		audio.updateTrackInfoViews();
        audio.trackInfoLoaded = true;

		audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
