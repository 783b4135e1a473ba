/*
 * Configures the base AudioActivity for one playlist screen. Playlist state lives in static
 * methods of Audio442233_PlaylistManager, and the track info flow runs through four nested helpers
 * that each hold this activity as owner and write directly into its track fields. Both fill paths
 * set all six fields, with the item's description as the sixth, then set trackDataChanged and open
 * TRACK_INFO_DIALOG. The error path only shows a toast. getTrackInfo and setTrackInfo move the six
 * fields as one array in a fixed order.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442233. Its helpers are the four classes at its end; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442233 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Serves as the showing flag: isShowingTrackInfo returns it and setShowingTrackInfo writes it,
     * and both fill paths set it true.
     */
    boolean trackDataChanged;
    /**
     * volatile, so a value written by StreamInfoListener.onError on one thread is seen by
     * getLastBadUrl on another.
     */
    volatile String lastErrorMessage;

    public Audio442233() {
        super(R.string.Audio442233_activity_title, R.array.Audio442233_track_files, R.array.Audio442233_track_titles,
                R.array.Audio442233_track_descriptions, R.array.Audio442233_track_types,
                R.layout.audio_list_row_audio442233, "Audio442233/playlist_867437_245788_442233");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442233_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442233_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442233_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442233_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442233_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442233_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // No context is passed, so the current playlist is static state shared by every instance
        // of this screen.
        return Audio442233_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442233_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442233_PlaylistManager.createLoadIntent(this, filename);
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
        // Builds a fresh array on each call in the order title, artist, album, genre, comment,
        // description; setTrackInfo reads the same indexes back.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. With two, for example, trackTitle and trackArtist are
        // overwritten before index 2 throws ArrayIndexOutOfBoundsException.
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackGenre = values[3];
        trackComment = values[4];
        trackDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackDataChanged;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackDataChanged = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Only the genre heading is set, at index 2, and the rest are 0; there is no file heading,
        // matching the description kept as the sixth value.
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    /**
     * Bound to one AudioItem, which is passed on together with the resolved track.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        final Audio442233 owner;

        StreamInfoListener(Audio442233 Audio442233, AudioItem audioItem) {
            this.owner = Audio442233;
            // Both fields are final and set only here, so one listener always reports for the item
            // it was built with.
            item = audioItem;
        }

        @Override
        public final void onResolved(TrackInfo2 track) {
            this.owner.showTrackInfo(item, track);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only these error codes keep their message
            if (errorCode == -3 ||
                    errorCode == -1) {
                // Other codes leave the previous lastErrorMessage unchanged.
                this.owner.lastErrorMessage = message;
            }
        }

        /**
         * Declared after the methods but assigned in the constructor; onResolved passes it to
         * showTrackInfo.
         */
        private final AudioItem item;

    }

    static final class TrackInfoListener implements TrackInfoCallback {


        final Audio442233 owner;
        final AudioItem item;

        TrackInfoListener(Audio442233 Audio442233, AudioItem audioItem) {
            this.owner = Audio442233;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last.
            this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.owner.endTrackInfoLookup();
            // The title comes from the item whether or not trackInfo is null.
            this.owner.trackTitle = item.title;
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackGenre = trackInfo.genre;
            } else {
                // Empty strings keep values from the previous track from showing when no info came
                // back.
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackGenre = "";
            }
            // Comment is always emptied, and the description always comes from the item, on both
            // branches.
            this.owner.trackComment = "";
            this.owner.trackDescription = item.description;
            this.owner.updateTrackInfoViews();
            // trackDataChanged is already true when refreshPlaylistView runs, unlike in the fallback
            // runnable.
            this.owner.trackDataChanged = true;
            this.owner.refreshPlaylistView();
            this.owner.showDialog(TRACK_INFO_DIALOG);
        }


    }

    static final class NoTrackInfoRunnable implements Runnable {


        final Audio442233 owner;
        final AudioItem item;

        NoTrackInfoRunnable(Audio442233 Audio442233, AudioItem audioItem) {
            this.owner = Audio442233;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Fallback with no track info: only title and description come from the item, and the
            // other fields are emptied.
            this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            this.owner.endTrackInfoLookup();
            // Runs before the fields are filled and before trackDataChanged is set.
            this.owner.refreshPlaylistView();
            // After the refresh, every field is set, so no value from an earlier track survives
            // this path.
            this.owner.trackTitle = item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
            this.owner.trackComment = "";
            this.owner.trackDescription = item.description;
            // Called only after all six fields hold this item's values, as in TrackInfoListener.
            this.owner.updateTrackInfoViews();
            this.owner.trackDataChanged = true;
            this.owner.showDialog(TRACK_INFO_DIALOG);
        }


    }

    static final class TrackInfoErrorRunnable implements Runnable {


        final Audio442233 owner;

        TrackInfoErrorRunnable(Audio442233 Audio442233) {
            this.owner = Audio442233;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, so it does not stay open after the lookup has
            // failed.
            this.owner.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // Only dismisses dialog 3 and shows a toast; the track fields stay unchanged.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }


    }
}
