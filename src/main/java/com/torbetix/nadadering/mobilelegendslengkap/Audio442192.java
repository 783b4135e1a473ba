package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442192. Its helpers are Audio442192$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442192 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingInfo;
    volatile String lastErrorMessage;

    public Audio442192() {
        super(R.string.Audio442192_activity_title, R.array.Audio442192_track_files, R.array.Audio442192_track_titles,
                R.array.Audio442192_track_descriptions, R.array.Audio442192_track_types,
                R.layout.audio_list_row_audio442192, "Audio442192/playlist_867437_245788_442192");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442192_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442192_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442192_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442192_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442192_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442192_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442192_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442192_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442192_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442192$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442192$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442192$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442192$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoUrl = values[5];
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
        return new int[] {0, 0, 0, 0, R.string.track_info_url};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
