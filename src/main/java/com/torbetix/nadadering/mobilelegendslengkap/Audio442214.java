package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442214. Its helpers are Audio442214$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442214 extends AudioActivity {

    String infoTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFileName;
    boolean infoDialogRequested;
    volatile String trackInfoError;

    public Audio442214() {
        super(R.string.Audio442214_activity_title, R.array.Audio442214_track_files, R.array.Audio442214_track_titles,
                R.array.Audio442214_track_descriptions, R.array.Audio442214_track_types,
                R.layout.audio_list_row_audio442214, "Audio442214/playlist_867437_245788_442214");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442214_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442214_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442214_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442214_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442214_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442214_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442214_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442214_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442214_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442214$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442214$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442214$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442214$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoTrackTitle, infoArtist, infoAlbum, infoComment, infoFileName};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoTrackTitle = values[1];
        infoArtist = values[2];
        infoAlbum = values[3];
        infoComment = values[4];
        infoFileName = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return infoDialogRequested;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        infoDialogRequested = showing;
    }

    @Override
    String getLastBadUrl() {
        return trackInfoError;
    }

    @Override
    void setLastBadUrl(String url) {
        trackInfoError = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_title, R.string.track_info_artist, R.string.track_info_album, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
