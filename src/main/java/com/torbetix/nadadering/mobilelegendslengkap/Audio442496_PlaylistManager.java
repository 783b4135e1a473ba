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
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It writes each status change to shared preferences so the static status checks can read
 * it from other components.
 */
public class Audio442496_PlaylistManager extends IntentService {

	// Prefix that will be used to make sure our actions and broadcast actions are unique
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442496.PlaylistManager.";
	
	// Name of the shared preferences file that holds the status of the service
	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442496.PlaylistManager";
	
	// Actions that can be sent to our service via an Intent
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Keys that can be used in an Intent
	private static final String EXTRA_FILENAME              = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID          = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID           = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	
	// Actions that are used in a broadcast Intent
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	
	// Handle to the LocalBroadcastManager (a singleton instance) for sending broadcasts.
	private LocalBroadcastManager localBroadcastManager;
	
	// Class that handles loading and saving playlist data
	private volatile Playlist.PlaylistLoader playlistFile;
	
	// Class that handles expanding a playlist
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Status of the service doing playlist related operations
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	// Whether one of the operations in this service has been cancelled
	private volatile boolean cancelled;
	
	// Handle to the currently playing (or last loaded) playlist 
	private static Playlist currentPlaylist;

	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio442496_PlaylistManager() {
		super("Audio442496_PlaylistManager");
	}
	
	
	/**
	 * Static, so the playlist outlives any one service instance. Successful loads and expansions
	 * set it, and ACTION_SAVE reads it.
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
		// Get a handle to the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {  
		// Cancel loading (unless saving) and expanding if they are still in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}	
		super.onDestroy();
	}

	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expand already running in onHandleIntent. The shared fields are volatile for that reason.
	 */
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		// If this intent is to cancel the service, remember that and cancel the loading and expanding tasks.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing here resets this flag, so any later LOAD or EXPAND handled by this instance
			// reports cancellation.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();	
			}
			stopSelf();			
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;

				// broadcastError leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast that a fresh playlist has been found.
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// Broadcast that loading of a playlist failed. The broadcast contains the status 
						// from the attempt to load the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadPlaylist set this status: STALE, NOT_FOUND or ERROR_LOADING. It
						// stays LOADING when the loader was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);	
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null; 
				String playlistId = null;
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					// A missing resource id extra gives 0, and Resources.getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistId   = playlist.id;
					String filename    = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before expansion. The expanded one
						// becomes the current playlist in broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist, filename, saveAfterExpanding);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);										
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever load or expand last set as current, which may be null. In that
				// case it reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here as this action is already handled in onStartCommand()
			}
		}
	}
		

	/**
	 * Loads a playlist from a file using the loader class.
	 * @param filename Name of the file to load.
	 * @param maxAgeMillis Maximum age of the file in milli-seconds, or 0 or less for no limit.
	 * @return the loaded Playlist, or null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it. Each call replaces
		// the previous loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before opening, so the file's age is measured from the start
				// of the request.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (! playlistFile.isCancelled() && ! playlistFile.hasFailed() ) {
					long fileAgeMillis = currentTimeMillis - playlistFile.timestamp;
					// A negative age (modified after now) counts as stale unless there is no
					// limit. Example: limit 86400000, file modified 90000000 ms ago gives STALE.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						// Found a recently modified file. So load it and signal that a 
						// playlist has been found.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
					}		
					else {
						// File hasn't been modified recently enough.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Eat the exception and let the code that follows signal that the playlist was not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Eat the exception and let the code that follows signal that loading failed.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Builds an expanded playlist from four string-array resources, copying author, version,
	 * category and language from the source. Returns null when the playlist or resources are null.
	 * The expander is kept in a field so it can be cancelled.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);				
				if (playlistExpander != null) {
					String[] files = res.getStringArray(filesResId);	
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// Copy all relevant Playlist settings to the expander
					playlistExpander.author   = playlist.author;  
					playlistExpander.version    = playlist.version;		
					playlistExpander.category         = playlist.category;		
					playlistExpander.language    = playlist.language;			
					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist The playlist to be saved.
	 * @param filename Name of the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy sees status SAVING and leaves this save
			// alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that a playlist has been saved.
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Broadcast that a playlist was not saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets the status of a playlist operation.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting because broadcastError reads status right after this
		// call. commit writes synchronously, so getStatus in another component sees the new value
		// once this returns.
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Gets the status of a playlist operation.
	 * @return The status of the operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * Checks if the service is in a state where it is expanding a playlist.
	 * static so it can be accessed by classes that don't extend IntentService.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks if the service is in a state where it is loading or expanding a playlist. 
	 * static so it can be accessed by classes that don't extend IntentService.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 		
	}
	
	
	/**
	 * Checks if the service is in a state where it is saving or expanding a playlist. 
	 * static so it can be accessed by classes that don't extend IntentService.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 		
	}
	
	
	/**
	 * Creates an Intent to load a playlist. 
	 * static so it can be accessed by classes that don't extend IntentService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442496_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age limit, so any existing file is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			// Broadcast that playlist has been found.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a non-null playlist ever becomes the current playlist.
			Audio442496_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);	
		}
		
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist, String filename, boolean saveAfterExpanding) {
		if (playlist!= null) {
			// Broadcast that playlist has been expanded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the original as current, so a later ACTION_SAVE
			// stores the expanded one.
			Audio442496_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			// The save runs after the expanded broadcast and on this thread. It moves status to
			// SAVING, then to SAVED or ERROR_SAVING, with its own saved or error broadcast.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}	
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that a playlist has been saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status set just before the call. Filename and playlist id are added
		// only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);			
	}
	

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
}
