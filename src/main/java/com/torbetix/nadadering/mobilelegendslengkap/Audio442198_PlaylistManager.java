/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action in onHandleIntent. Cancel requests are caught earlier, in
 * onStartCommand on the main thread, which sets a flag and marks the running loader or expander
 * cancelled. The static currentPlaylist links the steps: a load or expand stores its result there,
 * and later expand and save requests read it, so one of them must have stored a playlist first.
 * Each step records its status through setStatus, which also writes it to shared preferences so
 * the static getStatus helpers can read it without a service instance.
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
 * Loads, expands and saves playlists in the background. Results are
 * reported through local broadcasts, and the status of the last task is
 * kept in shared preferences.
 */
public class Audio442198_PlaylistManager extends IntentService {
    
    /**
     * Set once a cancel request arrives.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so it holds whichever of the two ran last;
     * onStartCommand and onDestroy mark it cancelled from outside the worker thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Made fresh for each expand request; onStartCommand and onDestroy read it from the main
     * thread to cancel a running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, and every broadcast in this class goes through it, so none can be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Playlist most recently loaded or expanded, shared with the rest of
     * the app.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Status of the current task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio442198_PlaylistManager() {
        super("Audio442198_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the stored status is SAVING the loader is left alone so a save can finish;
        // otherwise a loader that is still loading or saving is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (null != this.loader) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    // Stop the running load
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Make sure it all stops
        if (null != this.expander) {
            // The expander is cancelled whatever the status is, but only while it is pending or
            // expanding.
            if (this.expander.isPending() || this.expander.isExpanding()) {
                this.expander.cancel();
            }
        }
        // The superclass call shuts down the worker thread's looper, so the cancel marks above are
        // set before that happens.
        super.onDestroy();
    }
    
    /**
     * Handles cancel requests right away instead of queueing them.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // This runs on the main thread even while onHandleIntent is busy with an earlier intent,
        // which is why a cancel can reach running work here rather than waiting in the queue.
        if (null != intent) {
            String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing in this class resets the flag, so later load and expand requests handled
                // by this same instance report cancellation.
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // stopSelf without a start id stops the service even when other start requests are
                // still queued, which leads to onDestroy.
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to the superclass, which queues it for
        // onHandleIntent; there the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Works a piece of work handed to it. This is called on the worker
     * thread of the IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The action picks one of three jobs; an unknown action or a null intent does nothing.
        if (null != intent) {
            final String ACTION_LOAD = "com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.LOAD";
            final String ACTION_EXPAND = "com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.EXPAND";
            final String ACTION_SAVE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.SAVE";
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String loadFileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day; createLoadIntent passes 0 instead, which
                // loadPlaylist treats as no age limit.
                final long maxAge = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (null != loadFileName
                    && !"".equals(loadFileName)) {
                    // loadPlaylist sets the status itself and returns null in every case except
                    // FRESH; the check after it discards even a good result if a cancel was
                    // flagged on the service, the loader or the expander.
                    Playlist lp = this.loadPlaylist(loadFileName, maxAge);
                    // Report a cancellation instead of a result if a cancel
                    // has been requested
                    if (!this.cancelled
                        && (null == this.loader
                            || !this.loader.isCancelled())
                        && (null == this.expander
                            || !this.expander.isCancelled())) {
                        // A non-null playlist here means loadPlaylist set the status to FRESH.
                        if (null != lp) {
                            if (null != lp) {
                                // Notify that it's ready to use
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Need to set the playlist so that the Activity can reference it.
                                Audio442198_PlaylistManager.setCurrentPlaylist(lp);
                                // The playlist is stored before sendBroadcast, so receivers and
                                // any expand or save request queued afterwards both see it.
                                broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                                                         loadFileName);
                                broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
                                                         lp.id);
                                // LocalBroadcastManager delivers asynchronously on the main
                                // thread, so receivers run after this call returns.
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Notify that the operation is complete even if it
                            // failed!
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries what loadPlaylist left, such as STALE for a file two
                            // days old under the one-day default, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS",
                                                     this.status.name());
                            broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                                                     loadFileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled!
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // On cancellation the loaded playlist, if any, is not stored as current.
                        this.broadcastError(loadFileName, null);
                    }
                } else {
                    // No file name given
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // The file name is null or empty here; broadcastError adds FILENAME only when
                    // it is non-null, so an empty name is still sent.
                    this.broadcastError(loadFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a load or an earlier expand must have
                // stored one.
                final Playlist p = Audio442198_PlaylistManager.getCurrentPlaylist();
                if (null != p) {
                    // For broadcasting errors...
                    final String originalPlaylistId = p.id;
                    // All four ids are needed: 0 is not a valid resource id, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    final int lpResourceId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int ltResourceId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int ldResourceId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trResourceId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the flag is set and the name is not empty; a
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(saveFileName) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false);
                    Playlist ep = null;
                    // A cancel that arrived before this request stops it before any work, and the
                    // return skips all the reporting below.
                    if (this.cancelled) {
                        // Cancelled!
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, p.id);
                        ep = null;
                        return;
                    } else if (null != p) {
                        Resources r = this.getResources();
                        if (null != r) {
                            // A new expander is stored in the field before the arrays are read, so
                            // onStartCommand can cancel it while tracks are added or built.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (null != this.expander) {
                                String[] lp = r.getStringArray(lpResourceId);
                                String[] lt = r.getStringArray(ltResourceId);
                                String[] ld = r.getStringArray(ldResourceId);
                                String[] lr = r.getStringArray(trResourceId);
                                // Carry over the playlist's settings
                                this.expander.loop = p.loop;
                                this.expander.shuffleMode = p.shuffleMode;
                                this.expander.repeatMode = p.repeatMode;
                                this.expander.autoPlay = p.autoPlay;
                                // The arrays go in the order files, titles, descriptions, track
                                // types, and the built playlist becomes ep.
                                ep = this.expander.addTracks(lp, lt, ld, lr).build();
                            } else {
                                ep = null;
                            }
                        } else {
                            ep = null;
                        }
                    } else {
                        ep = null;
                    }
                    // Cancellation is checked after build, so a cancel that lands during addTracks
                    // or build is reported as CANCELLED_EXPANDING even when ep is non-null.
                    if (null != this.expander
                        && this.expander.isCancelled()) {
                        // Cancel here, too, just to be sure!
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    } else {
                        if (null != ep) {
                            // Notify that it's ready to use
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed p, the playlist the request started from,
                            // before the expanded one replaces it as current.
                            AudioService.onPlaylistExpanded(p);
                            if (null != ep) {
                                // The expanded playlist replaces the current one before the
                                // broadcast, so PLAYLIST_ID is the id of ep.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Need to set the playlist so that the Activity can reference it.
                                Audio442198_PlaylistManager.setCurrentPlaylist(ep);
                                broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
                                                         ep.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the broadcast, and savePlaylist changes the
                            // status to SAVING and then SAVED or ERROR_SAVING, so the stored
                            // status no longer reads EXPANDED.
                            if (save) {
                                this.savePlaylist(ep,
                                                  saveFileName);
                            }
                        } else {
                            // Reached when build returned null.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // No playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist there is neither a file name nor an id, so the error
                    // carries only STATUS.
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set here even when the arguments are bad, and savePlaylist then
                // moves it to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist p = Audio442198_PlaylistManager.getCurrentPlaylist();
                final String saveFileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty name goes straight to ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(p, saveFileName);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads a saved playlist.
     * @param loadFileName file to load from
     * @param maxAge maximum age of the saved file in milliseconds; zero or
     *               less accepts any age
     * @return the loaded playlist, or null if it is missing, stale or
     *         could not be read
     */
    private Playlist loadPlaylist(String loadFileName,
                                  long maxAge) {
        // Stays null unless the saved file is fresh enough.
        Playlist loadPlaylist = null;
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can
        // reach it mid-load.
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, loadFileName);
                // A cancelled or failed load sets no status here, leaving the LOADING set by
                // onHandleIntent, and returns null.
                if (!this.loader.isCancelled()
                    && !this.loader.hasFailed()) {
                    // Age in milliseconds from the loader's timestamp to now; with a one-day limit
                    // of 86,400,000, a file aged 90,000,000 is stale, and a negative age, a
                    // timestamp after now, is stale too.
                    final long fileAge = (now - this.loader.timestamp);
                    if (maxAge > 0
                        && (fileAge < 0
                            || fileAge > maxAge)) {
                        // Mark as stale.
                        // Don't even create a playlist here.
                        this.setStatus(PlaylistStatus.STALE);
                    } else if(maxAge <= 0
                              || (0 <= fileAge
                                  && fileAge <= maxAge)) {
                        // The remaining cases: no limit at all, or an age from 0 to maxAge
                        // inclusive.
                        loadPlaylist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(loadPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // No saved playlist yet
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // The exception is printed and the request goes on to report ERROR_LOADING.
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadPlaylist;
    }
    
    /**
     * Saves a playlist and broadcasts the result.
     * @param p playlist to save
     * @param saveFileName file to save to
     */
    private void savePlaylist(Playlist p,
                              String saveFileName) {
        // Missing arguments skip saving and fall through to ERROR_SAVING, whose broadcast includes
        // the file name only when it is non-null.
        if (null != p
            && null != saveFileName
            && !"".equals(saveFileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping p; while the status is SAVING, onDestroy
            // leaves it running.
            this.loader = new Playlist.PlaylistLoader(p);
            if (null == this.loader) {
                return;
            }
            try {
                // A failed save throws, which skips SAVED and the broadcast below.
                this.loader.save(this, saveFileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                                         saveFileName);
                broadcaster.sendBroadcast(broadcastIntent);
                // The return keeps a successful save from also reporting an error.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Handle below with error
            }
        }
        // Reached on bad arguments or an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(saveFileName, null);
    }
    
    /**
     * Sets the status and stores it in shared preferences.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, so callers must set the status
        // before broadcasting an error.
        this.status = status;
        // For noting the current status
        final SharedPreferences sPrefs = this.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager",
                                                                   MODE_PRIVATE);
        if (null != sPrefs) {
            final SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
            if (null != sPrefsEditor) {
                sPrefsEditor.putString("STATUS",
                                       status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                sPrefsEditor.commit();
            }
        }
    }
    
    /**
     * @return the value of currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so one value is shared by every caller; the worker thread writes it and other
        // components read it.
        return currentPlaylist;
    }
    
    /**
     * @param currentPlaylist the playlist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Called from this class after a successful load or expand.
        Audio442198_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Reads the last stored status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sPrefs = contextWrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager",
                                                                             MODE_PRIVATE);
        if (null != sPrefs
            && sPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only ever stores constant names.
            status = PlaylistStatus.valueOf(sPrefs.getString("STATUS",
                                                             PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Reads the stored status, so it works with no service running, and it still reports EXPANDING
     * after the service stops if nothing changed the status since.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio442198_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * LOADING or EXPANDING both count; STALE, FRESH and every other value return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio442198_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * SAVING or EXPANDING both count, by the same stored status as the other helpers.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio442198_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @param context
     * @param filename File name, preferablly a full path!
     * @return an intent that loads the playlist from the given file
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // An explicit intent aimed at this service with the LOAD action.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.LOAD",
                                   null,
                                   context,
                                   Audio442198_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                        filename);
        // A max age of zero accepts a saved file of any age
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        // The caller must pass the intent to startService for anything to happen.
        return intent;
    }
    
    
    /**
     * Broadcasts an error to any listening Receivers.
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {
        // STATUS always comes from the current status field, while FILENAME and PLAYLIST_ID are
        // added only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS",
                                 this.status.name());
        if (null != fileName) {
            broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                                     fileName);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * @return the prefix of this service's actions
     */
    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix; the extra keys
        // use a different one.
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.";
    }
}
