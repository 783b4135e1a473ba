package com.torbetix.nadadering.mobilelegendslengkap;

// Referenced classes of package com.torbetix.nadadering.mobilelegendslengkap:
//            TrackInfoCallback, TrackInfo, Audio442168, AudioItem

final class Audio442168$17
    implements TrackInfoCallback
{

    final Audio442168 audio;
    final AudioItem item;
	
    Audio442168$17(Audio442168 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.endTrackInfoLookup();
        audio.trackTitle = item.title;
        // A null result clears artist, album and year so no values from a previous track remain.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
        	audio.trackArtist = "";
        	audio.trackAlbum = "";
        	audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All track fields are assigned before these calls so they see this item's values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshPlaylistView();
        audio.showDialog(2);		
	}
}
