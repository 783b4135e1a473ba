package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442484. Its helpers are Audio442484$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442484 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;
    volatile String errorMessage;

    public Audio442484() {
        super(R.string.Audio442484_activity_title, R.array.Audio442484_track_files, R.array.Audio442484_track_titles,
                R.array.Audio442484_track_descriptions, R.array.Audio442484_track_types,
                R.layout.audio_list_row_audio442484, "Audio442484/playlist_867437_245788_442484");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442484_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442484_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442484_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442484_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442484_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442484_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442484_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442484_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442484_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442484$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442484$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442484$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442484$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoReady = showing;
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
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
