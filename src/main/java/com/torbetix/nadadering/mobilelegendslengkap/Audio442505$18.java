/*
 * Does the same display steps as the track-info callback, but without a result. Artist, album,
 * year and shoutcast are blank. Here access$4700 runs before the fields are filled rather than
 * after them.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442505$18
    implements Runnable {

	Audio442505$18(Audio442505 audio442505, AudioItem audioitem) {
		outer = audio442505;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio442505.access$4500(outer);
		Audio442505.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio442505.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio442505 outer;
}
