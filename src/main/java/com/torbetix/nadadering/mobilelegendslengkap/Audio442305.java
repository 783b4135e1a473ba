package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442305. Its helpers are Audio442305$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442305 extends AudioActivity {

    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailFileName;
    boolean showingDetails;
    volatile String infoError;

    public Audio442305() {
        super(R.string.Audio442305_activity_title, R.array.Audio442305_track_files, R.array.Audio442305_track_titles,
                R.array.Audio442305_track_descriptions, R.array.Audio442305_track_types,
                R.layout.audio_list_row_audio442305, "Audio442305/playlist_867437_245788_442305");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442305_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442305_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442305_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442305_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442305_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442305_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442305_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442305_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442305_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442305$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442305$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442305$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442305$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        detailTitle = values[0];
        detailArtist = values[1];
        detailAlbum = values[2];
        detailYear = values[3];
        detailComment = values[4];
        detailFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingDetails;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingDetails = showing;
    }

    @Override
    String getLastBadUrl() {
        return infoError;
    }

    @Override
    void setLastBadUrl(String url) {
        infoError = url;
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
