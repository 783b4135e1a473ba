package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio442503 this$0;
    final AudioItem val$audio;
   
    TrackInfoReadyCallback(Audio442503 audio442503, AudioItem audioitem) {
        this.this$0 = audio442503;
        
        this.val$audio = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the old fields cleared before new ones are set, so no values from
        // an earlier track reach dialog 2.
        this.this$0.removeDialog(3);
        Audio442503.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audio.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audio.description;
            Audio442503.refreshTrackInfoViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audio442503.updateTrackInfoState(this.this$0);
            this.this$0.showDialog(2);
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$audio.description;
            Audio442503.refreshTrackInfoViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audio442503.updateTrackInfoState(this.this$0);
            this.this$0.showDialog(2);
        }
    }
}
