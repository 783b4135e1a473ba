package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442214$18 implements Runnable {
	final Audio442214 outer;
	final AudioItem  item;
	
	Audio442214$18(Audio442214 audio442214, AudioItem audioitem) {
		outer = audio442214;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.endTrackInfoLookup();
		outer.refreshPlaylistView();
		outer.infoTitle = item.title;
		outer.infoTrackTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoFileName = item.uri;
		outer.updateTrackInfoViews();
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
}
