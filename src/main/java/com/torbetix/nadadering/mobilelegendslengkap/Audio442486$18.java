/*
 * Runnable that shows dialog 2 for the captured AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442486$18 implements Runnable {
    final Audio442486 this$0;
    final AudioItem item;

    Audio442486$18(Audio442486 audio442486, AudioItem item) {
        this.this$0 = audio442486;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Unlike the TrackInfoCallback path, refreshTrackInfoState runs here before the fields are
        // filled and before showingTrackInfo becomes true.
        this.this$0.refreshTrackInfoState();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
