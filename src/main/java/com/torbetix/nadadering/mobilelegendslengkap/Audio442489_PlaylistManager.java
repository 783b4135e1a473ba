/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus in a field and also written to shared
 * preferences. onHandleIntent picks the work by action: load reads a file through a PlaylistLoader
 * and checks its age; expand builds a larger playlist from string-array resources with a
 * PlaylistExpander, starting from the static current playlist; save writes the current playlist.
 * Cancel intents are caught in onStartCommand on the main thread, so the cancelled flag and the
 * volatile loader and expander fields are how the two threads share state.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442489_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, set its state to
	 * CANCELLED while the worker thread may be running it.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander		expander;

	/**
	 * Holds the last value passed to setStatus; broadcastError and notifyPlaylistNotLoaded copy
	 * its name into their broadcasts.
	 */
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; nothing in this class resets it, so within this instance any later
	 * load or expand is reported as cancelled.
	 */
	private volatile boolean		cancelled				= false;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so it is shared across service instances and read by other classes through the
	 * accessors below; a successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist			currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio442489_PlaylistManager() {
		super("Audio442489_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every notify and error path sends through this manager, so it is created before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop/interrupt any current background file loading activity.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// The SAVING test in the condition above skips the loader that savePlaylist installed,
			// so a write in progress is not flagged as cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before super queues the intent, so a cancel takes
		// effect at once instead of waiting behind queued work; the queued cancel intent later
		// reaches onHandleIntent and does nothing there.
		if (intent != null) {
			if ((ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is DEFAULT_MAX_AGE; createLoadIntent passes 0,
				// which turns the age check in loadPlaylist off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMs);
					// Cancellation is checked after loading returns, so a cancelled request is
					// reported as CANCELLED_LOADING even if a playlist came back; an expander left
					// cancelled by an earlier request also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						notifyPlaylistLoaded(fileName, playlist);
					} else {
						// No playlist and no cancellation means the status is STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING if the loader failed
						// without throwing.
						notifyPlaylistNotLoaded(fileName);
					}
				}
			} else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist set by an earlier load or expansion; without
				// one an error is sent with neither file name nor id.
				Playlist base = currentPlaylist;
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
				} else {
					String baseId = base.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name forces saving off; a null one does not, and savePlaylist
					// then refuses it and reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(fileName) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist expanded = null;
					// A pending cancel is seen before any resource is read, so nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building so that a cancel arriving on the
							// main thread can reach it.
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander is built with only the id and name, so the other
								// metadata is copied from the base here.
								expander.description = base.description;
								expander.version = base.version;
								expander.imageUrl = base.imageUrl;
								expander.modifiedMillis = base.modifiedMillis;

								expanded = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancelled expansion is reported instead of any result
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						notifyPlaylistExpanded(base, expanded, fileName,
								saveAfterExpanding);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
			} else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the loader finished without cancelling or failing and the
	 * file is new enough; every other path leaves a status and returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// began.
				long currentTimeMs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return
				} else {
					long fileAgeMs = currentTimeMs - loader.timestamp;
					// With maxAgeMs 86,400,000 (one day), a file stamped 25 hours earlier has
					// fileAgeMs 90,000,000 and is STALE; a timestamp later than now gives a
					// negative age and is also STALE; maxAgeMs 0 accepts any age.
					if (maxAgeMs > 0 && (fileAgeMs < 0 || fileAgeMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the fresh playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, skips the write and falls through to
		// ERROR_SAVING below.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader so that onDestroy sees this loader together with the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction((ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error broadcast; only the guard above or an IOException
				// reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void notifyPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction((ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast is sent, so receivers that call getCurrentPlaylist get
			// the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction((ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist oldPlaylist, Playlist playlist,
			String fileName, boolean savePlaylist) {
		// AudioService receives the old playlist, before the current playlist is replaced below.
		AudioService.onPlaylistExpanded(oldPlaylist);

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction((ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
		// Saves the expanded playlist after the broadcast, on the same worker thread, moving
		// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		if (savePlaylist) {
			savePlaylist(playlist, fileName);
		}
	}

	/**
	 * commit writes synchronously, so the static helpers below read the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets callers without a service reference read the persisted status; UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			String statusName = sharedPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True only during these two phases; a finished save or expansion reads as SAVED or EXPANDED
	 * and returns false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The age limit is set to 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null, context,
				Audio442489_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends the current status name; file name and playlist id are added only when non-null, so
	 * receivers must handle either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction((ACTION_PREFIX + BROADCAST_ERROR));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each action and broadcast name is this prefix plus a suffix, such as the prefix followed by
	 * "action.LOAD"; receivers build matching filters through getActionPrefix.
	 */
	private static final String	ACTION_PREFIX	= "com.torbetix.nadadering.mobilelegendslengkap.Audio442489.PlaylistManager.";

	// Extras use a prefix without the Audio442489 part
	private static final String	EXTRA_PREFIX	= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.";

	private static final String	PREFS_NAME		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442489.PlaylistManager";

	private static final String		ACTION_LOAD							= "action.LOAD";
	private static final String		ACTION_SAVE							= "action.SAVE";
	private static final String		ACTION_EXPAND						= "action.EXPAND";
	private static final String		ACTION_CANCEL						= "action.CANCEL";

	private static final String		EXTRA_FILENAME						= EXTRA_PREFIX
																				+ "extra.FILENAME";
	private static final String		EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX
																				+ "extra.MAX_AGE_MILLISECS";

	private static final String		EXTRA_FILES_RES_ID					= EXTRA_PREFIX
																				+ "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID					= EXTRA_PREFIX
																				+ "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX
																				+ "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX
																				+ "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_PLAYLIST_ID					= EXTRA_PREFIX
																				+ "extra.PLAYLIST_ID";

	private static final String		EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX
																				+ "extra.SAVE_AFTER_EXPANDING";
	private static final String		EXTRA_STATUS						= EXTRA_PREFIX
																				+ "extra.STATUS";
	public static final String		BROADCAST_PLAYLIST_LOADED			= "broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED		= "broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED			= "broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED			= "broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR						= "broadcast.ERROR";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; computed as an int and widened, which fits.
	 */
	private static final long		DEFAULT_MAX_AGE						= (1000 * 60 * 60 * 24);

	private static final String		KEY_STATUS							= "STATUS";

	/**
	 * Gets the common prefix for actions or broadcasts for this service.
	 * 
	 * @return The common prefix for actions or broadcasts for this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
