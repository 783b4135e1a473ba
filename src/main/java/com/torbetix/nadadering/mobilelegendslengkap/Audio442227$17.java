package com.torbetix.nadadering.mobilelegendslengkap;

/**
 * A null trackInfo still opens the properties dialog, with artist, album and genre set to empty
 * strings rather than null.
 */
final class Audio442227$17 implements TrackInfoCallback {

    final Audio442227	activity;
    final AudioItem	item;
    
    Audio442227$17(Audio442227 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // stream info dialog
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.propertiesTitle = item.title;
        if (trackInfo != null) {
        	activity.propertiesArtist = trackInfo.artist;
        	activity.propertiesAlbum = trackInfo.album;
        	activity.propertiesGenre = trackInfo.genre;
        } else {
        	activity.propertiesArtist = "";
        	activity.propertiesAlbum = "";
        	activity.propertiesGenre = "";
        }
        activity.propertiesComment = "";
        activity.propertiesSoundRating = item.description;
        // Runs after propertiesSoundRating is assigned; the properties are marked ready before the
        // views are refreshed.
        activity.updateTrackInfoViews();
        activity.propertiesReady = true;
        activity.refreshPlaylistView();
        // properties dialog
        activity.showDialog(2);
    }
}
