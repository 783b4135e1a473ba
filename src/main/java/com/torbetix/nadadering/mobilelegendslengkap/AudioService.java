package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. So far only the playlist hooks the playlist managers call. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlist a manager last read from its file, for the service to take up when it needs one. */
    private static volatile Playlist loadedPlaylist;

    /** A manager read a fresh playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A manager expanded this playlist: a copy of it read from the file is outdated now. */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
