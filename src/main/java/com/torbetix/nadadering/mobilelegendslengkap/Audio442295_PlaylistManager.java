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

/**
 * This IntentService acts as a broader interface for managing the expansion,
 * saving, and loading of Playlist data. It is started by other components to
 * perform its work.
 */
public class Audio442295_PlaylistManager extends IntentService {
    // the current Playlist we're dealing with
    private static Playlist currentPlaylist;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // PlaylistLoader and PlaylistExpander, if available
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // whether or not we've been cancelled
    private volatile boolean cancelled;

    public Audio442295_PlaylistManager() {
        super("Audio442295_PlaylistManager");
    }

    /**
     * The field is static, so the playlist outlives any one service instance and is shared across
     * the process. It changes only after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so during SAVING that field holds the saving
        // loader and is left alone. Only a load is halted here.
        if (!PlaylistStatus.SAVING.equals(status)) {
            // if we were loading, halt it
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if we were expanding, halt it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for a cancel action coming in
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs intents one at
            // a time, so a queued CANCEL would run only after the work it should stop. The flag
            // stays set for this instance, and later LOAD or EXPAND requests it handles end as
            // cancelled.
            if (ACTION_CANCEL.equals(action)) {
                // halt any loading or expanding tasks
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // shut down
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				// load
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // check filename
                if (filename != null && !"".equals(filename)) {
                    // A max age of zero or less skips the staleness check. Without the extra it is
                    // 86400000 ms (24 × 60 × 60 × 1000).
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is noticed only after loadPlaylist returns. A playlist loaded
                    // in the meantime is dropped, and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled during load operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // this is a good Playlist
                        if (playlist != null) {
                            // broadcast that we loaded a Playlist; listeners can extract it from our return var
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // couldn't load, status should indicate why
                        // broadcast that we couldn't load a Playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist, or is still LOADING if load failed
                        // without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist != null) {
                    // Captured up front so error broadcasts can name the playlist even when
                    // expansion yields nothing.
                    String playlistId = tempPlaylist.id;
                    // resource ids of the arrays used for expansion
                    int expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expandDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty filename turns saving off. A missing one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist;
                    // figure out if we've been cancelled before even trying to do the work
                    if (cancelled) {
                        // couldn't do it because we are already cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (tempPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // create a PlaylistExpander to do the heavy lifting
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
                            if (expander != null) {
                                try {
                                    // extract resource arrays
                                    String[] files = res.getStringArray(expandFilesResId);
                                    String[] titles = res.getStringArray(expandTitlesResId);
                                    String[] descriptions = res.getStringArray(expandDescriptionsResId);
                                    String[] trackTypes = res.getStringArray(expandTrackTypesResId);
                                    // apply Playlist values
                                    expander.key = tempPlaylist.key;
                                    expander.folder = tempPlaylist.folder;
                                    expander.path = tempPlaylist.path;
                                    expander.version = tempPlaylist.version;
                                    // expand and further decorate the Playlist
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException nfe) {
                                    // missing or invalid resource ids; reported as an expansion error below
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        // Playlist is missing
                        // setStatus and broadcast the error below
                        expandedPlaylist = null;
                    }
                    // were we cancelled during expansion?
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // we were able to expand
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        // broadcast that we expanded a Playlist
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist changes before the broadcast goes
                            // out.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // was save specified?
                        if (save) {
                            // go ahead and save
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Playlist is missing
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel action handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on STALE, NOT_FOUND or ERROR_LOADING. It also returns null when load leaves the
     * loader cancelled or failed, and in that last case no status is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // load
        Playlist temp = null;
        // Stored in the field before load so a CANCEL arriving during the load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // base age of file on current time
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
					// make sure it isn't considered stale
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86400000, a file modified 90000000 ms before now is
                    // stale. A negative age, where the modification time is after now, is also
                    // stale.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        temp = loader.getPlaylist(this);
						// report loaded Playlist through AudioService
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(temp);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException extends IOException, so it must stay caught first to yield
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return temp;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast. Success returns early after ACTION_PLAYLIST_SAVED. This overwrites loader,
     * which onDestroy skips while SAVING.
     */
    private void savePlaylist(Playlist outgoingPlaylist, String filename) {
		// save
		if (outgoingPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(outgoingPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// local broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					// all good, bail out
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			} else {
				return;
			}
		}
		// failure if we got this far
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows. getStatus reads the same preferences file name, and the two must stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persist status in SharedPreferences so it can be checked by other components
        SharedPreferences prefs = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442295.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    // queries the system for the current PlaylistStatus
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The stored value is the last status written and persists after the service stops, so it
        // does not prove work is running. valueOf throws IllegalArgumentException if the stored
        // name matches no PlaylistStatus constant.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442295.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusString);
        }
        return ret;
    }

    // queries the system to determine if we're currently expanding a Playlist
    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);
        if (PlaylistStatus.EXPANDING.equals(status)) {
            ret = true;
        }
        return ret;
    }

    // queries the system to determine if we're currently loading a Playlist
    static boolean isLoading(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);
        if (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status)) {
            // a Playlist is considered to be loading if it's either loading or expanding
            ret = true;
        }
        return ret;
    }

    // queries the system to determine if we're expanding or saving a Playlist
    static boolean isWorking(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = getStatus(context);
        if (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status)) {
            // a Playlist is considered to be working if it's either saving or expanding
            ret = true;
        }
        return ret;
    }

    // convenience method for creating an Intent that will force a load
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio442295_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check, so an existing file of any age is loaded.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Reads the status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // local broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The action constants are built from this in static initializers. The EXTRA constants use a
     * different literal prefix.
     */
    public static String getActionPrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442295.PlaylistManager.";
    }

    // Intent action for handling Playlist loading
    // has optional extras:
    //   EXTRA_FILENAME
    //   EXTRA_MAX_AGE_MILLISECS
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Intent action for handling Playlist expansion
    // has optional extras:
    //   EXTRA_FILES_RES_ID
    //   EXTRA_TITLES_RES_ID
    //   EXTRA_DESCRIPTIONS_RES_ID
    //   EXTRA_TRACK_TYPES_RES_ID
    //   EXTRA_FILENAME
    //   EXTRA_SAVE_AFTER_EXPANDING
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Intent action for handling Playlist saving
    // has required extra:
    //   EXTRA_FILENAME
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Intent action for cancelling a load/expand/save operation
    // has no extras
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent extra for passing a filename to an Action
    public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    // Intent extra for passing array resource IDs for file references associated with
    // the current Playlist, during expansion operations
    public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    // Intent extra for passing array resource IDs for titles associated with
    // the current Playlist, during expansion operations
    public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    // Intent extra for passing array resource IDs for descriptions associated with
    // the current Playlist, during expansion operations
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Intent extra for passing array resource IDs for track types associated with
    // the current Playlist, during expansion operations
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Intent extra for indicating whether the current operation should include a save afterwards
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Intent extra for passing a Playlist.id
    public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    // Intent extra that tracks PlaylistStatus on broadcasting intents
    public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    // Intent extra for passing a value to be used for determining if the matching file
    // being loaded is too old
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcast when an issue occurs
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast" + ".ERROR";
    // broadcast when a Playlist has been successfully loaded
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED";
    // broadcast when a Playlist hasn't been successfully loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED";
    // broadcast when a Playlist has been successfully expanded
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED";
    // broadcast when a record of a Playlist is saved
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED";

}
