/*
 * A fallback that shows only the item's own title and description, with artist, album, year and
 * shoutcast cleared, then opens dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442487$18 implements Runnable {
    final Audio442487 activity;
    final AudioItem item;
    
    Audio442487$18(Audio442487 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the callback in Audio442487$17, this runs before the fields are set and before
        // showingTrackInfo becomes true.
        this.activity.updateTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
