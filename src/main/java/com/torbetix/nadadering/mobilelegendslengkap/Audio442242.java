/*
 * Configures the base AudioActivity for one playlist screen. Resource ids and a path string go to
 * the superclass, playlist queries go to static methods of Audio442242_PlaylistManager, and
 * factory methods build the four track info helpers, each bound to this activity and one item. The
 * fields below are the track info state that getTrackInfo and setTrackInfo move as one six-value
 * array, with trackDetails in the fourth position.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442242. Its helpers are AudioDownloadListener, TrackInfoLoadedCallback,
 * EmptyTrackInfoRunnable and TrackInfoErrorRunnable; the fields below are the members
 * they use, under their names.
 */
public class Audio442242 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackFileName;
    boolean trackInfoReady;
    /**
     * volatile, so a value written on one thread is seen by getLastBadUrl on another.
     */
    volatile String downloadErrorMessage;

    public Audio442242() {
        super(R.string.Audio442242_activity_title, R.array.Audio442242_track_files, R.array.Audio442242_track_titles,
                R.array.Audio442242_track_descriptions, R.array.Audio442242_track_types,
                R.layout.audio_list_row_audio442242, "Audio442242/playlist_867437_245788_442242");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442242_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442242_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442242_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442242_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442242_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442242_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // No context is passed, so the current playlist is static state shared by every instance
        // of this screen.
        return Audio442242_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442242_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442242_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String[] getTrackInfo() {
        // Builds a fresh array in the order title, artist, album, details, comment, file name;
        // setTrackInfo reads the same indexes.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackDetails, trackComment, trackFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries. With fewer, the fields before the missing index are already
        // overwritten when ArrayIndexOutOfBoundsException is thrown.
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackDetails = values[3];
        trackComment = values[4];
        trackFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoReady = showing;
    }

    @Override
    String getLastBadUrl() {
        return downloadErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        downloadErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // The details heading is at index 2 and the file heading at index 4; the other positions
        // are 0.
        return new int[] {0, 0, R.string.track_info_details, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the uri rather than the title as the item's info text.
        return item.uri;
    }
}
