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
		Audio442214.access$4500(outer);
		Audio442214.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoTrackTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		Audio442214.access$4300(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}
}
