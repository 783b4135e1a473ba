package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442306. Its helpers are Audio442306$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442306 extends AudioActivity {

    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailComment;
    String detailExtra;
    String detailSource;
    boolean showingDetails;
    volatile String streamErrorText;

    public Audio442306() {
        super(R.string.Audio442306_activity_title, R.array.Audio442306_track_files, R.array.Audio442306_track_titles,
                R.array.Audio442306_track_descriptions, R.array.Audio442306_track_types,
                R.layout.audio_list_row_audio442306, "Audio442306/playlist_867437_245788_442306");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442306_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442306_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442306_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442306_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442306_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442306_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442306_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442306_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442306_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442306$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442306$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442306$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442306$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {detailTitle, detailArtist, detailAlbum, detailComment, detailExtra, detailSource};
    }

    @Override
    void setTrackInfo(String[] values) {
        detailTitle = values[0];
        detailArtist = values[1];
        detailAlbum = values[2];
        detailComment = values[3];
        detailExtra = values[4];
        detailSource = values[5];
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
        return streamErrorText;
    }

    @Override
    void setLastBadUrl(String url) {
        streamErrorText = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {0, 0, R.string.track_info_comment, 0, R.string.track_info_type};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.type.word();
    }
}
