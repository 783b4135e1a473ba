/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands the current playlist with tracks listed in string-array resources, or saves
 * the current playlist to a file. Each result goes out as a local broadcast that carries filename,
 * playlist id or status extras. The current playlist is a static field reached through the static
 * getter and setter, and a successful load or expand replaces it. Every status change is also
 * written to private SharedPreferences, so other components can poll it through getStatus and the
 * isBusy helpers. Cancel requests arrive in onStartCommand on the main thread and flag the loader
 * and expander that the worker is using.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

public class Audio442325_PlaylistManager extends IntentService {

    public Audio442325_PlaylistManager() {
        super("Audio442325_PlaylistManager");
    }

    /**
     * Stays null until onCreate runs, and every broadcast from this service is sent through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance in the process; EXPAND and SAVE read it, and
     * LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio442325_PlaylistManager.currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return Audio442325_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //
        // Cancel any in-progress loading or expanding
        //
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier intent. The cancel
            // intent is still passed to super and queued, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24 hours, which is 86,400,000 ms.
                // loadIntent passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);
                if (!TextUtils.isEmpty(filename)) {
                    final Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                    // A result is broadcast only if nothing was cancelled: not the service flag,
                    // not the loader, and not an expander left over from an earlier EXPAND in this
                    // same instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            //
                            // Broadcast a "playlist loaded" message
                            //
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so a receiver that calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING if the loader reported failure
                            // without throwing.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // The filename was null or empty, so the error broadcast carries no filename
                    // extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                String filename = "";
                Playlist playlist;
                // The expansion starts from the static current playlist; if there is none, control
                // goes to the ERROR_EXPANDING branch at the end.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Each id should name a string-array resource, and all four arrays are passed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylistToFile then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checks the flag that a CANCEL sets before any expanding work begins.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                //
                                // Pass the folder names through, so that
                                // they can be set on the expanded playlist.
                                //
                                expander.filesFolder = playlist.filesFolder;
                                expander.titlesFolder = playlist.titlesFolder;
                                expander.descriptionsFolder = playlist.descriptionsFolder;
                                expander.typesFolder = playlist.typesFolder;
                                // Builds a new playlist that keeps the original id and name and
                                // adds the tracks from the arrays. A cancel during this call is
                                // picked up by the check below.
                                newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        //
                        // Make the new playlist the current playlist
                        //
                        if (newPlaylist != null) {
                            //
                            // Broadcast a "playlist expanded" message
                            //
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        //
                        // Save the new playlist to a file
                        //
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast. It sets SAVING, then SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylistToFile(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null current playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylistToFile(Audio442325_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here
            }
        }
    }

    /**
     * The action and broadcast names are built from this prefix. The extra keys use a different
     * prefix without the Audio442325 part.
     */
    public static String getActionPrefix() {
        return "com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    //
    // A few objects that need to be accessible while running
    //
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this flag, so once a CANCEL arrives, every later LOAD or EXPAND handled by
     * this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    //
    // Status tracking
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * commit writes synchronously, so getStatus in another component reads the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        //
        // Save this to shared preferences
        //
        SharedPreferences sp = this.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager",android.content.Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS",newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager",android.content.Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as busy both here and in isBusySaving, since an expand can end with a save.
     */
    static boolean isBusyLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }
    static boolean isBusySaving(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Max age 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted. The caller still has to start the intent.
     */
    static Intent loadIntent(Context context,String filename) {
        Intent intent1 = new Intent(ACTION_LOAD,null,context,Audio442325_PlaylistManager.class);
        intent1.putExtra(EXTRA_FILENAME,filename);
        intent1.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent1;
    }

    /**
     * Stores the loader in the field so that a cancel or onDestroy can reach it. Returns null
     * unless the load succeeded and the age check passed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a maximum age of 86,400,000 ms, a playlist stamped
                    // 90,000,000 ms before the start is STALE and returns null. A negative age,
                    // meaning a timestamp in the future, is also STALE unless the maximum age is 0
                    // or less.
                    long ageMillisecs = startTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException e1) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * On success the method returns early after the SAVED broadcast, so the error lines at the end
     * run only for rejected arguments or an IOException.
     */
    private void savePlaylistToFile(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's SAVING check applies to this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //
                // Broadcast a playlist saved message
                //
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * The status extra is read when this runs, which is why callers set the status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
