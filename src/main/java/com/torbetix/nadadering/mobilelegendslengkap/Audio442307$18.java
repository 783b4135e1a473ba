package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442307$18 implements Runnable {
    final Audio442307 this$0;
    final AudioItem val$item;

    Audio442307$18(final Audio442307 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoLookup();
        // Here refreshPlaylistView runs before showInfo is set, which is the reverse of the order used in
        // the track-info callback.
        this.this$0.refreshPlaylistView();

        // Build information for display dialogs
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, every metadata field is empty. Only the title and file name come
        // from the item.
        this.this$0.infoAuthor = "";
        this.this$0.infoLicense = "";
        this.this$0.infoSource = "";
        this.this$0.infoNote = "";
        this.this$0.infoFileName = this.val$item.uri;

        this.this$0.updateTrackInfoViews();

        this.this$0.showInfo = true;
        this.this$0.showDialog(2);
    }
}
