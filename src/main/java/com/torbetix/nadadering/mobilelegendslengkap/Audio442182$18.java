package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442182$18 implements Runnable {
   final Audio442182 audio;
   final AudioItem item;

   Audio442182$18(Audio442182 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This path shows the dialog with only the item's title and file; artist, album, genre and
      // comment are cleared to empty strings.
      this.audio.removeDialog(3);
      this.audio.endTrackInfoLookup();
      this.audio.refreshPlaylistView();
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoFile = this.item.uri;
      this.audio.updateTrackInfoViews();
      this.audio.infoReady = true;
      this.audio.showDialog(2);
   }
}
