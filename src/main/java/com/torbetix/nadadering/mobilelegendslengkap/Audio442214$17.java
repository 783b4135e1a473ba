package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442214$17 implements TrackInfoCallback {
	final Audio442214 outer;
	final AudioItem item;
	
	Audio442214$17(Audio442214 audio442214, AudioItem audioitem) {
		outer = audio442214;
		item = audioitem;
	}
	
	/**
	 * A null trackinfo still opens dialog 2, with track title, artist and album blank. The comment
	 * field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoTrackTitle = trackinfo.title;
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
		} else {
			outer.infoTrackTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.uri;
		outer.updateTrackInfoViews();
		outer.infoDialogRequested = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
