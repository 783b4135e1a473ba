package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * Shows the properties dialog with only the title and rating; artist, album, genre and comment are
 * left empty.
 */
final class Audio442227$18 implements Runnable {

	final Audio442227	activity;
	final AudioItem	item;
    
	Audio442227$18(Audio442227 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	// stream info dialog
    	activity.removeDialog(3);
    	activity.endTrackInfoLookup();
    	activity.refreshPlaylistView();
    	activity.propertiesTitle = item.title;
    	activity.propertiesArtist = "";
    	activity.propertiesAlbum = "";
    	activity.propertiesGenre = "";
    	activity.propertiesComment = "";
    	activity.propertiesSoundRating = item.description;
    	activity.updateTrackInfoViews();
    	activity.propertiesReady = true;
    	// properties dialog
    	activity.showDialog(2);
    }
}
