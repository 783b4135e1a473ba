/*
 * Handles a track-info result. It closes dialog 3, then fills the outer object's fields with the
 * item's title and description and the result's artist, album and year, using blanks when the
 * result is null. Finally it sets showingTrackInfo and opens dialog 2, running the access$ helpers
 * in the order shown.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442505$17
    implements TrackInfoCallback {

	Audio442505$17(Audio442505 audio442505, AudioItem audioitem) {
		outer = audio442505;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio442505.access$4500(outer);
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
		Audio442505.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio442505.access$4700(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio442505 outer;
}
