/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a stored playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * to a file. Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Each
 * job reports its outcome as a local broadcast carrying the filename, the playlist id or the
 * status name. The playlist being worked on lives in a static field; load and expand replace it on
 * success, and save writes whatever it holds when the job runs. Cancel intents are caught on the
 * main thread in onStartCommand, which sets a flag and cancels the active loader or expander; the
 * worker checks these after its step finishes.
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

/**
 * Manages the loading, expanding and saving of playlists. Uses {@link Playlist.PlaylistLoader} and
 * {@link Playlist.PlaylistExpander}.<br>
 * Results are reported as local broadcasts whose actions start with <code>getActionPrefix()</code> + "broadcast."
 */
public class Audio442481_PlaylistManager extends IntentService {

    // Action names
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Like ACTION_LOAD, each action is the shared prefix plus a suffix, so an intent only matches
     * when its action string is built from getActionPrefix().
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra and a default of one day, so the value must be put as a long, as
     * createLoadIntent does with 0L.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when a filename is given: an empty filename forces no save, and a null
     * filename makes savePlaylist report ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * All four resource id extras are passed straight to getStringArray; an absent extra yields 0,
     * which names no resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() in NOT_LOADED and ERROR broadcasts so receivers can tell why a job
     * ended.
     */
    public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; cancellation written on one must be seen by the
     * other.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, and onDestroy reads it
     * to spare a running save.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it is shared with callers through the accessors below and outlives any single
     * instance of the service while the process lives.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name labels the IntentService worker thread. UNKNOWN is set only in memory; the stored
     * preference keeps its earlier value until the first setStatus.
     */
    public Audio442481_PlaylistManager() {
        super("Audio442481_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels outstanding work before the service is destroyed; a running save is left to finish.
     */
    @Override
    public void onDestroy() {
        // a save should complete no matter what,
        // so only cancel load tasks
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state field directly, and only while it is
            // running or pending.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs at once on the main thread, even while the worker is busy with a
            // queued job, so a cancel can reach work in progress. stopSelf then leads to
            // onDestroy, which cancels again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs the specified job:
     * <ul>
     * <li>{@link #loadPlaylist(String, long)}</li>
     * <li>expanding the current playlist with a {@link Playlist.PlaylistExpander}</li>
     * <li>{@link #savePlaylist(Playlist, String)}</li>
     * </ul>
     * Each of these performs the appropriate broadcasts and other actions. This is basically the main routine of this
     * service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, or one day, when the extra is
                // absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename is rejected before any loader is created;
                // broadcastError leaves out a null filename but passes an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Any of three signals counts as cancellation: the flag, the loader, or an
                    // expander held by this instance. Each is checked whatever loadPlaylist
                    // returned.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // we're being cancelled
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes set
                        // inside loadPlaylist; the broadcast carries that status.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load, and
                            // before the broadcast, so receivers calling getCurrentPlaylist see
                            // the new one. The status stays FRESH as loadPlaylist set it.
                            Audio442481_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // we will expand the currentPlaylist
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, filename "" gives false, while a null filename leaves the
                    // decision to the extra.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started returns early, without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it while addTracks and build run. It reuses the original
                            // playlist's id and name.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] tracks = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Set the MetaTracks of the Expander
                                playlistExpander.introMetaTrack = originalPlaylist.introMetaTrack;
                                playlistExpander.outroMetaTrack = originalPlaylist.outroMetaTrack;
                                playlistExpander.middleMetaTrack = originalPlaylist.middleMetaTrack;
                                playlistExpander.extraMetaTrack = originalPlaylist.extraMetaTrack;
                                
                                expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // We're being cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, before the shared field is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio442481_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same job after the broadcast; savePlaylist moves
                        // the status on to SAVED or ERROR_SAVING, so EXPANDED is not the final
                        // status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the inputs are checked; savePlaylist then either sets it
                // again or sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this job runs, not when the intent was
                // queued.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to do anything, because cancel is then
                // handled by onStartCommand
            }
        }
    }

    /**
     * Loads a playlist file, performs some checks and returns it or null if the load was unsuccessful.
     * 
     * @param filename the name of the playlist file
     * @param maxAgeMillis the maximum age of the stored playlist; 0 or less accepts any age
     * @return the playlist or null if there was an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load, so a cancel on the main thread can mark it cancelled
        // while it works.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading, so the age is measured from when the load began.
                final long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    // we're being cancelled, nothing to do here
                } else if (playlistLoader.hasFailed()) {
                    // nothing was loaded
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, loadTime 100,000 and timestamp 40,000 give an age of 60,000:
                    // fresh under the one-day default, but STALE if the maximum is 30,000. A
                    // timestamp in the future gives a negative age, which is also stale unless the
                    // maximum is 0 or less.
                    final long age = loadTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a Playlist to a file.
     * 
     * @param filename the name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field; onDestroy does not cancel it while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Reached for a null playlist or a null or empty filename; no loader is created.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and stores it into a SharedPreferences instance so that it can be read through
     * {@link #getStatus(ContextWrapper)}.
     * 
     * @param status PlaylistStatus object to be set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first, so a broadcastError called right after reports the new
        // status.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.torbetix.nadadering.mobilelegendslengkap.Audio442481.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a poller calling getStatus right after this
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status stored into SharedPreferences.
     * 
     * @return current status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.torbetix.nadadering.mobilelegendslengkap.Audio442481.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string comes from setStatus's status.name(), so valueOf maps it back
                // to the same constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Utility wrapper for polling the playlist status.
     * 
     * @return boolean is the playlist manager expanding?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Like the other helpers, this reads the stored preference rather than the field, so any
        // context can poll it, even after the service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility wrapper for polling the playlist status.
     * 
     * @return boolean is the playlist manager loading or expanding?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Utility wrapper for polling the playlist status.
     * 
     * @return boolean is the playlist manager saving or expanding?
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent to execute action ACTION_LOAD. The max age is set to 0, so the playlist is loaded from the
     * specified file regardless of its age.
     * 
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio442481_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0L the check maxAgeMillis > 0 in loadPlaylist is false, so the file's age is never
        // tested.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts an error that occured during a PlaylistManager operation.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Static fields above call this in their initializers; it returns a constant literal, so
     * initialization order does not matter.
     */
    public static String getActionPrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442481.PlaylistManager.";
    }

}
