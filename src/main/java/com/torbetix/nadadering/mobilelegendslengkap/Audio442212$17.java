package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * A null trackInfo blanks artist, album and genre, so the previous track's metadata is never kept.
 * trackInfoLoaded is set before dialog 2 is shown.
 */
final class Audio442212$17 implements TrackInfoCallback {
    final /* synthetic */ Audio442212 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio442212$17(Audio442212 audio442212Param, 
            AudioItem audioItemParam) {
        
        this.this$0 = audio442212Param;
        this.val$audioItem = audioItemParam;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.subtitle = "";
        this.this$0.url = this.val$audioItem.uri;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoLoaded = true;
        this.this$0.refreshPlaylistView();
        this.this$0.showDialog(2);
    }

}
