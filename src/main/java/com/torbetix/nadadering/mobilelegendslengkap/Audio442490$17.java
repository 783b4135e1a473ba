package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442490_17 implements TrackInfoCallback {

	 Audio442490_17(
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
			Audio442490.access$4500(audio);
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
			Audio442490.access$4300(audio);
			// Set before access$4700 and showDialog(2) run.
			audio.creditsShown = true;
			Audio442490.access$4700(audio);
			audio.showDialog(2);
		}
    }
