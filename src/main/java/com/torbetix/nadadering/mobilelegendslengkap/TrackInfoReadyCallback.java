/*
 * Handles a track-info lookup result for the Audio442503 screen: it removes dialog 3, resets the
 * screen's track fields, fills them from the result or blanks them, then refreshes the views and
 * shows dialog 2.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio442503 screen;
    final AudioItem item;
   
    TrackInfoReadyCallback(Audio442503 audio442503, AudioItem audioitem) {
        this.screen = audio442503;
        
        this.item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.screen.removeDialog(3);
        Audio442503.clearTrackInfo(this.screen);
        this.screen.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoAlbum = trackInfo.album;
            this.screen.trackInfoYear = trackInfo.year;
            this.screen.trackInfoShoutcast = "";
            this.screen.trackInfoDescription = this.item.description;
            Audio442503.refreshTrackInfoViews(this.screen);
            this.screen.showingTrackInfo = true;
            Audio442503.updateTrackInfoState(this.screen);
            this.screen.showDialog(2);
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
            this.screen.trackInfoShoutcast = "";
            this.screen.trackInfoDescription = this.item.description;
            Audio442503.refreshTrackInfoViews(this.screen);
            this.screen.showingTrackInfo = true;
            Audio442503.updateTrackInfoState(this.screen);
            this.screen.showDialog(2);
        }
    }
}
