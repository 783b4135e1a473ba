package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442483$16
  implements com.torbetix.nadadering.mobilelegendslengkap.StreamInfoTask2.DownloadListener
{

    final Audio442483 audio;
    final com.torbetix.nadadering.mobilelegendslengkap.AudioItem item;

     Audio442483$16(Audio442483 audio442483, com.torbetix.nadadering.mobilelegendslengkap.AudioItem audioitem)
    {
        audio = audio442483;
        item = audioitem;
    
    }

    @Override
    public final void onResolved(com.torbetix.nadadering.mobilelegendslengkap.TrackInfo2 trackinfo2)
    {
        // The track info is passed on together with the item this listener was created for.
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (i == -3 || i == -1)
        {
            audio.errorMessage = s;
        }
    }
}
