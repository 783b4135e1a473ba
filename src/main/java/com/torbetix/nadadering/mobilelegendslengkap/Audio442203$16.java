package com.torbetix.nadadering.mobilelegendslengkap;

/** Anonymous inner-class */
final class Audio442203$16 implements StreamInfoTask2.DownloadListener
{
   
   final Audio442203 audio;
   
   final AudioItem item;
   
   Audio442203$16( Audio442203 audio , AudioItem audioitem )
   {
      this.audio = audio;
      item = audioitem;
   }
   
   /** Public methods */
   @Override
   public void onResolved( TrackInfo2 geturlresult )
   {
      // Hands the item and its result back to the owning Audio442203.
      audio.showTrackInfo( item , geturlresult );
   }
   
   @Override
   public void onError( String errorString , int errorCode )
   {
      // Only codes -3 and -1 store the message, and both store it the same way; other codes are
      // ignored.
      if( errorCode == -3 )
         audio.errorMessage = errorString;
      else if( errorCode == -1 )
         audio.errorMessage = errorString;
   }
}
