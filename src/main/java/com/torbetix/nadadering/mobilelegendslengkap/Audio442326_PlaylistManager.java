/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file through a PlaylistLoader, checks its age
 * against a maximum and stores the result as a static current playlist. EXPAND adds tracks from
 * four string-array resources to that current playlist and can then save it, while SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, which the static getStatus helpers read. CANCEL is acted on in onStartCommand
 * on the main thread, flagging the running loader or expander while an earlier intent is still
 * being handled.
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

public class Audio442326_PlaylistManager extends IntentService {
	// actions supported by this service
	private static final String ACTIONBASE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.";
	public static final String ACTION_LOAD = ACTIONBASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONBASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTIONBASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTIONBASE + "action.CANCEL";

	// extras supported by this service
	private static final String EXTRABASE = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRABASE + "FILENAME";
	private static final String EXTRA_STATUS = EXTRABASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRABASE + "PLAYLIST_ID";
	/**
	 * Read as a long by onHandleIntent: zero or less accepts a file of any age, and when the extra
	 * is absent the limit is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRABASE
			+ "MAX_AGE_MILLISECS";
	/**
	 * Ids of string arrays read with Resources.getStringArray during EXPAND; an absent extra reads
	 * as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRABASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRABASE
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRABASE
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRABASE
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is "", but a null filename still counts, and savePlaylist
	 * then ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRABASE
			+ "SAVE_AFTER_EXPANDING";

	// broadcasts issued by this service
	private static final String BROADCASTBASE = ACTIONBASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTBASE
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTBASE
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTBASE
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTBASE
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCASTBASE + "ERROR";

	/**
	 * ACTIONBASE also begins every broadcast name, since BROADCASTBASE is built from it, so this
	 * prefix covers actions and broadcasts alike.
	 */
	public static String getActionPrefix() {
		return ACTIONBASE;
	}

	// use this currentPlaylist as the reference for expanding and saving
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	/**
	 * setStatus also mirrors this into SharedPreferences, so other components can see it without a
	 * reference to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// for issuing broadcasts
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance and carries a LOAD result over to
	 * later EXPAND and SAVE intents.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio442326_PlaylistManager() {
		super("Audio442326_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast from this service goes through it
		// and stays within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled;
		// the expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a CANCEL reaches a loader or expander that an
		// earlier intent is still running. The CANCEL intent is still passed on and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf() with no id stops the service, so onDestroy then checks the loader and
			// expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current status name is always attached; filename and playlist id only when they are
	 * non-null.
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

		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// commit() writes synchronously, so the stored status can be read by getStatus as soon as
		// this returns.
		SharedPreferences prefs = getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expansion can end with a
	 * save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio442326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so a null or "" filename moves straight from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// With the one-day default, a file stamped 25 hours ago gives an age of 90,000,000
				// ms, which exceeds 86,400,000, so the result is STALE.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 1 day

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else if (playlist == null) {
						// PlaylistStatus.STALE/NOT_FOUND/
						// ERROR_LOADING already set

						Intent newIntent = new Intent();
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS,
								status.name());
						newIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(newIntent);
					} else { // playlist != null
						// PlaylistStatus.FRESH already set

						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);
							newIntent.putExtra(EXTRA_FILENAME,
									filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String playlistName = playlist.id;
					Playlist expandedPlaylist = null;

					// The arrays are read without a fallback, so callers must supply all four
					// resource ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// Example: a null filename gives !"".equals(null) == true, so with the extra
					// set to true the save is attempted and fails in savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// expand the current playlist from the resource arrays
					if (cancelled) {
						// Returns early without building an expander; the broadcast carries the id
						// of the unexpanded playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							// Assigned to the field before addTracks runs, so a CANCEL arriving
							// meanwhile can call cancel() on it.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);

							if (playlistExpander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res
										.getStringArray(descriptionsResId);
								trackTypes = res
										.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's fields and
								// tracks, then addTracks() adds the entries from the four resource
								// arrays.
								playlistExpander.folder = playlist.folder;
								playlistExpander.coverUrl = playlist.coverUrl;
								playlistExpander.filePath = playlist.filePath;
								playlistExpander.tracks = playlist.tracks;

								expandedPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, because a cancel during addTracks() can still leave
					// a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers and a later SAVE use the
							// expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}

						// Runs after the EXPANDED broadcast; savePlaylist moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding && expandedPlaylist != null) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				} else {
					// Reached when no LOAD or setCurrentPlaylist has stored a playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports a null current playlist or a null or "" filename as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, just need to exit the IntentService
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load replaces the previous loader reference, so CANCEL and onDestroy act on the
		// latest one.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// now was taken before load(), so time spent loading does not add to the age; the
				// age is used only on success.
				long age = now - playlistLoader.timestamp;

				// A cancelled or failed load returns null; a cancelled one leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Zero or less disables the age check, as createLoadIntent uses.
					if (maxAgeMillis <= 0) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else { // maxAgeMillis > 0
						// now (the system clock) may have rolled back to a time
						// before timestamp was recorded
						//
						// reject any negative age as too stale

						if (age >= 0 && age <= maxAgeMillis) {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// Example: after a clock rollback, a timestamp 5,000 ms ahead of now
							// gives age -5,000, which is rejected here as stale.
							setStatus(PlaylistStatus.STALE);
						}
					}
				} else if (playlistLoader.hasFailed()) {
					// A cancelled load matches neither branch and leaves the status at LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// note: do not broadcast any error

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Other I/O errors end as ERROR_LOADING; onHandleIntent then sends
				// PLAYLIST_NOT_LOADED with that status.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in playlistLoader, so onDestroy can see it, but while status is SAVING it
			// does not mark it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				// Reached only when save() returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(newIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// fall through to here if playlist is null, or filename is null or "",
		// or save fails
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error carries the filename, if any, and never a playlist id.
		broadcastError(filename, null);
	}
}
