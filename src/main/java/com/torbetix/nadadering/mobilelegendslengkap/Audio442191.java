package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442191. Its helpers are Audio442191$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442191 extends AudioActivity {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastHtml;

    public Audio442191() {
        super(R.string.Audio442191_activity_title, R.array.Audio442191_track_files, R.array.Audio442191_track_titles,
                R.array.Audio442191_track_descriptions, R.array.Audio442191_track_types,
                R.layout.audio_list_row_audio442191, "Audio442191/playlist_867437_245788_442191");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442191_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442191_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442191_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442191_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442191_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442191_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442191_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442191_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442191_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442191$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442191$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442191$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442191$19(this);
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
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastHtml = url;
    }
}
