/*
 * Shows track info for an item without looked-up details: it removes dialog 3, resets the screen's
 * fields, fills in only the item's title and description, refreshes the views and shows dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoRunnable implements Runnable {
    final Audio442503 screen;
    final AudioItem item;
   
    TrackInfoRunnable(Audio442503 audio442503, AudioItem audioitem) {
        this.screen = audio442503;
        
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Audio442503.clearTrackInfo(this.screen);
        // Here updateTrackInfoState runs before the fields are filled and before showingTrackInfo
        // is set, unlike in TrackInfoReadyCallback.
        Audio442503.updateTrackInfoState(this.screen);
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        Audio442503.refreshTrackInfoViews(this.screen);
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
