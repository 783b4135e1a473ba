/*
 * Wires a fourth playlist screen into AudioActivity. Its identity goes in through the constructor,
 * Audio442500_PlaylistManager's statics sit behind the manager methods, and the AudioTrack helpers
 * come from the factory methods. The helpers write the six track fields, trackInfoLoaded and
 * downloadErrorMessage, which the base class saves, restores and shows through the accessor pairs.
 * The dialog layout is the default one, except that the third section is headed as genre.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442500. Its helpers are AudioTrackDownloadListener, AudioTrackInfoCallback,
 * AudioTrackInfoRunnable and AudioTrackInfoErrorRunnable; the fields and methods below are the members
 * they use, under their names.
 */
public class Audio442500 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set true just before the track info dialog opens and false by its OK button or cancel. It is
     * saved under "ShowingTrackInfo" across recreation.
     */
    boolean trackInfoLoaded;
    /**
     * startTrackInfoLookup compares this with a live stream item's uri and skips the lookup on a
     * match. Being volatile, a write on one thread is seen by a read on another.
     */
    volatile String downloadErrorMessage;

    /**
     * The last argument becomes the playlist skeleton's path, and the ids are read whenever the
     * list is built or expanded.
     */
    public Audio442500() {
        super(R.string.Audio442500_activity_title, R.array.Audio442500_track_files, R.array.Audio442500_track_titles,
                R.array.Audio442500_track_descriptions, R.array.Audio442500_track_types,
                R.layout.audio_list_row_audio442500, "Audio442500/playlist_867437_245788_442500");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442500_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442500_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442500_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442500_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442500_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442500_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442500_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442500_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442500_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Each factory call makes a new helper bound to this screen, and to one item where one is
     * given.
     */
    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new AudioTrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new AudioTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new AudioTrackInfoErrorRunnable(this);
    }

    /**
     * Order matters: index 0 is the dialog title, and indexes 1 to 5 map to the artist, album,
     * year (holding the genre here), stream and description sections.
     */
    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackGenre = values[3];
        trackComment = values[4];
        trackDescription = values[5];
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
        return downloadErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        downloadErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // trackGenre lands in the year section, so only that heading is replaced and the rest keep
        // the layout's text.
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }
}
