package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442185. Its helpers are Audio442185$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442185 extends AudioActivity {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean editingTrackInfo;
    volatile String statusMessage;

    public Audio442185() {
        super(R.string.Audio442185_activity_title, R.array.Audio442185_track_files, R.array.Audio442185_track_titles,
                R.array.Audio442185_track_descriptions, R.array.Audio442185_track_types,
                R.layout.audio_list_row_audio442185, "Audio442185/playlist_867437_245788_442185");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442185_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442185_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442185_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442185_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442185_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442185_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442185_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442185_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442185_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442185$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442185$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442185$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442185$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackTitle = values[0];
        trackArtist = values[1];
        trackAlbum = values[2];
        trackGenre = values[3];
        trackComment = values[4];
        trackPath = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return editingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        editingTrackInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        return statusMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        statusMessage = url;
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
