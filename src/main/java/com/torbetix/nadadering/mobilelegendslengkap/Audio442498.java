package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442498. Its helpers are Audio442498$16..$19; the fields below are
 * the members they use, under their names.
 */
public class Audio442498 extends AudioActivity {

    String trackFileName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackType;
    boolean trackInfoLoaded;
    volatile String errorMessage;

    public Audio442498() {
        super(R.string.Audio442498_activity_title, R.array.Audio442498_track_files, R.array.Audio442498_track_titles,
                R.array.Audio442498_track_descriptions, R.array.Audio442498_track_types,
                R.layout.audio_list_row_audio442498, "Audio442498/playlist_867437_245788_442498");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442498_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442498_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442498_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442498_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio442498_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442498_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442498_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442498_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442498_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio442498$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio442498$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new Audio442498$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio442498$19(this);
    }

    @Override
    String[] getTrackInfo() {
        return new String[] {trackFileName, trackArtist, trackTitle, trackAlbum, trackComment, trackType};
    }

    @Override
    void setTrackInfo(String[] values) {
        trackFileName = values[0];
        trackArtist = values[1];
        trackTitle = values[2];
        trackAlbum = values[3];
        trackComment = values[4];
        trackType = values[5];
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
        return new int[] {0, R.string.track_info_title, R.string.track_info_album, 0, R.string.track_info_type};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        return item.type.word();
    }
}
