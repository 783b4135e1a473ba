package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442227. Its helpers are Audio442227$16..$19; the fields below are
 * the members they use, under their names.
 */
public class Audio442227 extends AudioActivity {

    String propertiesTitle;
    String propertiesArtist;
    String propertiesAlbum;
    String propertiesGenre;
    String propertiesComment;
    String propertiesSoundRating;
    boolean propertiesReady;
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
        return new Audio442227$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442227$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442227$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442227$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {propertiesTitle, propertiesArtist, propertiesAlbum, propertiesGenre, propertiesComment, propertiesSoundRating};
    }

    @Override
    void setTrackInfo(String[] values) {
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
        return new int[] {0, 0, R.string.track_info_genre, 0, 0};
    }
}
