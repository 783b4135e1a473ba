package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442307. Its helpers are Audio442307$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442307 extends AudioActivity {

    String infoTitle;
    String infoAuthor;
    String infoLicense;
    String infoSource;
    String infoNote;
    String infoFileName;
    boolean showInfo;
    volatile String errorMessage;

    public Audio442307() {
        super(R.string.Audio442307_activity_title, R.array.Audio442307_track_files, R.array.Audio442307_track_titles,
                R.array.Audio442307_track_descriptions, R.array.Audio442307_track_types,
                R.layout.audio_list_row_audio442307, "Audio442307/playlist_867437_245788_442307");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442307_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442307_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442307_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442307_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442307_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442307_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442307_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442307_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442307_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442307$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442307$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442307$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442307$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoAuthor, infoLicense, infoSource, infoNote, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoAuthor = values[1];
        infoLicense = values[2];
        infoSource = values[3];
        infoNote = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return showInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showInfo = showing;
    }

    @Override
    String getLastBadUrl() {
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_author, R.string.track_info_license, R.string.track_info_source, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
