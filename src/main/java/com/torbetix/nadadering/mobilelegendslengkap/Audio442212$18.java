package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * No-metadata path: metadata fields are emptied, title and url come from the item, and
 * trackInfoLoaded is set before dialog 2 is shown.
 */
final class Audio442212$18 implements Runnable {
    final /* synthetic */ Audio442212 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio442212$18(Audio442212 audio442212Param, 
            AudioItem audioItemParam) {
        
        this.this$0 = audio442212Param;
        this.val$audioItem = audioItemParam;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.refreshPlaylistView();
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.subtitle = "";
        this.this$0.url = this.val$audioItem.uri;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
