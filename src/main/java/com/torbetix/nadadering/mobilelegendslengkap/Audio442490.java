package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442490. Its helpers are Audio442490$16..$19; the fields below are
 * the members they use, under their names.
 */
public class Audio442490 extends AudioActivity {

    String creditsTitle;
    String creditsAuthor;
    String creditsLicense;
    String creditsSourceUrl;
    String creditsNote;
    String creditsDescription;
    boolean creditsShown;
    volatile String failedUrl;

    public Audio442490() {
        super(R.string.Audio442490_activity_title, R.array.Audio442490_track_files, R.array.Audio442490_track_titles,
                R.array.Audio442490_track_descriptions, R.array.Audio442490_track_types,
                R.layout.audio_list_row_audio442490, "Audio442490/playlist_867437_245788_442490");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442490_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442490_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442490_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442490_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442490_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442490_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442490_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442490_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442490_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442490$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442490$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442490$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442490$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {creditsTitle, creditsAuthor, creditsLicense, creditsSourceUrl, creditsNote, creditsDescription};
    }

    @Override
    void setTrackInfo(String[] values) {
        creditsTitle = values[0];
        creditsAuthor = values[1];
        creditsLicense = values[2];
        creditsSourceUrl = values[3];
        creditsNote = values[4];
        creditsDescription = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return creditsShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        creditsShown = showing;
    }

    @Override
    String getLastBadUrl() {
        return failedUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        failedUrl = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_author, R.string.track_info_license, R.string.track_info_source, 0, 0};
    }
}
