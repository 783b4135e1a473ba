/*
 * Configures another playlist screen on AudioActivity. The constructor hands over its resources
 * and playlist path, and the manager methods forward to static methods of
 * Audio442494_PlaylistManager. The fields hold the six-part track-info record, the shown flag and
 * the last error text, all exposed through the accessors AudioActivity declares. Each factory
 * method builds a fresh helper bound to this activity and, where given, the item.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442494. Its helpers are AudioItemLoadListener, AudioItemTrackInfoCallback,
 * AudioItemPreparer and ShowTrackInfoErrorRunnable; the fields below are the members they
 * use, under their names.
 */
public class Audio442494 extends AudioActivity {

    /**
     * getTrackInfo and setTrackInfo map these six fields, in this order, to indexes 0 to 5.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    /**
     * Volatile, so a value written on one thread is visible to getLastBadUrl on another without
     * locking.
     */
    volatile String errorMessage;

    public Audio442494() {
        super(R.string.Audio442494_activity_title, R.array.Audio442494_track_files, R.array.Audio442494_track_titles,
                R.array.Audio442494_track_descriptions, R.array.Audio442494_track_types,
                R.layout.audio_list_row_audio442494, "Audio442494/playlist_867437_245788_442494");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442494_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442494_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Status and the three checks below pass this activity. The playlist getter and setter
        // take none, so their result does not depend on the calling instance.
        return Audio442494_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442494_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442494_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442494_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442494_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442494_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442494_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener per call keeps each download tied to its own item.
        return new AudioItemLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new AudioItemPreparer(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new ShowTrackInfoErrorRunnable(this);
    }

    @Override
    String[] getTrackInfo() {
        // Builds a fresh array on every call, so setTrackInfo(getTrackInfo()) leaves every field
        // unchanged.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        // Needs at least six entries, or values[5] throws after five fields have already changed.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoShown = showing;
    }

    @Override
    String getLastBadUrl() {
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Positions 2 and 4 hold the genre and file heading ids; the rest are 0.
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // Returns the item's uri, the value the info path field is meant to hold.
        return item.uri;
    }
}
