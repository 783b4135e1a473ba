package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills the owner's track info fields for one item, then shows dialog 2.
 */
final class Audio442327$17 implements TrackInfoCallback {
   final Audio442327 owner;
   final AudioItem item;

   Audio442327$17(Audio442327 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      // A null lookup result still opens the dialog, with artist, album and year left empty.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // All fields are assigned before updateTrackInfoViews() and showDialog() so both show the new
      // values.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.refreshPlaylistView();
      this.owner.showDialog(2);
   }
}
