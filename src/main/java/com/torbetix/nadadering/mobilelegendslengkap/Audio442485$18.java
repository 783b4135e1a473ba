/*
 * Runnable that dismisses dialog 3, then shows dialog 2 with only the item's title and
 * description, blanking the other track info fields.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442485$18 implements Runnable {
	final Audio442485 owner;
	final AudioItem item;

	Audio442485$18(Audio442485 audio442485, AudioItem audioitem) {
		owner = audio442485;
		item = audioitem;
	}

	@Override
    public final void run() {
            owner.removeDialog(3);
            owner.resetBlink();
            // Unlike the track-info callback, this starts refreshing before the fields are set and
            // the list is updated.
            owner.startRefreshing();
			owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateList();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
	}
}
