package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442220. Its helpers are Audio442220$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442220 extends AudioActivity {

    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDuration;
    boolean startPlayback;
    volatile String streamFilename;

    public Audio442220() {
        super(R.string.Audio442220_activity_title, R.array.Audio442220_track_files, R.array.Audio442220_track_titles,
                R.array.Audio442220_track_descriptions, R.array.Audio442220_track_types,
                R.layout.audio_list_row_audio442220, "Audio442220/playlist_867437_245788_442220");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442220_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442220_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442220_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442220_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442220_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442220_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442220_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442220_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442220_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442220$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442220$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442220$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442220$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackName, trackArtist, trackTitle, trackAlbum, trackComment, trackDuration};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackName = values[0];
        trackArtist = values[1];
        trackTitle = values[2];
        trackAlbum = values[3];
        trackComment = values[4];
        trackDuration = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return startPlayback;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        startPlayback = showing;
    }

    @Override
    String getLastBadUrl() {
        return streamFilename;
    }

    @Override
    void setLastBadUrl(String url) {
        streamFilename = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, R.string.track_info_title, R.string.track_info_album, 0, 0};
    }
}
