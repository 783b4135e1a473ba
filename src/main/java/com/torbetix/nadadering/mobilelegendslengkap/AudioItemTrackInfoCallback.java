/*
 * Callback that fills the track-info fields of the owning Audio442494 from a lookup for one
 * AudioItem, then opens the track-info dialog. The title and path come from the item. Artist,
 * album and genre come from the TrackInfo, or are blank when it is null, and the comment is blank.
 * The views are updated before trackInfoShown is set and the playlist view is refreshed.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class AudioItemTrackInfoCallback
	implements TrackInfoCallback {

	private final Audio442494 outer;
	private final AudioItem item;

	AudioItemTrackInfoCallback(Audio442494 audioItem, AudioItem audioItemToPrepare) {
		super();
		this.outer = audioItem;
		this.item = audioItemToPrepare;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		outer.endTrackInfoLookup();
		outer.infoTitle = this.item.title;

		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoComment = "";
		outer.infoPath = this.item.uri;

		outer.updateTrackInfoViews();

		outer.trackInfoShown = true;

		outer.refreshPlaylistView();

		outer.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}

}
