package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442250$17
		implements TrackInfoCallback {
	final AudioItem item;
	final Audio442250 outer;

	Audio442250$17(Audio442250 this$0, AudioItem code) {
		outer = this$0;
		item = code;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Title and description always come from the item. A null trackinfo blanks artist, album
		// and year, and shoutcast is always cleared.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
