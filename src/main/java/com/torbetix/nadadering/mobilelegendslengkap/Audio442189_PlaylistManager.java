/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and saving a playlist to
 * a file. Each job writes its progress to a status that is kept both in a field and in shared
 * preferences, and reports its outcome through in-process local broadcasts. The static
 * loadedPlaylist links the jobs: a successful load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it out. So a load, or a call to setLoadedPlaylist,
 * has to come before any expand or save. Cancel requests are handled on the main thread and never
 * reach the worker queue's job logic.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442189_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ID_ERROR = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SHARED_PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    private LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag is never cleared in this instance, so any LOAD or EXPAND still handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Static, so it is shared by every instance of the service and outlives each one. That lets a
     * later EXPAND or SAVE intent use the playlist an earlier LOAD produced.
     */
    private static Playlist loadedPlaylist = null;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio442189_PlaylistManager() {
        super("Audio442189_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is still running while the status is SAVING is left alone, so an
        // unfinished save is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending())) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent. Queued intents run one after
        // another, so a cancel queued behind a running job would only be seen after that job
        // ended. The intent is still passed to super and queued, but onHandleIntent has no branch
        // for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is 86400000 ms, that is 24 × 60 × 60 × 1000,
                // or one day. createLoadIntent passes 0 instead, which turns the staleness check
                // off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result, because a cancelled loader also
                // yields null and must be reported as CANCELLED_LOADING, not as not loaded.
                if (this.cancelRequested || ((this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (pl == null) {
                    // The not-loaded broadcast carries whatever status loadPlaylist left behind:
                    // STALE, NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, it
                    // still carries LOADING.
                    broadcastPlaylistNotLoaded(filename);
                    return;
                } else {
                    if (pl != null) {
                        broadcastPlaylistLoaded(pl, filename);
                        return;
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl2 = getLoadedPlaylist();
                if (pl2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion so that the error broadcasts further down can
                // name the playlist even when expansion returns null.
                String playlistId = pl2.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the save flag is true, savePlaylist then
                // rejects the null name and reports ERROR_SAVING after the expansion succeeded.
                boolean saveAfterExpand = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist pl3;
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl2.id);
                    pl3 = null;
                    return;
                } else {
                    pl3 = expandPlaylistRes(pl2, filesResId, titlesResId, descsResId, typesResId);
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (pl3 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion. The broadcast
                    // below carries the expanded pl3 and makes it the new loadedPlaylist.
                    AudioService.onPlaylistExpanded(pl2);
                    if (pl3 != null) {
                        broadcastPlaylistExpanded(pl3);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(pl3, filename2);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist an earlier load or expand left in loadedPlaylist. If
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader == null) {
            return null;
        }
        Playlist pl = null;
        try {
            // The time is read before loading, so the time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            this.fileLoader.load(this, filename);
            if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                // Example: with maxAge 86400000 and a file timestamp 30 hours before now,
                // workingAge is 108000000. That is more than maxAge, so the playlist is STALE and
                // pl stays null. A timestamp later than now gives a negative age and is also
                // STALE.
                long workingAge = now - this.fileLoader.timestamp;
                // A positive max age marks files that are too old (or dated in the future) as stale
                if (maxAge > 0 && (workingAge < 0 || workingAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is built and handed to AudioService. When the loader
                    // is cancelled or has failed, neither branch runs and null is returned with
                    // the status unchanged.
                    pl = this.fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            }
            return pl;
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Builds a new playlist with the source's id and name plus the tracks read from four parallel
     * string arrays. The expander is kept in a field so that onStartCommand and onDestroy can
     * cancel it. All four ids must name string-array resources; the default 0 used by
     * onHandleIntent names none.
     */
    private Playlist expandPlaylistRes(Playlist playlist, int filesResId, int titlesResId, int descsResId, int typesResId) {
        Playlist outPlaylist;
        Resources rs = getResources();
        if (rs == null) {
            return null;
        }
        if (playlist != null) {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander == null) {
                return null;
            }
            String[] files = rs.getStringArray(filesResId);
            String[] titles = rs.getStringArray(titlesResId);
            String[] descriptions = rs.getStringArray(descsResId);
            String[] trackTypes = rs.getStringArray(typesResId);
            // Copies the source's location and timeout settings so that the expanded playlist
            // resolves tracks the same way the loaded one did.
            this.expander.baseUrl = playlist.baseUrl;
            this.expander.rootDir = playlist.rootDir;
            this.expander.cacheDir = playlist.cacheDir;
            this.expander.timeout = playlist.timeout;
            outPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
        } else {
            outPlaylist = null;
        }
        return outPlaylist;
    }

    /**
     * Wraps the playlist in a fresh PlaylistLoader and writes it under the given name. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an error
     * broadcast that names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because the expand path calls this method directly.
            // onDestroy checks this status before cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if (this.fileLoader == null) {
                return;
            }
            try {
                this.fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also persisted so that other components can query it through getStatus()
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the stored status is in
        // place before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SHARED_PREFS_STATUS, s.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns the last status any instance stored, which stays in place after the service stops.
     * UNKNOWN is returned only if nothing was ever stored. Stored values come only from name() in
     * setStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper cWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            PlaylistStatus s2 = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            return s2;
        }
        return s;
    }

    /**
     * These helpers use the stored status, not the field, so they work from any component without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper cWrapper) {
        PlaylistStatus s = getStatus(cWrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cWrapper) {
        PlaylistStatus s = getStatus(cWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cWrapper) {
        PlaylistStatus s = getStatus(cWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 means loadPlaylist never marks the file STALE, whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status is included so receivers can tell NOT_FOUND, STALE and load errors apart.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // loadedPlaylist is set before the broadcast is sent, so a receiver that calls
        // getLoadedPlaylist already sees the new playlist.
        loadedPlaylist = pl;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        loadedPlaylist = pl;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both filename and playlistId are optional. Each extra is added only when non-null, so
     * receivers must handle either one being absent. EXTRA_STATUS tells them which step failed or
     * was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ID_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast string in this class begins with this prefix. The extra keys use
     * a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
