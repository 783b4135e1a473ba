/*
 * Track-info callback that dismisses dialog 3, fills the owner's track info fields from the item
 * and the result, refreshes the list and then shows dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442485$17 implements TrackInfoCallback {
	final Audio442485 owner;
	final AudioItem item;
	
	Audio442485$17(Audio442485 audio442485, AudioItem audioitem) {
		owner = audio442485;
		item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        
		// A null result blanks artist, album and year, while the title and description still come
		// from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateList();
        owner.showingTrackInfo = true;
        owner.startRefreshing();
        owner.showDialog(2);
    }
}
