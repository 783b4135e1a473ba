/*
 * Fills the track-info fields of an Audio442325 instance from a TrackInfo result, copying title
 * and description from the item, then marks the info as showing and opens dialog 2 after closing
 * dialog 3.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class  Audio442325$17 implements TrackInfoCallback {
	final Audio442325 audio;
	final AudioItem item;
	
	Audio442325$17(Audio442325 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
      @Override
      public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio442325.access$4500(audio);
        audio.trackInfoTitle= item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
          audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
        } else {
          audio.trackInfoArtist=audio.trackInfoAlbum=audio.trackInfoYear="";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription =  item.description;
        Audio442325.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio442325.access$4700(audio);
        audio.showDialog(2);
      }
    }
