/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners through local broadcasts. A load reads a stored playlist
 * and checks its age. An expand appends tracks from four string-array resources to the current
 * playlist. A save writes the current playlist to a named file. The result of a load or expand
 * becomes the process-wide current playlist held in a static field. Each status change is also
 * written to SharedPreferences, so other components can read it through the static helpers without
 * binding to the service.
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

public class Audio442247_PlaylistManager extends IntentService {

	/**
	 * The returned prefix is the common start of every action and broadcast name below; the extra
	 * keys use a shorter form without the Audio442247 segment, so they do not begin with it.
	 */
	public static String getActionPrefix() {
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.";
	}
	
	// Broadcasts produced by this Service
	public static final String PLAYLIST_LOADED_BROADCAST 		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST 	= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST 		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST 		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST					= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.broadcast.ERROR";

	// Actions accepted by this Service
	static final String ACTION_LOAD			= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE 		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND		= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL 	= "com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager.action.CANCEL";

	// Intent Extras for IntentService calls
	public static final String EXTRA_FILENAME				= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS					= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID			= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID			= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// PlaylistManager service session state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; once set it is never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	// Helpers
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Replaced by each load, save or expand, so these hold only the most recent helper and let
	 * onStartCommand and onDestroy cancel whatever is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster; // To broadcast status notifications

	// Current Playlist
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the rest of the
	 * process; ACTION_EXPAND and ACTION_SAVE both read it, and successful loads and expands
	 * replace it.
	 */
	static void setCurrentPlaylist(Playlist plist) { currentPlaylist = plist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	public Audio442247_PlaylistManager() {
		super("Audio442247_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because during a save playlistStore holds the
		// saving helper created in savePlaylist, not a load.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}




	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent because intents queue behind the running
			// one; the main thread can flag and cancel the active helpers while the worker is
			// still busy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}

		}
		// The superclass call still queues the intent, which is why onHandleIntent has an empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms; createLoadIntent always passes 0, which
				// disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Max age = 24 Hours (in Milliseconds)

				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a load that already set FRESH and
					// notified AudioService still ends as CANCELLED_LOADING if a cancel arrived
					// meanwhile.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {

							// Broadcast to notify any listeners that a new Playlist is available.
							if (newPlaylist != null) {
								Intent newPlaylistReadyIntent = new Intent();
								newPlaylistReadyIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								newPlaylistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio442247_PlaylistManager.setCurrentPlaylist(newPlaylist); // Set as Current Playlist
								newPlaylistReadyIntent.putExtra(EXTRA_FILENAME, filename);
								newPlaylistReadyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(newPlaylistReadyIntent);
							}
						} else {
							// Broadcast to notify any listeners that a Playlist was NOT loaded.
							Intent playlistFailedIntent = new Intent();
							playlistFailedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							playlistFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							playlistFailedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistFailedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistFailedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = Audio442247_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					String basePlaylistId = oldPlaylist.id;
					
					Playlist newPlaylist = null;
					// All four ids must name string-array resources; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a missing (null) filename still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename))
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only the service-level flag can be set this early, since the expander for
					// this request has not been created yet.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's tracks
									// before the resource arrays are passed to addTracks().
									playlistExpander.trackFiles = oldPlaylist.trackFiles;
									playlistExpander.trackDescriptions = oldPlaylist.trackDescriptions;
									playlistExpander.trackTitles = oldPlaylist.trackTitles;
									playlistExpander.trackTypes = oldPlaylist.trackTypes;
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation takes priority over a built result, so a playlist returned by
					// build() is discarded if the expander was cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the playlist as it was before expansion, and this
						// happens before the current playlist is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						// Broadcast to notify any listening Activities that an expanded Playlist is available.
						if (newPlaylist != null) {
							Intent expandPlaylistIntent = new Intent();
							expandPlaylistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio442247_PlaylistManager.setCurrentPlaylist(newPlaylist); // Set as Current Playlist
							expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandPlaylistIntent);
						}

						// Check if we should Save the Playlist after Expanding.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at the time this intent is handled; if nothing has
				// been loaded or expanded yet, savePlaylist receives null and reports
				// ERROR_SAVING.
				Playlist plist = Audio442247_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(plist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
				// The cancel action is handled in onStartCommand()
			}
		}
	}

	

	/**
	 * Returns the loaded playlist only when the data is loaded, not failed or cancelled, and young
	 * enough; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load(), so a slow read does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A maxAge of 0 or less accepts any age. For example, with maxAge 86400000 a
					// file stamped 90000000 ms ago is STALE, and a timestamp in the future gives a
					// negative age, which is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Build the Playlist from the loaded data
						newPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}


	/**
	 * Broadcasts PLAYLIST_SAVED on success. Otherwise it sets ERROR_SAVING and sends an error
	 * broadcast when the playlist is null, the filename is null or empty, or the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistStore field, so onDestroy and a cancel see this saving helper
			// rather than the last loader.
			playlistStore = new Playlist.PlaylistLoader(plist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savePlaylistIntent = new Intent();
				savePlaylistIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savePlaylistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savePlaylistIntent);
				return;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING); // To reach here, there was an error
		broadcastError(filename, null);
	}


	/**
	 * EXTRA_STATUS always carries the current status name, so status must be set before calling
	 * this; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// Persist Status in shared Preferences
		SharedPreferences prefs = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on the worker thread, so a reader on another
				// thread sees the new status once setStatus returns.
				editor.commit();
			}
		}
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442247.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status written, even after this
	 * service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING
			);
	}

	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD
				, null, context, Audio442247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns on the maxAge <= 0 branch in loadPlaylist, so the file is loaded
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Default 0 = Don't care how old Playlist is, just Load it.
		
		return intent;
	}
}
