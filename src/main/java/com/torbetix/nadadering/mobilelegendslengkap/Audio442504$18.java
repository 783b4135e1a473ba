/*
 * Fills the same track-info fields as the TrackInfoCallback path but with no lookup result:
 * artist, album, year and shoutcast are empty, and title and description come from the item.
 * Dialog 3 is removed, showingTrackInfo is set and dialog 2 is shown.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442504$18 implements Runnable {
    final Audio442504            owner;
    final AudioItem item;

    Audio442504$18(final Audio442504 audio, final AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio442504.access$4500(owner);
        Audio442504.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio442504.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
