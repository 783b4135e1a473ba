package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442212. Its helpers are Audio442212$16..$19; the fields and methods below are
 * the members they use, under their names.
 */
public class Audio442212 extends AudioActivity {

    String trackTitle;
    String artist;
    String album;
    String genre;
    String subtitle;
    String url;
    boolean trackInfoLoaded;
    volatile String errorMessage;

    public Audio442212() {
        super(R.string.Audio442212_activity_title, R.array.Audio442212_track_files, R.array.Audio442212_track_titles,
                R.array.Audio442212_track_descriptions, R.array.Audio442212_track_types,
                R.layout.audio_list_row_audio442212, "Audio442212/playlist_867437_245788_442212");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442212_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442212_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442212_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442212_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442212_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442212_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442212_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442212_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442212_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442212$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442212$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442212$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442212$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackTitle, artist, album, genre, subtitle, url};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackTitle = values[0];
        artist = values[1];
        album = values[2];
        genre = values[3];
        subtitle = values[4];
        url = values[5];
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoLoaded = showing;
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
        return new int[] {0, 0, R.string.track_info_genre, 0, R.string.track_info_file};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.uri;
    }
}
