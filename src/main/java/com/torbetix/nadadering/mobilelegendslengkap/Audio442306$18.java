package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442306$18
        implements Runnable
{
    final Audio442306 owner;
    final AudioItem item;

    Audio442306$18(Audio442306 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as a null trackInfo in Audio442306$17, except that refreshPlaylistView runs before
        // the detail fields are set.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.refreshPlaylistView();
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailComment = "";
        owner.detailExtra = "";
        owner.detailSource = item.type.word();
        owner.updateTrackInfoViews();
        owner.showingDetails = true;
        owner.showDialog(2);
    }
}
