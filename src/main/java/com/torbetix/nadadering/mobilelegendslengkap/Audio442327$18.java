package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows track info for an item with only its title and description, without a lookup.
 */
final class Audio442327$18 implements Runnable {
   final Audio442327 owner;
   final AudioItem item;

   Audio442327$18(Audio442327 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      // Unlike the lookup callback, playback state here is saved before the fields and
      // showingTrackInfo change.
      this.owner.refreshPlaylistView();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
