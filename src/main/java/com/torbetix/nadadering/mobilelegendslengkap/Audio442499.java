package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442499. Its helpers are Audio442499$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442499 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingInfo;
    volatile String lastErrorMessage;

    public Audio442499() {
        super(R.string.Audio442499_activity_title, R.array.Audio442499_track_files, R.array.Audio442499_track_titles,
                R.array.Audio442499_track_descriptions, R.array.Audio442499_track_types,
                R.layout.audio_list_row_audio442499, "Audio442499/playlist_867437_245788_442499");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442499_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442499_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442499_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442499_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442499_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442499_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442499_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442499_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442499_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442499$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442499$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442499$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442499$19(this);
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
        return showingInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingInfo = showing;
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
