/*
 * Resets the activity's track state and shows the info dialog with only the item's title and path;
 * artist, album, year and comment are blanked.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

// Shows the info dialog for a track without extra details.
final class Audio442215$18 implements Runnable {
    final Audio442215 audio;
    final AudioItem item;

    Audio442215$18(final Audio442215 isb, final AudioItem aItem) {
        this.audio = isb;
        this.item = aItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio442215.resetTrackState(this.audio);
        // Here showTrackInfo runs before the info fields are filled, whereas Audio442215$17 calls
        // it after updateTrackFields.
        Audio442215.showTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio442215.updateTrackFields(this.audio);
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
