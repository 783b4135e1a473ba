package com.torbetix.nadadering.mobilelegendslengkap;

// Referenced classes of package com.torbetix.nadadering.mobilelegendslengkap:
//            StreamInfoTask2, AudioItem, Audio442168

final class Audio442168$16 implements StreamInfoTask2.DownloadListener {
    final com.torbetix.nadadering.mobilelegendslengkap.Audio442168 audio;
    final AudioItem item;

    Audio442168$16(com.torbetix.nadadering.mobilelegendslengkap.Audio442168 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

	@Override
	public void onResolved(TrackInfo2 resolvedtrack) {
		// Passes on the resolved track together with the item it was requested for.
		audio.showTrackInfo(item, resolvedtrack);
		
	}

}
