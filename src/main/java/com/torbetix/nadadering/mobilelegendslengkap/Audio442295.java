/*
 * Connects AudioActivity to this screen's track resources, playlist path and
 * Audio442295_PlaylistManager, and every manager hook is a one-line static forward with this
 * activity as context. The four track-info factories each return a new helper (TrackLoadCallback,
 * TrackInfoListener, TrackInfoApplier or TrackInfoErrorNotifier) built with this screen, and all
 * but the error notifier also take the item. The six info fields move as one array through
 * getTrackInfo and setTrackInfo. The item's uri is the row text, shown under a URL heading.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Intent;

/**
 * The playlist screen 442295. Its helpers are TrackLoadCallback, TrackInfoListener,
 * TrackInfoApplier and TrackInfoErrorNotifier; the fields and methods below are the members they
 * use, under their names.
 */
public class Audio442295 extends AudioActivity {

    /**
     * Slot 0 of the getTrackInfo array. The next five fields fill slots 1 to 5 in declaration
     * order, the same order setTrackInfo writes back.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * Reported through isShowingTrackInfo and changed through setShowingTrackInfo.
     */
    boolean trackInfoShown;
    /**
     * Returned by getLastBadUrl and replaced by setLastBadUrl. It is volatile, so a write made on
     * one thread is seen by later reads on another.
     */
    volatile String errorMessage;

    public Audio442295() {
        // Hands AudioActivity the title, the four track arrays, the row layout and the playlist
        // path string.
        super(R.string.Audio442295_activity_title, R.array.Audio442295_track_files, R.array.Audio442295_track_titles,
                R.array.Audio442295_track_descriptions, R.array.Audio442295_track_types,
                R.layout.audio_list_row_audio442295, "Audio442295/playlist_867437_245788_442295");
    }

    @Override
    Class<?> getManagerClass() {
        return Audio442295_PlaylistManager.class;
    }

    @Override
    String getManagerActionPrefix() {
        return Audio442295_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio442295_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio442295_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // This check is answered by the manager's isLoading, and the saving check below by
        // isWorking, each given this activity.
        return Audio442295_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio442295_PlaylistManager.isWorking(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio442295_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio442295_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createManagerLoadIntent(String filename) {
        return Audio442295_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new callback per item keeps each stream lookup tied to the item it was started for.
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoApplier(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorNotifier(this);
    }

    @Override
    String[] getTrackInfo() {
        // The slot order (title, artist, album, year, comment, url) must match setTrackInfo, or
        // restored values land in the wrong fields.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl};
    }

    @Override
    void setTrackInfo(String[] values) {
        // values needs at least six entries. A five-element array overwrites slots 0 to 4, then
        // throws ArrayIndexOutOfBoundsException at values[5], leaving infoUrl unchanged.
        infoTitle = values[0];
        infoArtist = values[1];
        infoAlbum = values[2];
        infoYear = values[3];
        infoComment = values[4];
        infoUrl = values[5];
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
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    @Override
    int[] getTrackInfoHeadings() {
        // Five ids against six info slots. Only the last is a string resource, the URL heading.
        return new int[] {0, 0, 0, 0, R.string.track_info_url};
    }

    @Override
    String getTrackInfoItemText(AudioItem item) {
        // The row text is the item's raw uri.
        return item.uri;
    }
}
