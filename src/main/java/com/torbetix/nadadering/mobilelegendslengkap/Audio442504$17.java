/*
 * Fills the owner's track-info fields for one item when the callback fires, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result, or become empty strings when it is null, and the shoutcast field is always
 * cleared before showingTrackInfo is set.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442504$17 implements TrackInfoCallback {
    final Audio442504          owner;
    final AudioItem item;

    Audio442504$17(final Audio442504 audio, final AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio442504.access$4500(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio442504.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio442504.access$4700(owner);
        owner.showDialog(2);
    }
}
