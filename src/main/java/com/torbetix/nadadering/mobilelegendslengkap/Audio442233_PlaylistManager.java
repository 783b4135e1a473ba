/*
 * Runs playlist work on a background worker thread for four intent actions: load a playlist from a
 * named file, expand the current playlist from string-array resources, save it to a file, and
 * cancel. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error), and a
 * loaded or expanded playlist is kept in a static field that other classes read through the static
 * getter. Each step records a status both in a volatile field and in SharedPreferences, so other
 * components can poll progress through getStatus and the isX helpers. Cancel is acted on in
 * onStartCommand on the main thread, which flags the loader and expander that onHandleIntent
 * checks once its work returns. Expand reads the static playlist, so a load or setCurrentPlaylist
 * must come first.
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

public class Audio442233_PlaylistManager extends IntentService {
	
	/**
	 * Sets the playlist shared across the process; onHandleIntent sets it after a successful load
	 * or expand, and ACTION_EXPAND and ACTION_SAVE read it back.
	 */
	static void setCurrentPlaylist(Playlist a_CurrentPlaylist) {
		Audio442233_PlaylistManager.currentPlaylist = a_CurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio442233_PlaylistManager.currentPlaylist;
	}

	/**
	 * IntentService needs a no-argument constructor so the system can create it; the string names
	 * its worker thread.
	 */
	public Audio442233_PlaylistManager() {
		super("Audio442233_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result and error broadcast goes
		// through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader left in the field by a save is not marked cancelled while status is SAVING; a
		// pending or running load is.
		if((this.status != PlaylistStatus.SAVING)
				&& (this.playlistLoader != null)
				&& (this.playlistLoader.isPending()
				|| this.playlistLoader.isRunning()
				)
			) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((this.playlistExpander != null)
				&& (this.playlistExpander.isRunning()
				|| this.playlistExpander.isPending()
				)) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancel takes
		// effect at once instead of waiting behind the work in onHandleIntent.
		if(intent!= null) {
			if(Audio442233_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// Nothing in this class resets the flag, so it stays set for the rest of this
				// service instance.
				this.cancelled = true;
				if(this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if(intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);

			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent sends
			// 0, which turns the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if(playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			// Returns a playlist only when it is fresh. Otherwise it returns null and leaves
			// status as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the load was
			// cancelled.
			playlist = loadPlaylist(playlistFilename, maxAge);

			// The cancel flags are set from the main thread while loadPlaylist runs, so they are
			// checked only after it returns. A cancel then wins over any loaded result.
			if(this.cancelled
					|| ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))
					|| ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			if(playlist != null) {
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static field is set before sending the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					Audio442233_PlaylistManager.setCurrentPlaylist(playlist);

					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// The status name tells receivers why no playlist was loaded. For example, STALE
				// means the file was older than maxAge, and NOT_FOUND means the file is missing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist unexpandedPlaylist = Audio442233_PlaylistManager.getCurrentPlaylist();

			if(unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, (String)null);
				return;
			}

			String playlistId = unexpandedPlaylist.id;
			Playlist expandedPlaylist = null;
			// The caller must supply all four resource ids. A missing extra yields 0, which is not
			// a valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports it as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else {
				if(unexpandedPlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expander takes the id and name of the unexpanded playlist and copies
						// its category, tag, source and url. Only the tracks come from the four
						// resource arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.playlistExpander.category = unexpandedPlaylist.category;
							this.playlistExpander.tag = unexpandedPlaylist.tag;
							this.playlistExpander.source = unexpandedPlaylist.source;
							this.playlistExpander.url = unexpandedPlaylist.url;
							expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even when build returned a playlist.
			if((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the unexpanded playlist before the static field
					// is replaced by the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Audio442233_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving comes after the expanded broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A missing current playlist or filename is reported by savePlaylist as ERROR_SAVING.
			savePlaylist(Audio442233_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		// Each load stores a fresh loader in the field, so onStartCommand and onDestroy can cancel
		// this one.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if(this.playlistLoader != null) {
			try {
				// The current time is taken before the load, so the time spent loading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, playlistFilename);
				
				// A cancelled load that has not failed returns null and keeps status LOADING. The
				// caller's cancel check then sets CANCELLED_LOADING.
				if((this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
					if(this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - this.playlistLoader.timestamp;

				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms ago, age exceeds
				// maxAge, so the result is STALE and the playlist stays null. A negative age,
				// meaning a timestamp in the future, is also stale. A maxAge of 0 or less skips
				// the check.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					// The stored playlist is older than allowed
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The field now holds a loader wrapping the playlist to save. The SAVING status keeps
		// onDestroy from marking it cancelled.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if(this.playlistLoader == null) {
			return;
		}
		
		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so a getStatus call from another
		// component right after sees the new value.
		SharedPreferences sharedPreferences = getSharedPreferences(Audio442233_PlaylistManager.PREF, 0);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status stored by setStatus, from any context. It returns UNKNOWN when no status
	 * has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio442233_PlaylistManager.PREF, 0);
		if((sharedPreferences != null) && (sharedPreferences.contains(Audio442233_PlaylistManager.PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio442233_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio442233_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio442233_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio442233_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit load request for this service with the staleness check off, so any stored
	 * playlist counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio442233_PlaylistManager.ACTION_LOAD, null, context, Audio442233_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		// A max age of 0 turns off the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The status comes from the field. Filename and playlist id are added only when non-null, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String unexpandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio442233_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		
		if(unexpandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Being static, it outlives this service instance and is shared with the rest of the process.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442233.PlaylistManager.";
	}
	
	private static final String ACTION_PREFIX = Audio442233_PlaylistManager.getActionPrefix();

	/**
	 * PREF names the preferences file and PREFS_STATUS is the key under which setStatus stores the
	 * status name.
	 */
	public static final String PREF = "com.torbetix.nadadering.mobilelegendslengkap.Audio442233.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * Request actions handled by onHandleIntent and onStartCommand.
	 */
	public static final String ACTION_LOAD = Audio442233_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = Audio442233_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = Audio442233_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = Audio442233_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

	/**
	 * Actions of the local broadcasts this service sends.
	 */
	public static final String ACTION_PLAYLIST_LOADED = Audio442233_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = Audio442233_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = Audio442233_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = Audio442233_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = Audio442233_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
