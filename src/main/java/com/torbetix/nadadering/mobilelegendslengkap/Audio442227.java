/*
 * Configures the base AudioActivity for one playlist screen and supplies a track info flow through
 * four nested helpers that write directly into the properties fields. Each factory method binds a
 * helper to this activity and the chosen item. A lookup ends either with all six properties
 * filled, propertiesReady set and TRACK_INFO_DIALOG shown, or with only a toast. The sixth stored
 * value is the item's description rather than its uri, and getTrackInfoItemText is not overridden
 * here. Playlist state is not held here; it is reached through static methods of
 * Audio442227_PlaylistManager.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist screen 442227. Its helpers are the four classes at its end; the fields below are
 * the members they use, under their names.
 */
public class Audio442227 extends AudioActivity {

    String propertiesTitle;
    String propertiesArtist;
    String propertiesAlbum;
    String propertiesGenre;
    String propertiesComment;
    String propertiesSoundRating;
    /**
     * Set true by both fill paths and read back through isShowingTrackInfo; the error path never
     * changes it.
     */
    boolean propertiesReady;
    /**
     * volatile, so a value written by StreamInfoListener.onError on one thread is seen by
     * getLastBadUrl on another; other error ids leave the previous value in place.
     */
    volatile String lastErrorMessage;

    public Audio442227() {
        super(R.string.Audio442227_activity_title, R.array.Audio442227_track_files, R.array.Audio442227_track_titles,
                R.array.Audio442227_track_descriptions, R.array.Audio442227_track_types,
                R.layout.audio_list_row_audio442227, "Audio442227/playlist_867437_245788_442227");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442227_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442227_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442227_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442227_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442227_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442227_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The manager call takes no context, so every instance of this screen sees the same
        // current playlist.
        return Audio442227_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442227_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442227_PlaylistManager.createLoadIntent(this, filename);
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
        // Builds a fresh array on each call, in the order title, artist, album, genre, comment,
        // rating, which are the indexes setTrackInfo reads back.
        return new String[] {propertiesTitle, propertiesArtist, propertiesAlbum, propertiesGenre, propertiesComment, propertiesSoundRating};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values must hold at least six entries. With four, for example, title through genre are
        // overwritten before index 4 throws ArrayIndexOutOfBoundsException.
        propertiesTitle = values[0];
        propertiesArtist = values[1];
        propertiesAlbum = values[2];
        propertiesGenre = values[3];
        propertiesComment = values[4];
        propertiesSoundRating = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return propertiesReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        propertiesReady = showing;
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
        // Only the genre heading is set, at index 2; index 4 is 0 here, so no file heading is
        // supplied, unlike screens that store a uri.
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }

    /**
     * Passes the item captured at construction along with the result, so the activity knows which item
     * the info belongs to.
     */
    static final class StreamInfoListener implements StreamInfoTask2.DownloadListener {

        final Audio442227	activity;
        final AudioItem	item;

        StreamInfoListener(Audio442227 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackInfo2 trackInfo) {
             // The item comes from the field set at construction, not from trackInfo.
             activity.showTrackInfo(this.item, trackInfo);
        }

        @Override
        public final void onError(String message, int errorId) {
            // only error codes -3 and -1 keep their message
            if (errorId == -3 || errorId == -1)
                activity.lastErrorMessage = message;
        }
    }

    /**
     * A null trackInfo still opens the properties dialog, with artist, album and genre set to empty
     * strings rather than null.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio442227	activity;
        final AudioItem	item;

        TrackInfoListener(Audio442227 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // stream info dialog
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            activity.endTrackInfoLookup();
            // The title always comes from the item, never from trackInfo.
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
            // Comment is cleared on both branches, since trackInfo supplies only artist, album and
            // genre.
            activity.propertiesComment = "";
            // The sixth field takes the item's description, the same as in NoTrackInfoRunnable.
            activity.propertiesSoundRating = item.description;
            // Runs after propertiesSoundRating is assigned; the properties are marked ready before the
            // views are refreshed.
            activity.updateTrackInfoViews();
            activity.propertiesReady = true;
            activity.refreshPlaylistView();
            // properties dialog
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Shows the properties dialog with only the title and rating; artist, album, genre and comment are
     * left empty.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio442227	activity;
        final AudioItem	item;

        NoTrackInfoRunnable(Audio442227 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // stream info dialog
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            activity.endTrackInfoLookup();
            // Unlike TrackInfoListener, the list is refreshed before any field is filled, while
            // propertiesReady still holds its previous value.
            activity.refreshPlaylistView();
            activity.propertiesTitle = item.title;
            activity.propertiesArtist = "";
            activity.propertiesAlbum = "";
            activity.propertiesGenre = "";
            activity.propertiesComment = "";
            activity.propertiesSoundRating = item.description;
            // Called only after all six fields hold this item's values, as on the other fill path.
            activity.updateTrackInfoViews();
            activity.propertiesReady = true;
            // properties dialog
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes the stream info dialog and shows a long toast; the properties dialog is not opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio442227	activity;

        TrackInfoErrorRunnable(Audio442227 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // stream info dialog
            activity.removeDialog(GET_INFO_PROGRESS_DIALOG);
            // The properties fields and propertiesReady keep whatever the previous lookup left in
            // them.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
