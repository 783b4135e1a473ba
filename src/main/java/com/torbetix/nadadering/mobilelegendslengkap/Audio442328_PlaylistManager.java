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
 * Load, expand and save run one at a time on the IntentService worker thread. ACTION_CANCEL is
 * also seen in onStartCommand on the main thread, so it can reach a task that is already running.
 * Status is kept in shared preferences so the static getters can read it without this instance.
 */
public class Audio442328_PlaylistManager extends IntentService {
	// Actions.
	private final static String ACTION_PREFIX =
		"com.torbetix.nadadering.mobilelegendslengkap.Audio442328.PlaylistManager.";
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts.
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Extras.
	public final static String EXTRA_PREFIX =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Expiry.
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	// The app's playlist.
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager = null;
	
	// Loader and expander.
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructor.
	 */
	public Audio442328_PlaylistManager() {
		super("Audio442328_PlaylistManager");
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio442328_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Makes the current playlist available.
	 * 
	 * @return The current playlist, which could be null.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio442328_PlaylistManager.currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While saving, playlistLoader is the file writer, so it is not marked cancelled and the write
	 * can finish. A queued or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Make sure the loader and expander stop.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander!= null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel is handled here, before the intent is queued, so it takes effect during a
			// running load or expansion. onHandleIntent then ignores the queued cancel intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even when other intents are
				// still queued.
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
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename reports ERROR_LOADING without trying to read
				// anything.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Have we been cancelled?
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// Checked before the result, so a load cancelled after reading reports
					// CANCELLED_LOADING and does not replace the current playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename);
				}
				else if (playlist != null) {
					// Success: broadcast the playlist.
					if (playlist != null) {
						broadcastPlaylist(filename, playlist,
							BROADCAST_PLAYLIST_LOADED);
					}
				}
				else {
					// EXTRA_STATUS gives the reason set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING when the loader reported failure without an
					// exception.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the current playlist. If there is none, ERROR_EXPANDING is
				// broadcast without a playlist id.
				Playlist expandedPlaylist = Audio442328_PlaylistManager.currentPlaylist;
				if (expandedPlaylist != null) {
					String expandedPlaylistId = expandedPlaylist.id;
					// All four ids are needed. The default 0 makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					else if (expandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Create an expander for the current playlist.
							playlistExpander =
								new Playlist.PlaylistExpander(
									expandedPlaylist.id,
									expandedPlaylist.name);
							if (playlistExpander != null) {
								// Get track data from the resource string arrays.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Expand it.
								playlistExpander.creator =
									expandedPlaylist.creator;
								playlistExpander.info =
									expandedPlaylist.info;
								playlistExpander.annotation =
									expandedPlaylist.annotation;
								playlistExpander.image =
									expandedPlaylist.image;
								playlist = playlistExpander.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Have we been cancelled?
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (playlist != null) {
						// Broadcast the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (playlist != null) {
							// This also makes the expanded playlist the current one, which a later
							// ACTION_SAVE writes.
							broadcastPlaylist(
									null,
									playlist, BROADCAST_PLAYLIST_EXPANDED);
						}
						// If we were asked to, write the expanded playlist
						// to file and broadcast what happened.
						if (saveAfterExpanding) {
							// Status moves on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist is current; a null playlist gives ERROR_SAVING.
				savePlaylist(Audio442328_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here.
			}
		}
	}
	
	/**
	 * Loads a playlist file.
	 * 
	 * @param filename The file to load.
	 * @param maxAgeMilliSecs The maximum age of the file, zero or less for no limit.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null when the file is missing, unreadable, stale, cancelled or failed; the
		// status set here tells which.
		Playlist playlist = null;
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Get the timestamp in milliseconds.
				long timer = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If we got the playlist, is it fresh enough?
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					// For example, a timestamp one hour old gives an age of 3,600,000 ms, well
					// within the 86,400,000 ms default. A timestamp in the future gives a negative
					// age, which counts as stale unless the limit is zero or less.
					long age = timer - playlistLoader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// File is there and still fresh.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// File is not fresh.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			// No playlist file.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			// Error while reading the file.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistLoader so the SAVING check in onDestroy and ACTION_CANCEL apply to
			// the writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioe) {
				// Fall through to broadcasting an error.
				ioe.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename);
	}
	
	/**
	 * Updates the status.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the broadcasts. commit() writes synchronously, so getStatus elsewhere
		// sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442328.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			// Editor modifies the shared preferences.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Retrieves the current status value.
	 *
	 * @return The last set status, if never set, this is PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442328.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns an intent to load a file.
	 * 
	 * @param context The context.
	 * @param filename The filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Audio442328_PlaylistManager.ACTION_LOAD, null,
			context, Audio442328_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		// Using zero for the MAX_AGE_MILLISECS is a special value which means the file
		// never goes stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Broadcasts that a playlist is ready for use.
	 * 
	 * @param filename The filename, or null to leave it out.
	 * @param playlist The playlist.
	 * @param broadcastAction The broadcast message.
	 */
	private void broadcastPlaylist(
			String filename, Playlist playlist, String broadcastAction) {
		Intent intent = new Intent();
		intent.setAction(broadcastAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Put it in the app's current playlist.
		Audio442328_PlaylistManager.currentPlaylist = playlist;
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// playlist must not be null. Only its id is sent, and receivers fetch the playlist itself
		// through getCurrentPlaylist.
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS carries the reason; the filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
