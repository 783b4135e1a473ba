/*
 * Connects the shared AudioActivity playlist screen to Audio442212_PlaylistManager and holds the
 * six strings shown in this screen's track info dialog. The constructor passes in this screen's
 * resources, and every manager getter or setter forwards to a static call on that manager class.
 * Each new* factory ties one helper to this activity, and also to an AudioItem where one is given.
 * StreamInfoListener sends resolved info to showTrackInfo and stores some errors in errorMessage.
 * The two info helpers remove GET_INFO_PROGRESS_DIALOG, end the lookup, fill the six fields, set
 * trackInfoLoaded and show TRACK_INFO_DIALOG, while TrackInfoErrorRunnable only removes the
 * progress dialog and shows a toast.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442212. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442212 extends AudioActivity {

    /**
     * First of six info slots; getTrackInfo and setTrackInfo move them as one array in declaration
     * order, so index 0 is trackTitle and index 5 is url.
     */
    String trackTitle;
    String artist;
    String album;
    String genre;
    String subtitle;
    String url;
    /**
     * Set to true by both info helpers just before TRACK_INFO_DIALOG is shown; AudioActivity
     * reaches it only through isShowingTrackInfo and setShowingTrackInfo.
     */
    boolean trackInfoLoaded;
    /**
     * Volatile, so a value that onError writes on one thread is seen by a getLastBadUrl call on
     * another without further locking.
     */
    volatile String errorMessage;

    public Audio442212() {
        // Every value that differs from the other playlist screens reaches AudioActivity in this
        // one call; the final string is passed on unchanged.
        super(R.string.Audio442212_activity_title, R.array.Audio442212_track_files, R.array.Audio442212_track_titles,
                R.array.Audio442212_track_descriptions, R.array.Audio442212_track_types,
                R.layout.audio_list_row_audio442212, "Audio442212/playlist_867437_245788_442212");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442212_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442212_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // The activity is passed as an argument, so the status is read by the manager and not kept
        // in this instance.
        return Audio442212_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442212_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442212_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442212_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Takes no argument, so the playlist is held by the manager class and not by this
        // activity.
        return Audio442212_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442212_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442212_PlaylistManager.createLoadIntent(this, filename);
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
        // A new array is built on each call, so changing its elements never changes the fields.
        return new String[] {trackTitle, artist, album, genre, subtitle, url};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs an array of at least six elements; a shorter one throws
        // ArrayIndexOutOfBoundsException after the earlier fields have already been set.
        trackTitle = values[0];
        artist = values[1];
        album = values[2];
        genre = values[3];
        subtitle = values[4];
        url = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoLoaded = showing;
    }

    @Override
    String getLastBadUrl() {
        // Returns the same field that StreamInfoListener.onError fills for codes -3 and -1.
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five string ids against six info slots; an entry of 0 names no string resource.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }

    /**
     * Keeps the captured audio item so the resolved info is passed on together with it.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {
        /**
         * Both references are fixed at construction, so every callback acts on the screen and item
         * that were current when the factory ran.
         */
        final Audio442212 screen;
        final AudioItem audioItem;

        StreamInfoListener(Audio442212 audio442212Param, 
                AudioItem audioItemParam) {

            this.screen = audio442212Param;
            this.audioItem = audioItemParam;
        } // end ctor

        @Override
        public final void onResolved(TrackInfo2 info) {
            this.screen.showTrackInfo(audioItem, info);
        }

        @Override
        public final void onError(String message, int error) {
            // Only error codes -3 and -1 record the message; any other error is ignored.
            if (error == -3
                    || error == -1) {
                // Example: onError("m", -1) stores "m"; a later onError("n", 0) leaves "m" in
                // place.
                this.screen.errorMessage = message;
            }
        }
    }

    /**
     * A null trackInfo blanks artist, album and genre, so the previous track's metadata is never kept.
     * trackInfoLoaded is set before dialog 2 is shown.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio442212 screen;
        final AudioItem audioItem;

        TrackInfoListener(Audio442212 audio442212Param, 
                AudioItem audioItemParam) {

            this.screen = audio442212Param;
            this.audioItem = audioItemParam;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed and the lookup ended before any field changes, so
            // these steps run even when trackInfo is null.
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            // The title always comes from the item, never from trackInfo, so a lookup cannot
            // replace the list title.
            this.screen.trackTitle = this.audioItem.title;
            // Example: with trackInfo null, getTrackInfo afterwards returns {item.title, "", "",
            // "", "", item.uri}.
            if (trackInfo != null) {
                this.screen.artist = trackInfo.artist;
                this.screen.album = trackInfo.album;
                this.screen.genre = trackInfo.genre;
            } else {
                this.screen.artist = "";
                this.screen.album = "";
                this.screen.genre = "";
            }
            this.screen.subtitle = "";
            this.screen.url = this.audioItem.uri;
            // Views are updated only after all six fields are set, so they never mix this item's
            // values with the previous item's.
            this.screen.updateTrackInfoViews();
            this.screen.trackInfoLoaded = true;
            // Here the list is refreshed after trackInfoLoaded is set, so the refresh already sees
            // the new flag.
            this.screen.refreshPlaylistView();
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }

    }

    /**
     * No-metadata path: metadata fields are emptied, title and url come from the item, and
     * trackInfoLoaded is set before dialog 2 is shown.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio442212 screen;
        final AudioItem audioItem;

        NoTrackInfoRunnable(Audio442212 audio442212Param, 
                AudioItem audioItemParam) {

            this.screen = audio442212Param;
            this.audioItem = audioItemParam;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.screen.endTrackInfoLookup();
            // In this helper the list is refreshed before the fields and trackInfoLoaded change,
            // the reverse of TrackInfoListener.
            this.screen.refreshPlaylistView();
            this.screen.trackTitle = this.audioItem.title;
            this.screen.artist = "";
            this.screen.album = "";
            this.screen.genre = "";
            this.screen.subtitle = "";
            this.screen.url = this.audioItem.uri;
            this.screen.updateTrackInfoViews();
            this.screen.trackInfoLoaded = true;
            this.screen.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Dismisses dialog 3 and shows a long toast, using the activity as its Context.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio442212 screen;

        TrackInfoErrorRunnable(Audio442212 audio442212Param) {

            this.screen = audio442212Param;
        }

        @Override
        public final void run() {
            this.screen.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // This helper does not call endTrackInfoLookup, and it leaves the six fields and
            // trackInfoLoaded as they were.
            Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
