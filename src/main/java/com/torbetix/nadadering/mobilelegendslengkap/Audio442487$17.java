/*
 * A callback that shows track info for one item. It closes dialog 3 and fills the activity's
 * fields, taking the title and description from the item and the artist, album and year from the
 * info, or blanks when the info is null. It then refreshes the views and opens dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class Audio442487$17 implements TrackInfoCallback {
    final Audio442487 activity;
    final AudioItem item;
    
    Audio442487$17(Audio442487 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // Set before updateTrackInfoDisplay runs.
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoDisplay();
        this.activity.showDialog(2);
    }
}
