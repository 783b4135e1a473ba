package com.torbetix.nadadering.mobilelegendslengkap;

/** Anonymous inner-class */
final class Audio442203$16 implements Downloader.DownloadListener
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
   public void onDownloadComplete( UrlResult geturlresult )
   {
      // Hands the item and its result back to the owning Audio442203.
      Audio442203.access$2900( audio , item , geturlresult );
   }
   
   @Override
   public void onDownloadError( String errorString , int errorCode )
   {
      // Only codes -3 and -1 store the message, and both store it the same way; other codes are
      // ignored.
      if( errorCode == -3 )
         audio.errorMessage = errorString;
      else if( errorCode == -1 )
         audio.errorMessage = errorString;
   }
}
