package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442481. Its helpers are Audio442481$16..$19; the fields below are
 * the members they use, under their names.
 */
public class Audio442481 extends AudioActivity {

    String clipTitle;
    String clipArtist;
    String clipComposer;
    String clipGenre;
    String clipAlbum;
    String clipDescription;
    boolean clipInfoReady;
    volatile String streamErrorMessage;

    public Audio442481() {
        super(R.string.Audio442481_activity_title, R.array.Audio442481_track_files, R.array.Audio442481_track_titles,
                R.array.Audio442481_track_descriptions, R.array.Audio442481_track_types,
                R.layout.audio_list_row_audio442481, "Audio442481/playlist_867437_245788_442481");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442481_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442481_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442481_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442481_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442481_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442481_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442481_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442481_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442481_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442481$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442481$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442481$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442481$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {clipTitle, clipArtist, clipComposer, clipGenre, clipAlbum, clipDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        clipTitle = values[0];
        clipArtist = values[1];
        clipComposer = values[2];
        clipGenre = values[3];
        clipAlbum = values[4];
        clipDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return clipInfoReady;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        clipInfoReady = showing;
    }

    @Override
    String getLastBadUrl() {
        return streamErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        streamErrorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, R.string.track_info_composer, R.string.track_info_genre, 0, 0};
    }
}
