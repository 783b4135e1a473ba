/*
 * Runnable that closes the busy dialog and opens the track info dialog for one AudioItem, showing
 * only its title and description with the other fields empty.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442330$18 implements Runnable {

    final Audio442330 this$0;
    final AudioItem val$item;

    Audio442330$18(Audio442330 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

	@Override
	public final void run() {
        // Dialog 3 is the busy dialog, dialog 2 the track info dialog.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Views are refreshed right after clearing, before the fields are refilled;
        // updateTrackInfoViews later applies the new values.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
