/*
 * A Runnable that shows the track-info dialog for one AudioItem without looked-up metadata. It
 * closes the progress dialog and ends the lookup. It then fills the title and path from the item,
 * blanks the other fields, updates the views, marks the info as shown and opens the dialog.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class AudioItemPreparer
	implements Runnable {

	private final Audio442494 outer;
	private final AudioItem item;

	AudioItemPreparer(Audio442494 audioItem, AudioItem audioItemToPrepare) {
		super();
		this.outer = audioItem;
		this.item = audioItemToPrepare;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		outer.endTrackInfoLookup();
		outer.refreshPlaylistView();
		outer.infoTitle = this.item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = this.item.uri;

		outer.updateTrackInfoViews();

		outer.trackInfoShown = true;

		outer.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}

}
