package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoRunnable implements Runnable {
    final Audio442503 this$0;
    final AudioItem val$audio;
   
    TrackInfoRunnable(Audio442503 audio442503, AudioItem audioitem) {
        this.this$0 = audio442503;
        
        this.val$audio = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Unlike the ready callback,
        // updateTrackInfoState runs here before the fields are filled.
        this.this$0.removeDialog(3);
        Audio442503.clearTrackInfo(this.this$0);
        Audio442503.updateTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$audio.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audio.description;
        Audio442503.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
