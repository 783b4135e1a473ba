package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442203. Its helpers are Audio442203$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442203 extends AudioActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean trackInfoShown;
    volatile String errorMessage;

    public Audio442203() {
        super(R.string.Audio442203_activity_title, R.array.Audio442203_track_files, R.array.Audio442203_track_titles,
                R.array.Audio442203_track_descriptions, R.array.Audio442203_track_types,
                R.layout.audio_list_row_audio442203, "Audio442203/playlist_867437_245788_442203");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442203_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442203_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442203_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442203_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442203_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442203_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442203_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442203_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442203_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442203$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442203$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442203$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442203$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackInfoTitle = values[0];
        trackInfoArtist = values[1];
        trackInfoAlbum = values[2];
        trackInfoYear = values[3];
        trackInfoShoutcast = values[4];
        trackInfoDescription = values[5];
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
}
