package com.torbetix.nadadering.mobilelegendslengkap;

final class TrackInfoApplier implements Runnable {
    private final Audio442295 audio;
    private final AudioItem item;

    TrackInfoApplier(Audio442295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as TrackInfoListener's no-track path, except refreshPlaylistView runs before the
        // fields are filled instead of after trackInfoShown is set.
        audio.removeDialog(AudioActivity.GET_INFO_PROGRESS_DIALOG);
        audio.endTrackInfoLookup();
        audio.refreshPlaylistView();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.updateTrackInfoViews();
        audio.trackInfoShown = true;
        audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }
}
