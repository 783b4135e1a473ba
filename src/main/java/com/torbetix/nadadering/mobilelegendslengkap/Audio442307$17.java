package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442307$17 implements TrackInfoCallback {
    final Audio442307 this$0;
    final AudioItem val$item;

    Audio442307$17(final Audio442307 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo gives empty strings rather than nulls, so the info fields are never
        // null when dialog 2 opens.
        if (null != trackInfo) {
            this.this$0.infoAuthor = trackInfo.author;
            this.this$0.infoLicense = trackInfo.license;
            this.this$0.infoSource = trackInfo.sourceUrl;
        }
        else {
            this.this$0.infoAuthor = "";
            this.this$0.infoLicense = "";
            this.this$0.infoSource = "";
        }
        this.this$0.infoNote = "";
        this.this$0.infoFileName = this.val$item.uri;
        this.this$0.updateTrackInfoViews();
        // showInfo is set before refreshPlaylistView and showDialog(2), so both run with the flag already
        // true.
        this.this$0.showInfo = true;
        this.this$0.refreshPlaylistView();
        this.this$0.showDialog(2);
    }
}
