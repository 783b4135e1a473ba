/*
 * Runs playlist loading, expansion and saving as an IntentService, one request at a time on its
 * worker thread, keeping the current result in a static field and reporting each outcome as a
 * local broadcast. onHandleIntent dispatches on the action; loading goes through loadPlaylist,
 * which checks the saved timestamp against a maximum age, and expanding rebuilds the loaded
 * playlist from four string-array resources, optionally saving it afterwards. Each step records
 * its status with setStatus in shared preferences, so the static getStatus helpers can read it
 * from any ContextWrapper. A cancel request is caught in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander; the worker checks for this after each
 * step returns.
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

public class Audio442331_PlaylistManager extends IntentService {
	public static String getActionPrefix(){
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442331.PlaylistManager.";
	}
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance. It is
	 * written on a successful load or expand and read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	static void setLoadedPlaylist(Playlist pl) {
		Audio442331_PlaylistManager.loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist() {
		return Audio442331_PlaylistManager.loadedPlaylist;
	}

	public Audio442331_PlaylistManager() {
		super("Audio442331_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses the loader field, so the SAVING check keeps an in-progress save from being
		// marked cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Cancel must be handled here rather than in onHandleIntent, because queued intents
			// run one after another and a cancel would otherwise wait until the running load or
			// expand had finished.
			if(CANCEL_INTENT_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day. createLoadIntent passes 0, which
				// loadPlaylist treats as accepting a saved playlist of any age.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMS);
					// The cancel flag may be set on the main thread while loadPlaylist runs.
					// Cancellation therefore wins over a non-null result: that playlist is dropped
					// and loadedPlaylist keeps its old value.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if(pl != null) {
							Intent avpIntent = new Intent();
							avpIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							avpIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = pl;
							avpIntent.putExtra(EXTRA_FILENAME, filename);
							avpIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(avpIntent);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent avpIntent = new Intent();
						avpIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						avpIntent.addCategory(Intent.CATEGORY_DEFAULT);
						avpIntent.putExtra(EXTRA_STATUS, status.name());
						avpIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(avpIntent);
					}
				} else {
					// A missing or empty filename ends here. broadcastError leaves out the
					// filename extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on the static loaded playlist, so a load or
				// setLoadedPlaylist must come first; a null playlist gives ERROR_EXPANDING with no
				// ids.
				Playlist pl = loadedPlaylist;
				if(pl != null) {
					final String plID = pl.id;
					final int filesRA = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRA = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsRA = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesRA = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. With the
					// save extra true, savePlaylist(expanded, null) then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;

					// A cancel that arrives before building returns here without creating an
					// expander.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else 
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								// Assigned to the field before building, so a cancel request or
								// onDestroy can reach the expander while addTracks runs.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesRA);
									String[] titles = res.getStringArray(titlesRA);
									String[] descs = res.getStringArray(descsRA);
									String[] types = res.getStringArray(typesRA);
									expander.description = pl.description;
									expander.imageUrl = pl.imageUrl;
									expander.author = pl.author;
									expander.category = pl.category;
									expanded = expander.addTracks(files, titles, descs, types).build();
								}
							}
						} 
					// As with loading, a cancelled expander discards any built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(pl);

						if(expanded != null) {
							Intent avpIntent = new Intent();
							avpIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							avpIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later SAVE writes the expanded version.
							loadedPlaylist = expanded;
							avpIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(avpIntent);
						}

						// Saving runs on the same worker thread right after the EXPANDED
						// broadcast, so the status then moves to SAVING and ends at SAVED or
						// ERROR_SAVING.
						if(save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);		
						broadcastError(null, plID);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently loaded; with no loaded playlist or no filename, the
				// result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL_INTENT_ACTION.equals(action)) {
				
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends at FRESH. Otherwise it returns null, with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();				
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000 and the playlist is STALE. A timestamp in the future gives a
					// negative age and is stale as well.
					long age = now - loader.timestamp;
					// a non-positive max age accepts a saved playlist of any age
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the loader field, which is why
			// onDestroy skips cancelling during SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent avpIntent = new Intent();
				avpIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				avpIntent.addCategory(Intent.CATEGORY_DEFAULT);
				avpIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(avpIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException, since a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also written to shared preferences, and commit is synchronous, so
		// getStatus called from another component afterwards sees the new value.
		SharedPreferences sprefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null) {
			if (sprefs.contains(STATUS_KEY)) {
				// setStatus stores status.name(), so valueOf gets back the same constant; UNKNOWN
				// is returned when nothing has been written yet.
				status = PlaylistStatus.valueOf(sprefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_INTENT_ACTION, null, context, Audio442331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		// FORCE_RELOAD is 0, so this load accepts a saved playlist regardless of its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, FORCE_RELOAD);
		return intent;
	}

	/**
	 * Every error broadcast carries the current status name. The filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent alertIntent = new Intent();
		alertIntent.setAction(BROADCAST_ERROR);
		alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alertIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			alertIntent.putExtra(EXTRA_FILENAME, filename);				
		}
		if(playlistID != null) {
			alertIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(alertIntent);			
	}

	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442331.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String LOAD_INTENT_ACTION = getActionPrefix() + "action.LOAD";
	private static final String EXPAND_INTENT_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String SAVE_INTENT_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_INTENT_ACTION = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Any non-positive maximum age turns off the staleness check in loadPlaylist.
	 */
	private static final long FORCE_RELOAD = 0;
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000).
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;
}
