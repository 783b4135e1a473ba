package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442233. Its helpers are Audio442233$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442233 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackDataChanged;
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
        return new Audio442233$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442233$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442233$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442233$19(this);
    }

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
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }
}
