/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * keeps the resulting Playlist in a static field that other code reads and replaces through
 * getPlaylist and setPlaylist. Each job records its progress with setStatus, which writes the
 * PlaylistStatus both to a field and to shared preferences, so the static status queries can
 * answer from any context. Outcomes go out as local broadcasts carrying the filename, playlist id
 * or status name. A cancel intent is acted on in onStartCommand, and the worker checks the cancel
 * flags after a job returns.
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

public class Audio442495_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes, while extras use
	 * the shorter EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap" + ".Audio442495.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap" + ".PlaylistManager.";
	private static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String INTENT_EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager";
	private static final String PLAYLIST_PREFS_KEY_STATUS = "STATUS";
	private volatile PlaylistStatus status; // NOTE: This var must be kept in sync with shared prefs!
	/**
	 * Holds the loader for both loading and saving; it is volatile because onStartCommand and
	 * onDestroy reach it from the main thread while the worker assigns it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives every later load or
	 * expand handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getPlaylist.
	 */
	private static Playlist playlist;



	public Audio442495_PlaylistManager() {
		super("Audio442495_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; shared preferences keep whatever was stored
		// last until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}



	static void setPlaylist(Playlist playlist) { Audio442495_PlaylistManager.playlist = playlist; }



	static Playlist getPlaylist() { return playlist; }



	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save can finish; the expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) { // Saving is not cancelled
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel is acted on here because onHandleIntent handles intents one after
			// another, so a queued cancel would only run after the job it is meant to stop. The
			// intent still goes on to super and is queued, where onHandleIntent ignores it.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (playlistExpander != null) { playlistExpander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Runs on the IntentService worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// sends 0, which turns off the age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1d
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastErrorIntent = new Intent();
						broadcastErrorIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastErrorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastErrorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastErrorIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so receivers
							// that call getPlaylist see the new playlist.
							Audio442495_PlaylistManager.playlist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename fails at once without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that an earlier load or setPlaylist has already put
				// in the static field.
				Playlist originalPlaylist = Audio442495_PlaylistManager.playlist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
					return;
				}
				Playlist playlist = null;
				String playlistId = originalPlaylist.id;
				// Missing resource ids default to 0, which getStringArray cannot resolve, so
				// callers must pass all four ids.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RESID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RESID, 0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RESID, 0);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// An empty filename forces no save. A null filename still reads the flag, and
				// savePlaylist then turns it into ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the original id and url, takes its metadata from the
						// original, and builds tracks from the four resource arrays read index by
						// index.
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.url);
						if (playlistExpander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.title = originalPlaylist.title;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.tags = originalPlaylist.tags;
							playlist = playlistExpander
									.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during the build is checked first, so it wins over a null result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the original playlist, before the static field
					// is replaced by the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio442495_PlaylistManager.playlist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio442495_PlaylistManager.playlist;
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// NOTE: Handled in onStartCommand().
			}
		}
	}



	/**
	 * Returns a playlist only when the loader finishes without cancel or failure and its timestamp
	 * is fresh; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the age is measured against the moment the
				// load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Old playlist is stale:
					if (maxAgeMillisecs > 0 && (now - playlistLoader.timestamp < 0 || now - playlistLoader.timestamp > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No playlist exists, continue silently:
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}



	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field with the saving loader lets onDestroy see it, and the SAVING
			// status keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the error tail; a null playlist, null or empty filename, or
				// an IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * Stores the status in memory and in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously on the calling thread, so when setStatus returns,
				// getStatus from any context reads the new value.
				editor.commit();
			}
		}
	}



	/**
	 * Reads the last status stored in shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_PREFS_KEY_STATUS)) {
				// The stored string always comes from setStatus through name(), so valueOf maps it
				// back to the same constant.
				status = PlaylistStatus.valueOf(
						prefs.getString(PLAYLIST_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}



	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}



	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}



	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD,
				null, context, Audio442495_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held in the field at send time, so callers set the failure status
		// before calling this.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}



	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



}
