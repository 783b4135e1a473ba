/*
 * Links AudioActivity to Audio442219_PlaylistManager and stores the six strings that make up this
 * screen's track info. Manager lookups and the playlist getter and setter become static calls on
 * that class; the status comes from its readStatus method. The factories create helpers bound to
 * this activity and, except for the error runnable, to one AudioItem. Both info helpers take the
 * title and description from the item and blank the remaining slots when no info exists. They set
 * showingTrackInfo before showing TRACK_INFO_DIALOG.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442219. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442219 extends AudioActivity {

    /**
     * Six slots kept in the order getTrackInfo returns them and setTrackInfo reads them, from
     * trackInfoTitle at 0 to trackInfoDescription at 5.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True once either info helper has filled the slots and is about to show TRACK_INFO_DIALOG.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so that a value onError writes on another thread becomes visible to getLastBadUrl.
     */
    volatile String lastBadHtml;

    public Audio442219() {
        super(R.string.Audio442219_activity_title, R.array.Audio442219_track_files, R.array.Audio442219_track_titles,
                R.array.Audio442219_track_descriptions, R.array.Audio442219_track_types,
                R.layout.audio_list_row_audio442219, "Audio442219/playlist_867437_245788_442219");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442219_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442219_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // The status comes from the manager's readStatus, with this activity as the argument.
        return Audio442219_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442219_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442219_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442219_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // No activity is passed in, so the current playlist is kept by the manager class.
        return Audio442219_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442219_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442219_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] getTrackInfo() {
        // A new array on each call; the order here must match the indexes setTrackInfo uses.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must have at least six elements, or the call throws after some slots are already
        // overwritten.
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoYear = values[3];
        trackInfoShoutcast = values[4];
        trackInfoDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        // Reads lastBadHtml, the field that StreamInfoListener.onError fills.
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }

    /**
     * Listener bound to one item; a resolved track is shown for that item.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

         final Audio442219 screen;
         final AudioItem item;

         /**
          * Keeps the screen and item passed in, so a late callback still acts on the item that
          * started the request.
          */
         StreamInfoListener( final Audio442219 screen, final AudioItem item ) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onResolved(final TrackInfo2 track) {
            this.screen.showTrackInfo(this.item, track);
        }

        @Override
         public final void onError(final String html, final int status) {
            // Only statuses -3 and -1 keep the returned HTML; other errors are ignored.
            if (status == -3 || status == -1)
                this.screen.lastBadHtml = html;
        }

    }

    /**
     * Fills the track info fields for one item from the looked-up info and shows dialog 2.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

         final Audio442219 screen;
         final AudioItem item;

         TrackInfoListener( final Audio442219 screen, final AudioItem item ) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // The progress dialog goes and the lookup ends before anything else, so a null
            // trackInfo still reaches these steps.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            this.screen.trackInfoTitle = this.item.title;
            // With no info, artist, album and year are blank, while title and description still come
            // from the item.
            if (trackInfo != null) {
                this.screen.trackInfoArtist = trackInfo.artist;
                this.screen.trackInfoAlbum = trackInfo.album;
                this.screen.trackInfoYear = trackInfo.year;
            } else {
                this.screen.trackInfoArtist = "";
                this.screen.trackInfoAlbum = "";
                this.screen.trackInfoYear = "";
            }
            // The shoutcast slot is always blank on this path, even when info was found.
            this.screen.trackInfoShoutcast = "";
            // The description slot comes from the item, not from the info, so it is filled even
            // without a lookup result.
            this.screen.trackInfoDescription = this.item.description;
            this.screen.updateTrackInfoViews();
            // The flag is set and the dialog prepared before showDialog(TRACK_INFO_DIALOG).
            this.screen.showingTrackInfo = true;
            // The refresh follows the flag change, so the list already sees showingTrackInfo as
            // true.
            this.screen.refreshPlaylistView();
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }

    }

    /**
     * Shows the track info dialog using only the item's title and description. Every other field is
     * blank.
     */
    static final class NoTrackInfoRunnable implements Runnable {

         final Audio442219 screen;
         final AudioItem item;

         NoTrackInfoRunnable( final Audio442219 screen, final AudioItem item ) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and the state reset before the fields are filled.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Ends the lookup before the fields change, so the refresh on the next line still sees
            // the previous slot values.
            this.screen.endTrackInfoLookup();
            this.screen.refreshPlaylistView();
            this.screen.trackInfoTitle = this.item.title;
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
            this.screen.trackInfoShoutcast = "";
            // Example: an item titled "T" with description "D" gives {"T", "", "", "", "", "D"}
            // from getTrackInfo.
            this.screen.trackInfoDescription = this.item.description;
            this.screen.updateTrackInfoViews();
            this.screen.showingTrackInfo = true;
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }

    }

    /**
     * Removes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

         final Audio442219 screen;

         TrackInfoErrorRunnable( final Audio442219 screen ) {
            this.screen = screen;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Uses the activity as the Context; the six slots and showingTrackInfo keep their old
            // values, and endTrackInfoLookup is not called here.
            Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
