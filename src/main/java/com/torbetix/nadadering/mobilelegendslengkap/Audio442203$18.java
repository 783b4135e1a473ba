package com.torbetix.nadadering.mobilelegendslengkap;

/** Anonymous inner-class */
final class Audio442203$18 implements Runnable
{
   
   final Audio442203 audio;
   
   final AudioItem item;
   
   Audio442203$18( Audio442203 audio , AudioItem audioitem )
   {
      this.audio = audio;
      this.item = audioitem;
   }
   
   /** Public methods */
   @Override
   public void run()
   {
      // Same steps as the metadata listener with no metadata, so artist, album, year and shoutcast
      // are left empty.
      audio.removeDialog( 3 );
      audio.endTrackInfoLookup();
      audio.refreshPlaylistView();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.trackInfoShown = true;
      audio.showDialog( 2 );
   }
}
