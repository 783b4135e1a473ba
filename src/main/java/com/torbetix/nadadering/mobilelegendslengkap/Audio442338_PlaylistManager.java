/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, taking
 * queued requests one at a time, and reports each outcome through local broadcasts. The current
 * playlist is held in a static field, so an expand or save request works on whatever the last
 * successful load, expand or setPlaylist left there. Each step records a PlaylistStatus twice: in
 * a volatile field that goes into broadcasts, and in private shared preferences that the static
 * status helpers read. Cancel requests are caught in onStartCommand on the main thread, so they
 * can flag the running loader or expander before the worker reaches the cancel intent.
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
 * Handles load / expand / save requests. These are done asynchronously.
 */
public class Audio442338_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442338.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
    /**
     * Preferences file and key under which setStatus persists the status name, for getStatus to
     * read back from any context.
     */
    private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442338.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Public so callers can set the load freshness limit. The other extras are private, and in
     * this class only createLoadIntent fills EXTRA_FILENAME.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance. A successful load or expand replaces it, while
     * a failed one leaves the previous playlist in place.
     */
    private static Playlist playlist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the worker thread and cancelled from the main thread, so both fields are volatile
     * to keep the current instance visible.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio442338_PlaylistManager() {
        super("Audio442338_PlaylistManager");
    }

    /**
     * Lets other package code supply a playlist for a later expand or save without loading one
     * from a file.
     */
    static void setPlaylist(Playlist playlist) {
        Audio442338_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader that writes the file, so it is left
        // running. Otherwise a pending or running loader is marked cancelled.
        if (status!=PlaylistStatus.SAVING){
            if (loader!=null && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        }
        if (expander !=null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents in order, so a cancel behind
            // a long load would only be seen after that load ended. The intent still goes to
            // super, reaches onHandleIntent and is ignored there.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader !=null) {loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
                if (expander !=null) {expander.cancel();}
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 86400000 ms, 24 hours, when the extra is absent.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once. broadcastError leaves out a null
                // filename.
                if ((null==filename)||"".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else{
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Checked after loading returns, so a playlist that loaded but was cancelled
                    // meanwhile is dropped. loadPlaylist may already have passed it to
                    // AudioService by then.
                    if ((cancelled)||(null!=loader && loader.isCancelled())||(null!=expander && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else{
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        if (null == playlist){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }else{
                            if (null!=playlist){
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio442338_PlaylistManager.playlist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist. If none is present, the final
                // else reports ERROR_EXPANDING with no id.
                Playlist playlist = Audio442338_PlaylistManager.playlist;
                if (null!=playlist){
                    final String playlistId = playlist.id;
                    // The four array ids default to 0 and are passed to getStringArray unchecked,
                    // so callers must supply all of them.
                    final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand =  (!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Resources are fetched only when no cancel has arrived yet.
                    final Resources resources = (cancelled )?null:getResources();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (null!=playlist && null!=resources) {
                        // The expander starts from the current playlist's id and name. Four
                        // parallel arrays of files, titles, descriptions and track types are
                        // added, and build gives the new playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander !=null) {
                            final String[] files, titles, descriptions, trackTypes;
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The controller, login state, subscription level and login info are
                            // copied from the current playlist onto the expander before the tracks
                            // are added.
                            this.expander.controller = playlist.controller;
                            this.expander.loginOk = playlist.loginOk;
                            this.expander.subscriptionLevel = playlist.subscriptionLevel;
                            this.expander.loginInfo = playlist.loginInfo;

                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build(); // the expanded playlist
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // now do all the communication
                    if (null!=this.expander&&this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }else if (null!=playlist){
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(Audio442338_PlaylistManager.playlist);
                        if (null!=playlist){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one only on this success
                            // path.
                            Audio442338_PlaylistManager.playlist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs synchronously on the same worker thread, so status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING before the next queued request
                        // starts.
                        if (saveAfterExpand){
                            savePlaylist(playlist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String) null);
                }
            }else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist. savePlaylist validates its inputs and sends its own
                // success or error broadcast.
                savePlaylist(Audio442338_PlaylistManager.playlist, filename);
            }else if (ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long fileMaxAgeMillisecs) {
        final Playlist result;

        // Kept in the field so a cancel from onStartCommand or onDestroy can reach it. The local
        // copy is what this method uses.
        loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;
        if (null == loader) {
            result = null;
        } else {
            Playlist newPlaylist = null;
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                 if (loader.isCancelled()){
                     // return null
                }else if (loader.hasFailed()) {
                    // return null
                } else {
                    // Example with the 24-hour default: a timestamp 2 hours old gives 7200000 ms,
                    // within the limit, so FRESH. One 25 hours old is STALE and null is returned.
                    // A timestamp in the future gives a negative age and is rejected unless the
                    // limit is 0 or less, which accepts any age.
                    final long fileAgeMillisecs = now - loader.timestamp;
                    final boolean filePresentAndOkToUse =
                            fileMaxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= fileMaxAgeMillisecs);
                    if (!filePresentAndOkToUse) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only from a fresh file, and AudioService is told
                        // before the caller's cancel check.
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Every path except FRESH leaves this null.
            result = newPlaylist;
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A missing playlist or a null or empty filename gives ERROR_SAVING without touching the
        // loader.
        if ((null==playlist) || (null==filename) || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else{
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy, seeing SAVING, leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }else{
                final Playlist.PlaylistLoader loader = this.loader;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn which file was written. There is no playlist id in this
                    // broadcast.
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }catch(IOException ex){
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the broadcasts of this instance. The preference copy lets getStatus read the
     * state from other components.
     */
    private void setStatus(PlaylistStatus value){
        status = value;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null!=prefs){
            final SharedPreferences.Editor editor = prefs.edit();
            if (null!=editor){
                editor.putString(PREFS_KEY_STATUS,  value.name());
                // commit writes synchronously, so the status is on disk before the next step runs
                // or broadcasts.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null!=prefs){
            if (prefs.contains(PREFS_KEY_STATUS)){
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context){
        return  getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(Context context,String filename){
        Intent result = new Intent(ACTION_LOAD, null, context, Audio442338_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,(long) 0);
        return result;
    }
    /**
     * The status extra is read from the field when the broadcast is sent, so every caller sets the
     * status first. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null!=filename){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null!=playlistID){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Exposes the prefix that every action and broadcast name here starts with.
     */
    public static String getActionPrefix(){return ACTION_PREFIX;}
}
