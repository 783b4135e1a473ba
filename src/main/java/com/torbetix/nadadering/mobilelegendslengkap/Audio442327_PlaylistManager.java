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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442327_PlaylistManager extends IntentService {
    /**
     * A local broadcaster to avoid broadcasting intents outside of our own app.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Action prefix used to determine the full value of an action.
     */
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442327.PlaylistManager.";
    /**
     * Loads an existing playlist from a file.<br />
     * <br />
     * Followed by any of the following:<br />
     * - a parameter specifying the name of a playlist file<br />
     * - optionally, a parameter specifying the maximum age of the file expressed in milliseconds; the default
     * value is one day, while a value of zero means that no expiration age will be considered
     * <p/>
     * Broadcast the PLAYLIST_LOADED message to the default category.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expands a playlist.<br />
     * <br />
     * Followed by any of the following:<br />
     * - a resource ID representing an array of resource file names that will populate every built audio track<br />
     * - a resource ID representing an array of track titles that will populate every built audio track<br />
     * - a resource ID representing an array of track descriptions that will populate every built audio track<br />
     * - a resource ID representing an array of track types that will populate every built audio track<br />
     * - optionally, a parameter specifying whether the expanded playlist should be saved
     * <p/>
     * Broadcast the PLAYLIST_EXPANDED message to the default category.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves a playlist.<br />
     * <br />
     * Followed by any of the following:<br />
     * - a parameter specifying the name of a playlist file
     * <p/>
     * Broadcast the PLAYLIST_SAVED message to the default category.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancels the running action (LOAD, EXPAND, SAVE).
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Action broadcast after a playlist has been loaded.<br />
     * <br />
     * Parameters:<br />
     * - name of the file the playlist was loaded from<br />
     * - ID of the loaded playlist<br />
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Action broadcast after an attempt to load a playlist has failed.<br />
     * <br />
     * Parameters:<br />
     * - status of the playlist manager<br />
     * - name of the file the playlist should have been loaded from<br />
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action broadcast after a playlist has been expanded.<br />
     * <br />
     * Parameters:<br />
     * - ID of the expanded playlist
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action broadcast after a playlist has been saved to a file.<br />
     * <br />
     * Parameters:<br />
     * - name of the file the playlist was saved to
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Action broadcast after an operation on a playlist has failed or has been cancelled.<br />
     * <br />
     * Parameters:<br />
     * - status of the playlist manager<br />
     * - optionally, the name of the playlist file<br />
     * - optionally, the ID of the playlist
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra parameter for the {@link #ACTION_LOAD ACTION_LOAD} action; it holds the playlist file name.
     */
    private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
    /**
     * Extra parameter for the {@link #ACTION_PLAYLIST_LOADED ACTION_PLAYLIST_LOADED}, {@link
     * #ACTION_PLAYLIST_EXPANDED ACTION_PLAYLIST_EXPANDED} and {@link #ACTION_ERROR ACTION_ERROR} broadcast
     * actions; it holds the ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra parameter for the {@link #ACTION_EXPAND ACTION_EXPAND} action; it holds the resource ID that corresponds
     * to the string array that contains the file names that populate every built audio track.
     */
    private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra parameter for the {@link #ACTION_EXPAND ACTION_EXPAND} action; it holds the resource ID that corresponds
     * to the string array that contains the titles that populate every built audio track.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra parameter for the {@link #ACTION_EXPAND ACTION_EXPAND} action; it holds the resource ID that corresponds
     * to the string array that contains the descriptions that populate every built audio track.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra parameter for the {@link #ACTION_EXPAND ACTION_EXPAND} action; it holds the resource ID that corresponds
     * to the string array that contains the types that populate every built audio track.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra parameter for the {@link #ACTION_EXPAND ACTION_EXPAND} action; it holds a flag telling whether the
     * newly expanded playlist should be saved as a file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra parameter for the {@link #ACTION_ERROR ACTION_ERROR} and {@link #ACTION_PLAYLIST_NOT_LOADED
     * ACTION_PLAYLIST_NOT_LOADED} broadcast actions; it holds the name of the current status.
     */
    private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
    /**
     * Extra parameter for the {@link #ACTION_LOAD ACTION_LOAD} action; it holds a value telling what is the maximum
     * acceptable age of the cached playlist file expressed in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The loader used to load and save playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder used to generate the track list of a playlist.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * A value keeping track of the status of the current operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A value keeping track of whether the current operation has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Keeps track of the processed playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * All intents queued for this service run one at a time, in arrival order, on a single worker
     * thread; the string passed to super names that thread.
     */
    public Audio442327_PlaylistManager() {
        super("Audio442327_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any single service instance; EXPAND and SAVE read it, while
     * a successful LOAD or EXPAND replaces it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio442327_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Obtain a reference to the local broadcaster that will be used to broadcast messages within our process
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading still in progress, unless a save operation is running, and any expansion still in progress.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left running so the save can finish even as the service is
        // destroyed; in every other status both loading and saving are cancelled.
        if (status != PlaylistStatus.SAVING) {
            //Cancel a loader that is still working
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // Cancellation is only signalled through the state field; nothing here waits for
                // the loader to stop.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //Cancel a playlist builder that is still working
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            //Cancel the current playlist builder
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is intercepted here, on the main thread, before it is queued; onHandleIntent
        // handles one intent at a time, so a cancel queued behind a long LOAD or EXPAND would only
        // be seen after it finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            //Flag the process as cancelled
            cancelled = true;

            if (loader != null) {
                //Ask the loader to cancel its work
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (builder != null) {
                //Cancel the current playlist builder
                builder.cancel();
            }

            // stopSelf() without a start ID stops the service even with intents still queued, and
            // onDestroy then cancels any loader or builder still working.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //Update the playlist manager status
                setStatus(PlaylistStatus.LOADING);

                //Extract various parameters from the enclosing bundle
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Zero or a
                // negative value disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                //Prepare the object that will be holding the loaded playlist
                Playlist playlist;

                //Fail immediately if the filename is not valid
                if ((filename == null) || (("").equals(filename))) {
                    // Status is set before broadcasting because broadcastError reads the status
                    // field for EXTRA_STATUS.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    //Load the cached playlist
                    playlist = loadPlaylist(filename, maxAge);
                }

                //Validate the operation again to see if it has been cancelled in the meanwhile
                if (cancelled || (loader != null) && loader.isCancelled() || (builder != null) && builder.isCancelled()) {
                    // Checked after loadPlaylist returns because the load runs synchronously and a
                    // cancel can arrive mid-way; a cancelled load is reported as an error even if
                    // a playlist came back, and currentPlaylist is not replaced.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    //A good playlist has been loaded: publish its ID and then notify the event to any interested
                    //listener, placing the name of the file that contains the loaded playlist
                    if (playlist != null) {
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist() already sees the loaded playlist. Status is
                        // FRESH here, as set by loadPlaylist.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Save the newly loaded playlist in our statically scoped variable for easy retrieval
                        currentPlaylist = playlist;

                        //Put the filename and the playlist ID into the locally broadcast message
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        //Broadcast the result to any interested receiver
                        broadcaster.sendBroadcast(resultIntent);
                    }
                }
                else {
                    // Status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader reported a failure without throwing. Receivers
                    // use EXTRA_STATUS to tell these apart.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());

                    //Put the filename into the resulting broadcast message
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    //Broadcast the result to any interested receiver
                    broadcaster.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                //Update the playlist manager status
                setStatus(PlaylistStatus.EXPANDING);

                //Extract various parameters from the enclosing bundle
                Playlist playlist = currentPlaylist;

                //Fail immediately if there is no playlist to expand
                if (playlist == null) {
                    // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                    // there is no filename or playlist ID to report here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra yields 0. All four IDs must name string array resources, because
                // getStringArray throws Resources.NotFoundException for an ID that does not exist.
                int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires the flag and a non-empty filename. A null filename passes this
                // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean save = (!("").equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //Prepare the object that will hold the playlist
                Playlist expandedPlaylist;

                // A cancel received before expansion started skips the build entirely and leaves
                // currentPlaylist unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if ((playlist != null) && (resources != null)) {
                        //Instantiate a builder object that will be used to generate the tracks of the playlist
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (builder != null) {
                            //Load all of the text values that will be used to populate the track details
                            String[] filesArray = resources.getStringArray(files);
                            String[] titlesArray = resources.getStringArray(titles);
                            String[] descriptionsArray = resources.getStringArray(descriptions);
                            String[] tracktypesArray = resources.getStringArray(tracktypes);
                            //Carry over the settings of the original playlist
                            builder.resolver = playlist.resolver;
                            // The expander is created from the playlist's ID and name only, so the
                            // resolver, base URLs and cache path have to be copied from the source
                            // playlist.
                            builder.baseUrls = playlist.baseUrls;
                            builder.cachePath = playlist.cachePath;
                            builder.baseUrl = playlist.baseUrl;

                            //Create the tracks and build the expanded playlist
                            expandedPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray, tracktypesArray).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }

                //Validate the operation again to see if the builder has been cancelled in the meanwhile
                if ((builder != null) && builder.isCancelled()) {
                    // A builder cancelled during build takes precedence over any result it
                    // produced; expandedPlaylist is discarded and currentPlaylist is kept.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, playlist.id);
                }
                else if (expandedPlaylist != null) {
                    // AudioService is notified with the original playlist object, while
                    // currentPlaylist and the broadcast carry the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    //Notify the audio service about the expansion of the original playlist
                    AudioService.onPlaylistExpanded(playlist);

                    //Publish the newly expanded playlist ID to the interested listeners
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Save the newly expanded playlist in our statically scoped variable for easy retrieval
                        currentPlaylist = expandedPlaylist;

                        //Put the playlist ID into the broadcast response
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        //Broadcast the result to any interested receiver
                        broadcaster.sendBroadcast(resultIntent);
                    }

                    //Save the playlist again if so indicated
                    if (save) {
                        // This runs after PLAYLIST_EXPANDED has been broadcast; savePlaylist moves
                        // the status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                //Update the playlist manager status
                setStatus(PlaylistStatus.SAVING);

                //Extract various parameters from the enclosing bundle
                Playlist playlist = currentPlaylist;
                // A null currentPlaylist or a null or empty filename ends with an ERROR_SAVING
                // broadcast.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancellation or failure and is within
     * maxAge. Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves LOADING when the
     * loader fails without throwing. The loader is kept in a field so onDestroy and CANCEL can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        //Prepare the loading object
        loader = new Playlist.PlaylistLoader();

        //Prepare a handle to the eventual playlist
        Playlist playlist = null;

        //Attempt to obtain a valid playlist
        if (loader != null) {
            //Record the current date
            long currentTimeMillis = System.currentTimeMillis();

            try {
                //Load the playlist file; an IOException aborts the loading
                loader.load(this, filename);

                //Go on only if the loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured against the time taken before loading started. Example:
                    // timestamp 1,000 and now 86,401,001 give age 86,400,001, just over the
                    // one-day default, so STALE. A negative age, meaning a timestamp in the
                    // future, is also treated as stale.
                    long age = currentTimeMillis - loader.timestamp;

                    //Check if the playlist has gone stale
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        //The cached playlist is too old: let the receivers decide what to do
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        //Build the playlist object
                        playlist = loader.getPlaylist(this);
                        // FRESH is set before AudioService is notified and before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
     * early; an IOException falls through to the same error broadcast. Replacing the loader field
     * lets onDestroy see the saving loader, and the SAVING status keeps it from being cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!("").equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            //Prepare the loading object; no new data is loaded, but a loader is still needed
            //to perform the save operation
            loader = new Playlist.PlaylistLoader(playlist);

            //Ensure we have a non-null loader object
            if (loader == null) {
                return;
            }

            try {
                //Create a new cached playlist file from the current playlist
                loader.save(this, filename);
                // SAVED is set before the broadcast so receivers reading getStatus see the final
                // state.
                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                //Put the filename into the broadcast response
                resultIntent.putExtra(EXTRA_FILENAME, filename);

                //Broadcast the result to any interested receiver
                broadcaster.sendBroadcast(resultIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field, which broadcastError reads in this instance, and shared preferences,
     * which the static getStatus reads from any context. commit() writes synchronously, so the
     * stored status is current before the next step runs.
     */
    private void setStatus(PlaylistStatus value) {
        //Remember the new status value
        status = value;

        //Let's use the SharedPreferences mechanism to set and recall this piece of data
        SharedPreferences preferences = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442327.PlaylistManager", MODE_PRIVATE);

        //Exit if we didn't get any preference
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();

        //Exit if we didn't get any editor
        if (editor == null) return;

        //Save the status within the service's shared preferences
        editor.putString("STATUS", value.name());

        //Save to disk immediately
        editor.commit();
    }

    /**
     * Returns UNKNOWN until a status has been stored. The value persists across process restarts,
     * so it is the last status written, not proof that the service is running. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        //Let's use the SharedPreferences mechanism to set and recall this piece of data
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442327.PlaylistManager", MODE_PRIVATE);

        //Read the status only if it has been stored
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            //Retrieve the status string from the preferences and reconstruct a PlaylistStatus object
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 disables the staleness check, so a cached playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //Zero disables the maximum age check of the cached playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status field, so callers must call setStatus before this. The filename and ID
     * extras are omitted when null.
     */
    private void broadcastError(String filename, String playlist) {
        //Prepare a broadcast message to notify the receiver about a failed operation as soon as possible
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }

        //Broadcast the result to any interested receiver
        broadcaster.sendBroadcast(resultIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
