package com.torbetix.nadadering.mobilelegendslengkap;

/** Anonymous inner-class */
final class Audio442203$17 implements TrackMetadataListener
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
   public void onMetadata( TrackMetadata metadata )
   {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      audio.removeDialog( 3 );
      Audio442203.access$4500( audio );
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
      Audio442203.access$4300( audio );
      audio.trackInfoShown = true;
      Audio442203.access$4700( audio );
      audio.showDialog( 2 );
   }
}
