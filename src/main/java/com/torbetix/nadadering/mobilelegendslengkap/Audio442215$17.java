/*
 * Fills the activity's info fields from a TrackInfo result, refreshes the track views and switches
 * dialogs.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

// Fires once track info is available and shows it in the info dialog.
final class Audio442215$17 implements TrackInfoCallback {
    final Audio442215 audio;
    final AudioItem item;

    Audio442215$17(final Audio442215 isb, final AudioItem aItem) {
        this.audio = isb;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio442215.resetTrackState(audio);
        audio.infoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, and the
        // comment is always cleared.
        if(info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = this.item.path;
        // The fields are copied into the views before showingInfo is set and showTrackInfo runs.
        Audio442215.updateTrackFields(audio);
        audio.showingInfo = true;
        Audio442215.showTrackInfo(audio);
        audio.showDialog(2);
    }
}
