/*
 * Closes the owner's progress dialog and ends its track-info lookup. It then fills the owner's
 * track fields with only the item's title and URI, blanks artist, album, details and comment, and
 * shows the track-info dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * 
 * Shows the owner's dialog with empty track info for the item.
 *
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audio442242 owner;
	final AudioItem audioItem;

	EmptyTrackInfoRunnable(Audio442242 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
		owner.endTrackInfoLookup();

		owner.refreshPlaylistView();

		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackDetails = "";
		owner.trackComment = "";
		owner.trackFileName = audioItem.uri;
		owner.updateTrackInfoViews();
		owner.trackInfoReady = true;
		owner.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
