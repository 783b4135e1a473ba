package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442250$18
		implements Runnable {
	final AudioItem item;
	final Audio442250 outer;

	Audio442250$18(Audio442250 this$0, AudioItem code) {
		outer = this$0;
		item = code;
	}

	@Override
	public final void run() {
		// Same display as the lookup callback but with no result: every field except title and
		// description is blanked.
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.refreshPlaylistView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
