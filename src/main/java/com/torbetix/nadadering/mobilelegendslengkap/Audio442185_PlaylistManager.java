/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through app-local broadcasts and a status name persisted in private
 * shared preferences. onHandleIntent dispatches by action: load reads a file through a
 * PlaylistLoader and checks its age, expand builds a fuller playlist from string-array resources
 * seeded from the static current playlist, and save writes a playlist back through a new
 * PlaylistLoader. The static currentPlaylist is shared by all three and is replaced after each
 * successful load or expand. Cancel requests are acted on in onStartCommand before they are
 * queued. Static readers let other components query the persisted status without binding.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to load, save and expand the playlist, with
 * progress broadcasts to indicate status.
 */
public class Audio442185_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442185";
    private static final String TAG = "Audio442185_PlaylistManager";
    /**
     * Preferences file holding the last status written by updateStatus and read back by
     * readStatus.
     */
    private static final String PREFS_NAME = PACKAGE + "." + "PlaylistManager";
    /**
     * Key under which the status is stored as a PlaylistStatus constant name.
     */
    protected static final String prefsKey_Status = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE + "." + "PlaylistManager" + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a prefix without the Audio442185 segment that the action and broadcast prefixes
     * carry, so senders and receivers must use these constants.
     */
    private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap." + "PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, a load allows files up to one day old; a value of zero or less turns the
     * staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = PACKAGE + "." + "PlaylistManager" + ".broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX  + "ERROR";

    /**
     * Assigned in onCreate; every broadcast this service sends is delivered only inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives any one service instance; an expand reads it as its input and load or
     * expand success overwrites it.
     */
    private static Playlist currentPlaylist;
    /**
     * Never reset, so once set it stays true for this service instance and later queued load or
     * expand intents report cancellation.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio442185_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio442185_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader running while the status is SAVING is left alone, so a write in progress is not
     * marked cancelled when the service stops.
     */
    @Override
    public void onDestroy() {

        // Cancel loading (unless saving) or expand operation, if required
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can reach a loader or expander that is busy on the worker
     * thread; the cancel intent is still passed to super and queued, but onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is acted on here at once, before it reaches the queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Covers the gap before a loader or expander exists: checks after the work finishes
            // see this flag even if neither object was marked.
            cancelled = true; // set the flag in case the background expander or loader does not respond to interruption
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Requests a stop; onDestroy then runs and repeats the cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, from any of three
                    // sources, and takes priority over a playlist that did load.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The status sent here was set inside loadPlaylist, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                // Each resource id defaults to 0, which is not a valid id, so getStringArray below
                // throws Resources.NotFoundException unless the caller supplies all four extras.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; if saving is requested, savePlaylist then
                // rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and name; the remaining metadata is copied
                        // across so the expanded playlist keeps it.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenames = res.getStringArray(filenamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.source = loadedPlaylist.source;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.version = loadedPlaylist.version;

                            expandedPlaylist = playlistExpander.addTracks(filenames, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches a cancel that arrived through onStartCommand while tracks were being
                // added or the playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as loaded, not the expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    // Broadcasting also replaces currentPlaylist with the expanded playlist before
                    // any save.
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Nothing to do - cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * currentPlaylist is set before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist sees the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled or failed, and is fresh
     * enough; otherwise it returns null with the reason left in status. The current time is taken
     * before loading so load duration does not count toward age. Example: maxAge 86,400,000 and a
     * timestamp two days old give fileAge 172,800,000, which exceeds maxAge, so the status is
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long fileAge = now - playlistStore.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // whenever the check is on.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh playlist, never for a stale
                        // one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported separately from read errors.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Wraps the playlist in a new loader that replaces playlistStore, so onDestroy and cancel then
     * act on this saver. Any path that does not reach the save broadcast, including a null
     * playlist or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        boolean saved = false;
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(expandedPlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is readable through readStatus as soon as
     * this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(prefsKey_Status, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(prefsKey_Status)) {
            status = PlaylistStatus.valueOf(prefs.getString(prefsKey_Status, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reflects the last persisted status, not whether the service is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Maximum age 0 turns the staleness check off, so an existing file is always accepted as
     * fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio442185_PlaylistManager.ACTION_LOAD, null, context,
                Audio442185_PlaylistManager.class);
        intent.putExtra(Audio442185_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio442185_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
