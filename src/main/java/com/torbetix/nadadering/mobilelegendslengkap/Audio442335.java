package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442335. Its helpers are Audio442335$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442335 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    volatile String errorMessage;

    public Audio442335() {
        super(R.string.Audio442335_activity_title, R.array.Audio442335_track_files, R.array.Audio442335_track_titles,
                R.array.Audio442335_track_descriptions, R.array.Audio442335_track_types,
                R.layout.audio_list_row_audio442335, "Audio442335/playlist_867437_245788_442335");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442335_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442335_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442335_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442335_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442335_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442335_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442335_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442335_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442335_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442335$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442335$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442335$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442335$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoDescription = values[5];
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
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }
}
