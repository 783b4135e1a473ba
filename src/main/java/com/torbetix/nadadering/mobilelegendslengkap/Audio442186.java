package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442186. Its helpers are Audio442186$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442186 extends AudioActivity {

    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    boolean detailsRequested;
    volatile String errorMessage;

    public Audio442186() {
        super(R.string.Audio442186_activity_title, R.array.Audio442186_track_files, R.array.Audio442186_track_titles,
                R.array.Audio442186_track_descriptions, R.array.Audio442186_track_types,
                R.layout.audio_list_row_audio442186, "Audio442186/playlist_867437_245788_442186");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442186_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442186_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442186_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442186_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442186_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442186_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442186_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442186_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442186_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442186$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442186$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442186$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442186$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        detailsTitle = values[0];
        detailsArtist = values[1];
        detailsAlbum = values[2];
        detailsGenre = values[3];
        detailsComment = values[4];
        detailsDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return detailsRequested;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        detailsRequested = showing;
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
