/*
 * Runs playlist jobs on the single worker thread an IntentService provides. Load, expand and save
 * intents are handled one at a time in onHandleIntent, while a cancel intent is caught earlier in
 * onStartCommand so it can reach the running job. Loading and expanding put their result in a
 * static current playlist, and expanding builds from that playlist. Each status change is stored
 * in a private preferences file, which getStatus reads back. Outcomes are announced by local
 * broadcasts whose actions start with the shared prefix.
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

public class Audio442223_PlaylistManager extends IntentService {

	/**
	 * Shared by the service's own actions and by every broadcast action, which is this prefix plus
	 * "broadcast." and a name.
	 */
	private static final String sActionPrefix = "com.torbetix.nadadering.mobilelegendslengkap.Audio442223.PlaylistManager.";

	// name of the preferences file holding the current status
	private static final String sPrefsName = "com.torbetix.nadadering.mobilelegendslengkap.Audio442223.PlaylistManager";

	// actions
	private static final String ACTION_EXPAND = sActionPrefix+"action.EXPAND";
	private static final String ACTION_LOAD = sActionPrefix+"action.LOAD";
	private static final String ACTION_CANCEL = sActionPrefix+"action.CANCEL";
	private static final String ACTION_SAVE = sActionPrefix+"action.SAVE";

	// extras for intents
	static public final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Only setStatus changes it, and error broadcasts report its name.
	 */
	private volatile PlaylistStatus m_Status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance. Successful loads and expansions
	 * replace it, and expansion and saving read it.
	 */
	private static Playlist		sCurrentPlaylist;
	/**
	 * Kept in fields so the main thread can cancel the job that the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader m_Loader;
	private volatile Playlist.PlaylistExpander m_Expander;
	/**
	 * Set only by a cancel intent and never cleared. It stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean	m_Cancelled;
	private LocalBroadcastManager	m_BroadcastManager;

	public Audio442223_PlaylistManager() {
		super("Audio442223_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate always runs before any intent is
		// handled, so it is ready in time.
		m_BroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress can
		// finish.
		if (m_Status != PlaylistStatus.SAVING && m_Loader != null && (m_Loader.isPending() || m_Loader.isRunning())) {
			m_Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (m_Expander != null && (m_Expander.isPending() || m_Expander.isRunning())) {
			m_Expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread.
			// Queued for onHandleIntent, it would wait until the job it means to stop had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				m_Cancelled = true;
				if (m_Loader != null)
					m_Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (m_Expander != null)
					m_Expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 24 × 60 × 60 × 1000 = 86400000 ms. A value of 0 or less
				// turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename is reported as ERROR_LOADING. broadcastError leaves out a
				// null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns, so a playlist that loaded is
				// still thrown away if a cancel arrived meanwhile.
				if (m_Cancelled || (m_Loader != null && m_Loader.isCancelled()) || (m_Expander != null && m_Expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result leaves the status at STALE, NOT_FOUND, ERROR_LOADING or LOADING.
				// The broadcast carries it so receivers can tell these cases apart.
				if (playlist != null) {
					// broadcast successful load
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(sActionPrefix+"broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so a receiver
						// that calls getCurrentPlaylist gets the new one.
						sCurrentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						m_BroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// broadcast failed load
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(sActionPrefix+"broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, m_Status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					m_BroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// partway through expansion.
				Playlist startingPlaylist = sCurrentPlaylist;
				String startingPlaylistId = null;
				// expand current playlist
				if (startingPlaylist != null) {
					startingPlaylistId = startingPlaylist.id;
					Resources res;
					String[] urls;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// All four ids are needed. A missing extra leaves 0, which getStringArray
					// cannot resolve, and it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (m_Cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
					} else if (startingPlaylist != null && (res = getResources()) != null) {
						m_Expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.name);
						if (m_Expander != null) {
							urls = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Copies the requester and download server details of the starting
							// playlist onto the expander.
							m_Expander.requesterId = startingPlaylist.requesterId;
							m_Expander.requesterName = startingPlaylist.requesterName;
							m_Expander.requesterIcon = startingPlaylist.requesterIcon;
							m_Expander.downloadServer = startingPlaylist.downloadServer;
							playlist = m_Expander.addTracks(urls, titles, descriptions, trackTypes).build();
						}
					}
					// As with loading, a cancel during the build discards the result.
					if (m_Expander != null && m_Expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the starting playlist, not the expanded one,
						// before the current playlist is replaced.
						AudioService.onPlaylistExpanded(startingPlaylist);
						// broadcast successful expansion
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(sActionPrefix+"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							m_BroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast before either SAVED or an error. The final status is SAVED or
						// ERROR_SAVING.
						if (saveWhenDone) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled. A null playlist
				// ends in ERROR_SAVING.
				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read, the load was not cancelled or failed, and
	 * the file is fresh enough. Example: with the one-day maximum, a timestamp two days old gives
	 * an age of 172800000 > 86400000, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		m_Loader = new Playlist.PlaylistLoader();
		if (m_Loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				m_Loader.load(this, filename);
				// A load that is cancelled or fails without an exception leaves the status at
				// LOADING and returns null.
				if (!m_Loader.isCancelled() && !m_Loader.hasFailed()) {
					long	localPlaylistAge = currentTimeMillis-m_Loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if (maxAgeMillis > 0 && (localPlaylistAge < 0 || localPlaylistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = m_Loader.getPlaylist(this);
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
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces m_Loader, so onDestroy sees the saving loader and, with the status SAVING,
			// does not cancel it.
			m_Loader = new Playlist.PlaylistLoader(playlist);
			if (m_Loader == null) {
				return;
			}
			try {
				m_Loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				// broadcast successful save
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(sActionPrefix+"broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				m_BroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null playlist, an empty or null filename and an IOException all end here, in
		// ERROR_SAVING plus an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is in the preferences before this returns and
	 * getStatus can read it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		m_Status = status;
		SharedPreferences prefs = getSharedPreferences(sPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads the preferences rather than m_Status, so it works without a running service. It
	 * returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(sPrefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers build on getStatus, so they reflect the last status stored, even one left by an
	 * earlier service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check, so a file read this way is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		Intent startIntent = new Intent(ACTION_LOAD, null, applicationContext, Audio442223_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	/**
	 * The status is always included. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(sActionPrefix+"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, m_Status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_BroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets receivers build the broadcast actions, which are this prefix plus "broadcast." and a
	 * name, into their filters.
	 */
	public static String getActionPrefix() {
		return sActionPrefix;
	}

}
