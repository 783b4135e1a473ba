package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442288. Its helpers are Audio442288$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442288 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean infoLoaded;
    volatile String lastMessage;

    public Audio442288() {
        super(R.string.Audio442288_activity_title, R.array.Audio442288_track_files, R.array.Audio442288_track_titles,
                R.array.Audio442288_track_descriptions, R.array.Audio442288_track_types,
                R.layout.audio_list_row_audio442288, "Audio442288/playlist_867437_245788_442288");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442288_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442288_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442288_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442288_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442288_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442288_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442288_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442288_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442288_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442288$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442288$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442288$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442288$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoLoaded = showing;
    }

    @Override
    String getLastBadUrl() {
        return lastMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, 0, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
