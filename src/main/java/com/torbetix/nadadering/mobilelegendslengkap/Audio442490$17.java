package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442490$17 implements TrackInfoCallback {

	 Audio442490$17(
			Audio442490 a, 
			AudioItem item) {
		super();
		audio = a;
		this.item = item;
	}
     final Audio442490 audio;
     final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Removes dialog 3 and shows dialog 2. A null trackInfo blanks the author, license and
			// source fields.
			audio.removeDialog(3);
			audio.endTrackInfoLookup();
			audio.creditsTitle = item.title;
			if(trackInfo != null) {
				audio.creditsAuthor = trackInfo.author;
				audio.creditsLicense = trackInfo.license;
				audio.creditsSourceUrl = trackInfo.sourceUrl;
			} else {
				audio.creditsAuthor = "";
				audio.creditsLicense = "";
				audio.creditsSourceUrl = "";
			}
			audio.creditsNote = "";
			audio.creditsDescription = item.description;
			audio.updateTrackInfoViews();
			// Set before refreshPlaylistView and showDialog(2) run.
			audio.creditsShown = true;
			audio.refreshPlaylistView();
			audio.showDialog(2);
		}
    }
