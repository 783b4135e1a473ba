/*
 * Configures the base AudioActivity for one playlist screen. It passes resource ids and a path
 * string to the superclass, routes every playlist query to static methods of
 * Audio442223_PlaylistManager, and builds the four track info helpers through factory methods,
 * each given this activity. The track fields below are the state the helpers share with
 * getTrackInfo, setTrackInfo and the showing flag.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442223. Its helpers are Audio442223DownloadListener,
 * Audio442223TrackInfoCallback, Audio442223ShowTrackRunnable and Audio442223ErrorRunnable; the
 * fields below are the members they use, under their names.
 */
public class Audio442223 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showingTrackDialog;
    /**
     * volatile, so a value written on one thread is seen by getLastBadUrl on another.
     */
    volatile String downloadError;

    public Audio442223() {
        super(R.string.Audio442223_activity_title, R.array.Audio442223_track_files, R.array.Audio442223_track_titles,
                R.array.Audio442223_track_descriptions, R.array.Audio442223_track_types,
                R.layout.audio_list_row_audio442223, "Audio442223/playlist_867437_245788_442223");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442223_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442223_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442223_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442223_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442223_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442223_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // No context is passed, so the current playlist is static state shared by every instance
        // of this screen.
        return Audio442223_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442223_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442223_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new helper is built for each item, so each one holds its own item and this activity.
        return new Audio442223DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442223TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442223ShowTrackRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442223ErrorRunnable(this);
    }

    @Override
    String[] getTrackInfo() {
        // Builds a fresh array in the order title, artist, album, genre, comment, location,
        // matching the indexes setTrackInfo reads.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. With fewer, the fields before the missing index are already
        // overwritten when ArrayIndexOutOfBoundsException is thrown.
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackGenre = values[3];
        trackComment = values[4];
        trackLocation = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackDialog;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackDialog = showing;
    }

    @Override
    String getLastBadUrl() {
        return downloadError;
    }

    @Override
    void setLastBadUrl(String url) {
        downloadError = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five entries: the genre heading at index 2, the file heading at index 4, and 0
        // elsewhere.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the uri rather than the title as the item's info text.
        return item.uri;
    }
}
