package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Fills in the track details of an audio item once its track info is retrieved.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {

	final Audio442500 audio;

	final AudioItem item;

	AudioTrackInfoCallback(Audio442500 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before any track field is set. Dialog 2 is shown only at the end.
		audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);

		audio.endTrackInfoLookup();

		audio.trackTitle = item.title;

		// if we got a track info
		if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre	= trackInfo.genre;
		}
		// if no track info was retrieved
		else {
            // Empty strings rather than null, so no field keeps a value from an earlier track.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre	= "";
		}

        audio.trackComment = "";
        audio.trackDescription = item.description;

		audio.updateTrackInfoViews();
        // All track fields and the loaded flag are set before dialog 2 is shown.
        audio.trackInfoLoaded = true;

		audio.refreshPlaylistView();

		audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
