/*
 * Fills the owner's track fields from a finished lookup and shows the track-info dialog. It first
 * closes the progress dialog and ends the lookup. Title and file name always come from the item,
 * and comment is always blank.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * 
 * Copies the loaded track info into the owner and shows its dialog.
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio442242 owner;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio442242 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		owner.endTrackInfoLookup();

		owner.trackTitle = audioItem.title;

		// A null track gives empty strings for artist, album and details rather than nulls, as
		// EmptyTrackInfoRunnable does.
		if (track != null) {
			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackDetails = track.details;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackDetails = "";
		}

		owner.trackComment = "";
		owner.trackFileName = audioItem.uri;

		owner.updateTrackInfoViews();

		owner.trackInfoReady = true;

		owner.refreshPlaylistView();
		owner.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
