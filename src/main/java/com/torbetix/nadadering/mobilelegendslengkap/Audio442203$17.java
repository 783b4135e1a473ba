package com.torbetix.nadadering.mobilelegendslengkap;

/** Anonymous inner-class */
final class Audio442203$17 implements TrackInfoCallback
{
   
   final Audio442203 audio;
   
   final AudioItem item;
   
   Audio442203$17( Audio442203 audio , AudioItem audioitem )
   {
      this.audio = audio;
      this.item = audioitem;
   }
   
   /** Public methods */
   @Override
   public void onTrackInfo( TrackInfo metadata )
   {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      audio.removeDialog( 3 );
      audio.endTrackInfoLookup();
      audio.trackInfoTitle = item.title;
      // Title and description always come from the item. Without metadata, artist, album and year
      // are cleared to empty strings.
      if ( metadata != null )
      {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoYear = metadata.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.trackInfoShown = true;
      audio.refreshPlaylistView();
      audio.showDialog( 2 );
   }
}
