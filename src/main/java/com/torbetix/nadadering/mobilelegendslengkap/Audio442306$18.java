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
        // Same result as a null trackInfo in Audio442306$17, except that access$4700 runs before
        // the detail fields are set.
        owner.removeDialog(3);
        Audio442306.access$4500(owner);
        Audio442306.access$4700(owner);
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailComment = "";
        owner.detailExtra = "";
        owner.detailSource = item.source;
        Audio442306.access$4300(owner);
        owner.showingDetails = true;
        owner.showDialog(2);
    }
}
