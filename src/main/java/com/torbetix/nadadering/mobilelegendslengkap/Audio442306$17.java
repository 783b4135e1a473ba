package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442306$17
        implements TrackInfoCallback
{
    final Audio442306 owner;
    final AudioItem item;

    Audio442306$17(Audio442306 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the details dialog 2 is shown.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.detailTitle = item.title;
        // A null trackInfo gives an empty artist, album and comment, while the title and source
        // still come from the item.
        if (trackInfo != null)
        {
            owner.detailArtist = trackInfo.artist;
            owner.detailAlbum = trackInfo.album;
            owner.detailComment = trackInfo.comment;
        } else
        {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailComment = "";
        }
        owner.detailExtra = "";
        owner.detailSource = item.type.word();
        owner.updateTrackInfoViews();
        // showingDetails is set before showDialog(2) runs.
        owner.showingDetails = true;
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
