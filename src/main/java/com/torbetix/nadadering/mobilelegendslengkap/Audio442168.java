package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442168. Its helpers are Audio442168$16..$19; the fields below are
 * the members they use, under their names.
 */
public class Audio442168 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    public Audio442168() {
        super(R.string.Audio442168_activity_title, R.array.Audio442168_track_files, R.array.Audio442168_track_titles,
                R.array.Audio442168_track_descriptions, R.array.Audio442168_track_types,
                R.layout.audio_list_row_audio442168, "Audio442168/playlist_867437_245788_442168");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442168_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442168_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442168_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442168_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442168_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442168_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442168_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442168_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442168_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442168$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442168$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442168$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442168$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackYear = values[3];
        trackShoutcast = values[4];
        trackDescription = values[5];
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
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }
}
