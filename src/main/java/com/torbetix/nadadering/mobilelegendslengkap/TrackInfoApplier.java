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
        // Same as TrackInfoListener's no-track path, except access$4700 runs before the fields are
        // filled instead of after trackInfoShown is set.
        audio.removeDialog(3);
        Audio442295.access$4500(audio);
        Audio442295.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio442295.access$4300(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
