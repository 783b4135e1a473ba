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
 * Handles LOAD, EXPAND and SAVE intents one at a time, in arrival order, on the single
 * IntentService worker thread. Each step's status is written to SharedPreferences so other
 * components can read it through getStatus().
 */
public class Audio442494_PlaylistManager extends IntentService {
	/* Constants for use with Intents which are sent to PlaylistManager. */
	private final static String ACTION_PREFIX =
			"com.torbetix.nadadering.mobilelegendslengkap.Audio442494.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String EXTRA_FILENAME =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_PLAYLIST_ID =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS =
			"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

	/* The PlaylistManager broadcasts the following actions to report its
	   status back to the Activity or Service which invoked it. */
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	final static String SHARED_PREFS_NAME =
			"com.torbetix.nadadering.mobilelegendslengkap.Audio442494.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";

	/* This LocalBroadcastManager is used to broadcast error reports,
	   and pass the loaded or expanded Playlist to the caller. */
	private LocalBroadcastManager broadcastManager;

	/* Each time a Playlist is loaded or expanded successfully, a reference
	   to it is stored in the following static variable, so that it can be
	   accessed outside of the Audio442494_PlaylistManager class instead of
	   being passed in an Intent. */
	private static Playlist loadedPlaylist;

	/**
	 * The fields below are volatile because onStartCommand() and onDestroy() run on the main
	 * thread while onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* If we have to call Audio442494_PlaylistManager's onStartCommand() method multiple
	   times to store intents in a queue, we will need to keep track of whether
	   the user wishes to cancel PlaylistLoader and PlaylistExpander or not. */
	private volatile boolean cancelled;
	/* While a Playlist is being loaded or expanded, we store a reference
	   to the loader/expander, so it can be cancelled if needed. */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The static playlist outlives each service instance, so an EXPAND or SAVE intent works on
	 * whatever the last successful LOAD or EXPAND stored.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }

	public Audio442494_PlaylistManager() {
		super("Audio442494_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* A loader which is saving the Playlist is left to finish. */
		if( (status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning()) ){
			/* Ask the running PlaylistLoader to stop. */
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( (expander != null) &&
				(expander.isPending() || expander.isRunning()) ){
			/* Ask the running PlaylistExpander to stop. */
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A CANCEL intent must act here: if it only reached onHandleIntent(), it would wait behind the
	 * load or expansion it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Cancellation requests are handled here, before the intent is queued. */
		if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ){
			// Nothing in this class resets the flag, so every later LOAD or EXPAND handled by this
			// instance reports cancellation.
			cancelled = true;

			if(loader != null){
				/* Ask the running PlaylistLoader to stop. */
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(expander != null){
				/* Ask the running PlaylistExpander to stop. */
				expander.cancel();
			}

			// stopSelf() asks the service to stop, which runs onDestroy() on the active loader and
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default of 86,400,000 ms is 24 h. A file saved 25 h ago (90,000,000 ms) is
				// reported as STALE.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				if( (filename != null) && !"".equals(filename) ){
					playlist = loadPlaylist(filename, maxAge);
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after loading, so a playlist that was read successfully
				// is still dropped if a cancel arrived meanwhile. A cancelled expander from an
				// earlier EXPAND also counts.
				if( cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null){
					Intent broadcastIntent;
					if(playlist != null){
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// Receivers get the playlist through getLoadedPlaylist() using the id in
						// the broadcast, so it has to be stored before broadcasting.
						setLoadedPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else{
					/* If the Playlist could not be loaded, broadcast a
					   report and pass the filename of the Playlist which could not
					   be loaded to the receiver(s) of the event. */
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

					// The status name (STALE, NOT_FOUND, ERROR_LOADING, ...) tells receivers why
					// nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}
			}else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist tmpExpanderPlaylist = getLoadedPlaylist();
				if(tmpExpanderPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken before expansion so cancellation and error broadcasts can still
				// name the source playlist.
				final String tmpPlaylistId = tmpExpanderPlaylist.id;

				// All four array ids are required. A missing extra defaults to 0, which is passed
				// as is to getStringArray().
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename gets through here, and
				// savePlaylist() then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpExpanderPlaylist.id);
					return;
				}else if(tmpExpanderPlaylist != null){
					Resources resources = getResources();
					if(resources != null){
						expander = new Playlist.PlaylistExpander(
								tmpExpanderPlaylist.id, tmpExpanderPlaylist.name);
						if(expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);

							expander.author = tmpExpanderPlaylist.author;
							expander.version = tmpExpanderPlaylist.version;
							expander.description = tmpExpanderPlaylist.description;
							expander.category = tmpExpanderPlaylist.category;

							expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if( (expander != null) && expander.isCancelled() ){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylistId);
					return;
				}

				if(expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(tmpExpanderPlaylist);

					Intent broadcastIntent = null;
					if(expandedPlaylist != null){
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one before the broadcast, so
						// receivers read the expanded version.
						setLoadedPlaylist(expandedPlaylist);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving happens after the EXPANDED broadcast and sends its own SAVED or ERROR
					// broadcast.
					if(saveAfterExpanding){
						savePlaylist(expandedPlaylist, filename);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, tmpPlaylistId);
					return;
				}
				return;
			}else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist was last loaded or expanded. If there is none,
				// ERROR_SAVING is reported.
				final Playlist tmpSavePlaylist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(tmpSavePlaylist, filename);
				return;
			}else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand(). */
				return;
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

		/* Get a reference to a SharedPreferences object in the file
		   referred to by SHARED_PREFS_NAME in Preference storage so
		   the file can be accessed with private read and write access
		   according to Preference storage flags for Android. */
		SharedPreferences settings =
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
		// valueOf() only accepts enum names. setStatus() always stores newStatus.name(), which
		// keeps this round trip valid.
		if( (settings != null) && settings.contains(STATUS_KEY) ){
			returnedStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return returnedStatus;
	}

	/**
	 * These helpers read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return ((storedStatus == PlaylistStatus.EXPANDING) ? true : false);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return ( ((storedStatus == PlaylistStatus.LOADING) ||
				(storedStatus == PlaylistStatus.EXPANDING)) ? true : false);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return ( ((storedStatus == PlaylistStatus.SAVING) ||
				(storedStatus == PlaylistStatus.EXPANDING)) ? true : false);
	}

	static Intent createLoadIntent(Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio442494_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so loads started this way accept a saved
		// file of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAge){
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				// The time is taken before loading and then compared with the file's saved
				// timestamp.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				// A failed load sets ERROR_LOADING here; a cancelled one is reported by the caller.
				if( loader.isCancelled() || loader.hasFailed() ){
					/* Loading was stopped, so there is no Playlist to return. */
					if(loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}else if((maxAge > 0) && ( ((currentTime - loader.timestamp) < 0) ||
						((currentTime - loader.timestamp) > maxAge) )){
					/* The saved Playlist is older than maxAge, or its timestamp
					   lies in the future. A maxAge of 0 disables this check. */
					setStatus(PlaylistStatus.STALE);
				}else{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(
			final Playlist savePlaylist, final String filename){
		Intent broadcastIntent;
		if( (savePlaylist == null) || (filename == null) || "".equals(filename) ){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy() leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		// This save loader replaces any loader from an earlier load, and onDestroy() and
		// onStartCommand() then act on it.
		loader = new Playlist.PlaylistLoader(savePlaylist);

		if(loader == null){
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			/* Broadcast PLAYLIST_SAVED with the filename of the saved file
			   to the receiver(s) of the event. */
			broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus){
		// The in-memory field is set first because broadcastError() reads it right after callers
		// change the status.
		status = newStatus;

		/* Get a reference to a SharedPreferences object in the file
		   referred to by SHARED_PREFS_NAME in Preference storage so
		   the file can be accessed with private read and write access
		   according to Preference storage flags for Android. */
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if(settings != null){
			SharedPreferences.Editor settingsEditor = settings.edit();
			if(settingsEditor != null){
				settingsEditor.putString(STATUS_KEY, newStatus.name());
				/* commit() writes the change to disk synchronously. */
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Callers set the status before calling this method, since the broadcast carries the current
	 * status name.
	 */
	private void broadcastError(String filename, String playlistId){
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			if(filename != null){
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if(playlistId != null){
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}

			broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
}
