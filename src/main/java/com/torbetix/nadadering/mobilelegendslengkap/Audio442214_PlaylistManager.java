/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a saved
 * playlist and rejects it when it is older than a maximum age. An expand builds a larger playlist
 * from the current one plus four string-array resources, and a save writes the current playlist to
 * a file. Each outcome is published through local broadcasts and the process-wide currentPlaylist,
 * and every status change is also committed to private SharedPreferences so the static helpers can
 * query progress from any ContextWrapper. Cancel intents bypass the queue in onStartCommand, which
 * flags the instance and cancels the active loader or expander through volatile fields shared
 * between the main and worker threads.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */
public class Audio442214_PlaylistManager extends IntentService {
    /**
     * Root of every action and broadcast name; the preferences file name is also derived from it,
     * so changing it stops getStatus from reading previously committed status.
     */
    private static final String ACTION_PREFIX =
        "com.torbetix.nadadering.mobilelegendslengkap.Audio442214.PlaylistManager.";
    
    private static final String BROADCAST = ACTION_PREFIX + "broadcast.";
    
    // Extras use a prefix without the "Audio442214." part.
    private static final String EXTRA = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
    
    /**
     * Exposes the prefix so code outside this class can build or match the action and broadcast
     * strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Broadcasts
    private static final String
    BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED",
    BROADCAST_ERROR = BROADCAST + "ERROR";
    
    // Actions
    private static final String
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * FILENAME and PLAYLIST_ID are read from incoming request intents and also written into
     * outgoing broadcasts, so senders and receivers share these keys.
     */
    private static final String
    EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS",
    EXTRA_FILENAME = EXTRA + "FILENAME",
    EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING",
    EXTRA_STATUS = EXTRA + "STATUS",
    EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    
    /**
     * The preferences file name is the action prefix minus its trailing dot,
     * "com.torbetix.nadadering.mobilelegendslengkap.Audio442214.PlaylistManager", so it changes
     * whenever ACTION_PREFIX does.
     */
    private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    /**
     * Key inside the PREFS file under which setStatus stores the enum name and getStatus reads it
     * back.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // The current playlist, to be shared with other interested components in the same application process.
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status, read by onDestroy and by the broadcasts; it stays UNKNOWN
     * until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load and each save, so onDestroy and a cancel act on whichever of the two
     * ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so later loads and
     * expands handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    
    public Audio442214_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio442214_PlaylistManager");
    }
    
    /**
     * Lets other components in the process replace the playlist that the expand and save actions
     * work on.
     */
    static void setPlaylist(Playlist pl) {
        Audio442214_PlaylistManager.currentPlaylist = pl;
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager for communicating only with other components in the same Android application process (this one).
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if(status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own cancel() method, while the loader above is
        // cancelled by writing its state directly.
        if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier job. The cancel intent is
        // still passed to super and later reaches onHandleIntent, which ignores it.
        if(i != null && ACTION_CANCEL.equals(i.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(i, flags, startId);
    }
    
    /**
     * @param i the Intent with a load, expand, save or cancel action.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        if(i != null) {
            String action = i.getAction();
            
            if(ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                
                // Load
                final String fileName = i.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 86,400,000 ms, which is 24 hours;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                
                // A null or empty file name skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                    
                    // Cancellation is tested only after loadPlaylist returns, so a cancel that
                    // arrives mid-load reports CANCELLED_LOADING even if a playlist was read. The
                    // expander test also catches a cancel left over from an earlier expand.
                    if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // If cancelled, don't continue here.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                        return;
                    }
                    
                    if(playlist != null) {
                        // Create, initialize, and send a local broadcast.
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so a receiver
                        // calling getPlaylist() sees the newly loaded playlist.
                        Audio442214_PlaylistManager.currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcaster.sendBroadcast(outIntent);
                    }
                    else {
                        // Create, initialize, and send a local broadcast.
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
                        // if the loader failed without throwing, the status is still LOADING.
                        outIntent.putExtra(EXTRA_STATUS, this.status.name());
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.localBroadcaster.sendBroadcast(outIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Expand
                final Playlist playlist = Audio442214_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    final String playlistTitle = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = i.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist existingPlaylist;
                    Playlist expandedPlaylist = null;
                    if(this.cancelled) {
                        // If cancelled, don't continue here.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        existingPlaylist = null;
                        return;
                    }
                    else if((existingPlaylist = playlist) != null) {
                        final Resources r = this.getResources();
                        if(r != null) {
                            // The expander takes the existing id and title, and the lines below
                            // copy description, author, image URL and category so the built
                            // playlist keeps them.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(this.playlistExpander != null) {
                                final String[] urls = r.getStringArray(filesResId),
                                        titles = r.getStringArray(titlesResId),
                                        descriptions = r.getStringArray(descriptionsResId),
                                        trackTypes = r.getStringArray(trackTypesResId);
                                
                                this.playlistExpander.description = existingPlaylist.description;
                                this.playlistExpander.author = existingPlaylist.author;
                                this.playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                this.playlistExpander.category = existingPlaylist.category;
                                
                                // The four arrays are passed together to addTracks, and build()
                                // returns the new playlist that replaces the current one.
                                expandedPlaylist = this.playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel that arrives while addTracks runs is detected here, after build()
                    // has returned, and the built playlist is discarded.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistTitle);
                        return;
                    }
                    
                    if(expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the pre-expansion playlist, and this happens
                        // before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        
                        if(expandedPlaylist != null) {
                            // Create, initialize, and send a local broadcast.
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio442214_PlaylistManager.currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcaster.sendBroadcast(outIntent);
                        }
                        
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistTitle);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                
                // The save uses whatever currentPlaylist holds; a null playlist or a missing file
                // name ends in ERROR_SAVING.
                this.savePlaylist(Audio442214_PlaylistManager.currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    // Returns the loaded playlist, or null if it could not be loaded or is stale.
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // The loader is stored in the field before the blocking load, so onStartCommand and
        // onDestroy can cancel it mid-read.
        this.playlistLoader = new Playlist.PlaylistLoader();
        
        Playlist loadedPlaylist = null;
        
        if(this.playlistLoader != null) {
            try {
                // The time is taken before loading, and age is now minus the saved timestamp.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                
                if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    final long ageInMillisecs = now - this.playlistLoader.timestamp;
                    // With a limit of 86,400,000 and a file saved 90,000,000 ms before now, the
                    // age exceeds the limit, so the result is STALE and null. A timestamp later
                    // than now gives a negative age and is also stale. A limit of 0 or less
                    // accepts any age.
                    if(maxAgeMillisecs > 0L && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is returned, and AudioService hears of it before
                        // onHandleIntent sends the loaded broadcast.
                        loadedPlaylist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch(FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist p, final String fileName) {
        if(p != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            
            // The wrapping loader replaces playlistLoader, and onDestroy leaves it running because
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(p);
            
            if(this.playlistLoader == null) {
                return;
            }
            // Success sends the saved broadcast and returns. Every failure, whether a null
            // playlist, a null or empty name, or an IOException, falls through to ERROR_SAVING and
            // an error broadcast carrying the file name.
            try {
                this.playlistLoader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                // Let local receivers know that the playlist was saved.
                final Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(EXTRA_FILENAME, fileName);
                this.localBroadcaster.sendBroadcast(outIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made right after this one reads the new
     * value from any component in the app.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences sp = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if(sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString(PREF_STATUS, status.name());
                spe.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sp = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
        if(sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * This helper and the two below read the persisted status, so they reflect the last setStatus
     * call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return Audio442214_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = Audio442214_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = Audio442214_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A maximum age of 0 disables the staleness check, so any playlist the loader reads without
     * failing is accepted.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio442214_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
    }
    
    /**
     * Reports this.status, so callers set the status before calling; file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistTitle) {
        // Create, initialize, and send a local broadcast.
        final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(fileName != null) outIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistTitle != null) outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
        this.localBroadcaster.sendBroadcast(outIntent);
    }
}
