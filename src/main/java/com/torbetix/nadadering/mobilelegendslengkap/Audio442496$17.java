package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442496$17
implements TrackInfoCallback {
    final /* synthetic */ Audio442496 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio442496$17(Audio442496 audio4424962, AudioItem audioItem) {
        this.this$0 = audio4424962;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaylistView();
        this.this$0.showDialog(2);
    }
}
