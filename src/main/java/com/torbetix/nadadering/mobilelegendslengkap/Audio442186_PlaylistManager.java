/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step first records a PlaylistStatus in the
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static status helpers. The static current playlist is set when a load or expansion broadcast
 * goes out, and is the input for later expand and save requests. A cancel request is handled in
 * onStartCommand on the main thread, before it is queued, by flagging the running loader or
 * expander; the worker then sees the flag and reports a cancelled status.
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

public class Audio442186_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442186.PlaylistManager.";
	/**
	 * Private preferences file holding the last status under the key STATUS; setStatus writes it
	 * and getStatus reads it back, so it outlives this service instance.
	 */
	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442186.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These are volatile because the worker thread creates them while onStartCommand and onDestroy
	 * read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives between service instances and is shared with other classes
	 * in the package through the accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel request, and nothing in this class clears it, so it stays set for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio442186_PlaylistManager() {
		super("Audio442186_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; the loader field also holds the save wrapper,
		// which is why the SAVING status is checked before cancelling.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy, so cancel takes
		// effect at once instead of waiting behind queued requests.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				// The cancel intent is still handed on and queued, but onHandleIntent does nothing
				// for it.
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		long maxAge = DEFAULT_MAX_AGE_MILLIS;
		Playlist playlist = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
		    // Cancellation is checked before the null test, so a cancelled load reports
		    // CANCELLED_LOADING through BROADCAST_ERROR, not PLAYLIST_NOT_LOADED.
		    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		      return;
		    }
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.id;
					// Any missing resource id extra defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that a cancel request or onDestroy can
								// reach the running expander.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] description = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.sourceUrl = current.sourceUrl;
									// The new expander starts from the current playlist's tracks
									// and metadata, and addTracks then receives the four resource
									// arrays.
									expander.tracks = current.tracks;
									expander.folder = current.folder;
									expander.description = current.description;
									playlist = expander.addTracks(files, titles, description, trackTypes).build();
								}
							}
						}
					}
					// As with loading, a cancelled expander wins over any built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the playlist that was current before
						// expansion, while the broadcast carries the newly built one.
						AudioService.onPlaylistExpanded(current);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist runs, so a save request with no current
				// playlist still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Taken before loading, so the time spent reading the file is not counted in the
		// playlist's age.
		long now = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				loader.load(this, filename);
				// If the loader is cancelled or has failed, null is returned and the status stays
				// LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default one-day limit of 86,400,000 ms, a timestamp two
					// hours old gives an age of 7,200,000 and counts as fresh; a timestamp in the
					// future gives a negative age and counts as stale.
					long age = now - loader.timestamp;
					// A maxAge of 0 or below turns off the age check, so any saved playlist is
					// accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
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
			// The playlist is wrapped in a loader and stored in the shared field, which lets
			// onDestroy see the SAVING status and leave the save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every path that does not return early after a successful save arrives here: a null
		// playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows and getStatus callers see it straight away.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is mapped
	 * back to the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			Audio442186_PlaylistManager.setCurrentPlaylist(playlist);
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the reason, for example STALE or NOT_FOUND.
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);

		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			
			Audio442186_PlaylistManager.setCurrentPlaylist(playlist);
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The failure status is always included; the filename and playlist id are added only when
		// known.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio442186_PlaylistManager.ACTION_LOAD, null, context, Audio442186_PlaylistManager.class);
		intent.putExtra(Audio442186_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this intent accepts a
		// saved playlist of any age.
		intent.putExtra(Audio442186_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
