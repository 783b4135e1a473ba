package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442182$17 implements TrackInfoCallback {
   final Audio442182 audio;
   final AudioItem item;

   Audio442182$17(Audio442182 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.endTrackInfoLookup();
      this.audio.infoTitle = this.item.title;
      // A null result still produces the dialog: artist, album and genre become empty strings,
      // while title and file always come from the item.
      if(info != null) {
         this.audio.infoArtist = info.artist;
         this.audio.infoAlbum = info.album;
         this.audio.infoGenre = info.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      this.audio.infoComment = "";
      this.audio.infoFile = this.item.uri;
      this.audio.updateTrackInfoViews();
      // The flag is set only after every info field is filled.
      this.audio.infoReady = true;
      this.audio.refreshPlaylistView();
      this.audio.showDialog(2);
   }
}
