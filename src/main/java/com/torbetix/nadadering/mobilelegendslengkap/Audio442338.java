package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442338. Its helpers are Audio442338$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442338 extends AudioActivity {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean trackInfoShown;
    volatile String trackInfoError;

    public Audio442338() {
        super(R.string.Audio442338_activity_title, R.array.Audio442338_track_files, R.array.Audio442338_track_titles,
                R.array.Audio442338_track_descriptions, R.array.Audio442338_track_types,
                R.layout.audio_list_row_audio442338, "Audio442338/playlist_867437_245788_442338");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442338_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442338_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442338_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442338_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442338_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442338_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442338_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442338_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442338_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442338$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442338$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442338$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442338$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile};
    }

    @Override
    void setTrackInfo(String[] values) {
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoGenre = values[3];
        infoComment = values[4];
        infoFile = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoShown;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoShown = showing;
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
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
