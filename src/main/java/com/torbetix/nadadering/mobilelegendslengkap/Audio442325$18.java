package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Opens the track-info dialog for an item when no lookup result is available: title and
 * description come from the item and the other fields are blanked.
 */
final class  Audio442325$18 implements Runnable {
	final AudioItem item;
	final Audio442325 audio;
	
	Audio442325$18(Audio442325 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
      @Override
      public final void run() {
        audio.removeDialog(3);
        Audio442325.access$4500(audio);
        Audio442325.access$4700(audio);
        audio.trackInfoTitle = item.title;
        // The chained assignment gives all three fields the same empty string.
        audio.trackInfoArtist =audio.trackInfoAlbum=audio.trackInfoYear="";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =  item.description;
        Audio442325.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
      }
}
