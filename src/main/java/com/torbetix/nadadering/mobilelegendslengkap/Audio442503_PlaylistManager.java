/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by action names built from getActionPrefix(). Each request records its progress through
 * setStatus, which keeps the status in a volatile field and also writes it to private shared
 * preferences, so the static getStatus helpers can read it without a service instance. The loaded
 * or expanded playlist is kept in the static currentPlaylist, so EXPAND and SAVE work on whatever
 * the last successful LOAD or expansion produced. Results go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A CANCEL
 * intent is acted on in onStartCommand on the main thread, so it can reach a request the worker is
 * already running.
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
public class Audio442503_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers through the static accessors; replaced on a
	 * successful LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander that onHandleIntent is using on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it to report cancellation instead of a
	 * result.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio442503_PlaylistManager() {
		super("Audio442503_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor because the service has no attached context
		// until onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, because savePlaylist reuses
		// the loader field for writing; a running save is therefore left to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending()
				|| this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is what lets a CANCEL reach a
		// load or expand still running on the worker thread.
		if (intent != null) {
			String action = intent
					.getAction();
			if ((Audio442503_PlaylistManager.getActionPrefix()
					+ "action.CANCEL").equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still handed on and queued here; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent
					.getAction();
			if ((Audio442503_PlaylistManager.getActionPrefix()
					+ "action.LOAD").equals(action)) {
				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent
				// instead passes 0, which loadPlaylist treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);

				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING; for null,
				// broadcastError leaves the FILENAME extra out.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename,
							maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename,
							null);
					return;
				}

				// Cancellation is checked after the load returns, so a cancelled load broadcasts
				// ERROR with CANCELLED_LOADING even if a playlist was read.
				if (this.cancelled
						|| (this.loader != null && this.loader
								.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(
										getActionPrefix()
												+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before sendBroadcast so a receiver calling getCurrentPlaylist
						// gets the playlist named by PLAYLIST_ID.
						currentPlaylist = playlist;

						broadcastIntent
								.putExtra(
										"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// STATUS carries what loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING). It
					// stays LOADING if the loader failed or cancelled without setting one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS",
									this.status.name());
					broadcastIntent
							.putExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((Audio442503_PlaylistManager.getActionPrefix()
					+ "action.EXPAND").equals(action)) {
				// EXPAND builds a new playlist from the current one plus tracks from four
				// string-array resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each resource id extra defaults to 0 when absent; the four arrays are read
					// below and given to addTracks together.
					int filesResId = intent
							.getIntExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
					// SAVE_AFTER_EXPANDING counts only for a non-empty filename; a null filename
					// still passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					Playlist newPlaylist = null;

					// An earlier CANCEL stops the request before any resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.expander != null) {

								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Folder, author, icon and extras are copied from the current
								// playlist so the expanded one keeps them; only id and name go
								// through the constructor.
								this.expander.folder = playlist.folder;
								this.expander.author = playlist.author;
								this.expander.icon = playlist.icon;
								this.expander.extras = playlist.extras;

								newPlaylist = this.expander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancelled expander wins over a built playlist: the result is dropped and
					// ERROR with CANCELLED_EXPANDING is sent.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(
											getActionPrefix()
													+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast is sent, matching the LOAD path.
							setCurrentPlaylist(newPlaylist);

							broadcastIntent
									.putExtra(
											"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers hear of the
						// expansion first and the status then moves to SAVING and SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, for example before any LOAD has succeeded, the
					// ERROR broadcast carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Audio442503_PlaylistManager.getActionPrefix()
					+ "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null playlist or filename is handled inside savePlaylist as ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();

				final String filename = intent
						.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ((Audio442503_PlaylistManager.getActionPrefix()
					+ "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finishes without cancellation or failure and its
	 * timestamp is within maxAgeMillis of now; otherwise returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long lastModifiedAgeMillis = now - this.loader.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. With 86,400,000, a file
					// 7,200,000 ms old is FRESH, one 90,000,000 ms old is STALE, and a timestamp
					// later than now gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (lastModifiedAgeMillis >= 0 && lastModifiedAgeMillis <= maxAgeMillis)) {
						playlist = this.loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, which is why onDestroy leaves the
	 * loader alone while SAVING. Missing input or an IOException ends in ERROR_SAVING and an ERROR
	 * broadcast; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);

					saved = true;

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * setStatus is only reached from onHandleIntent, so the blocking commit runs on the worker
	 * thread, not the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the value setStatus persisted, so it works from any component; gives UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio442503_PlaylistManager.getActionPrefix()
						+ "action.LOAD", null, context,
				Audio442503_PlaylistManager.class);
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return (intent);
	}

	/**
	 * STATUS is read from the field at send time, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
