/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process listeners through local broadcasts. Every job
 * records its progress through setStatus, which also writes the status to shared preferences so
 * other components can poll it with getStatus and the isX helpers without binding to the service.
 * A successful load or expand stores its result in the static lastPlaylist, which later EXPAND and
 * SAVE intents read as their input. CANCEL is handled in onStartCommand on the main thread,
 * flagging the running loader or expander so the worker sees it after its current step.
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

public class Audio442203_PlaylistManager extends IntentService {
	
	/**
	 * Returns P, the prefix shared by every action and broadcast name, so callers can build or
	 * match those strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
			
	public Audio442203_PlaylistManager() {
		// IntentService needs a name for its worker thread; the class's simple name is used.
		super(Audio442203_PlaylistManager.class.getSimpleName());
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; the same holds for status, loader and expander.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so a result stays available while the process lives, even after this service
	 * instance is destroyed.
	 */
	private static Playlist lastPlaylist;
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before a job
		// sends anything.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is only marked cancelled when no save is in progress, so a save is left
		// to finish; an expansion is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isExpanding() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL has to be handled here, because onHandleIntent would only see it after the
		// running job ends; the intent still goes to super, is queued, and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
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
	    		// Without the extra, max age is 86400000 ms (24 hours); createLoadIntent sends 0,
	    		// which turns the age check off.
	    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		if (filename != null && !"".equals(filename)) {
	    			final Playlist playlist = this.loadPlaylist(filename, maxAge);
	    			// Checked before the null test, because a cancelled load also returns null and
	    			// must report CANCELLED_LOADING, not NOT_LOADED.
	    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	    			} else {
		    			if (playlist != null) {
		    				if (playlist != null) {
		        				final Intent broadcast = new Intent();
		        				broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
		        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        				// lastPlaylist is set before sending, so a receiver that calls
		        				// getLastPlaylist sees the new playlist.
		        				Audio442203_PlaylistManager.setLastPlaylist(playlist);
		        				broadcast.putExtra(EXTRA_FILENAME, filename);
		        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				this.broadcastManager.sendBroadcast(broadcast);
		        			}
		    			} else {
		    				// The status sent here is what loadPlaylist left: STALE, NOT_FOUND,
		    				// ERROR_LOADING, or still LOADING when the loader reports failure
		    				// without throwing.
		    				final Intent broadcast = new Intent();
		    				broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				broadcast.putExtra(EXTRA_STATUS, status.name());
		    				broadcast.putExtra(EXTRA_FILENAME, filename);
		    				this.broadcastManager.sendBroadcast(broadcast);
		    			}
	    			}
	    		} else {
	    			this.setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = Audio442203_PlaylistManager.getLastPlaylist();
	    		if (playlist != null) {
		    		String playlistId = playlist.id;
		    		// All four resource ids default to 0, which is not a valid resource id, so the
		    		// caller must supply each one before getStringArray is reached.
		    		final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename turns saving off; a missing filename can still leave save
		    		// true, and savePlaylist then rejects it and reports ERROR_SAVING.
		    		final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE, false);
		    		Playlist newPlaylist = null;
		    		if (cancelled) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		    		} else if (playlist != null) {
			    		final Resources res = this.getResources();
			    		if (res != null) {
				    		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] fileNames = res.getStringArray(fileNamesId);
								final String[] trackTitles = res.getStringArray(titlesId);
								final String[] trackDescs = res.getStringArray(descsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander starts with the current playlist's four track
								// lists, and addTracks then takes the arrays read from resources.
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.trackTypes = playlist.trackTypes;
								final Playlist.PlaylistExpander expanderStep2 = this.expander.addTracks(fileNames, trackTitles, trackDescs, trackTypes);
								newPlaylist = expanderStep2.build();
							}
			    		}
		    		}
		    		
		    		// A CANCEL can arrive while addTracks or build runs, so this is checked before
		    		// anything is published.
		    		if (this.expander != null && this.expander.isCancelled()) {
		    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		    		} else if (newPlaylist != null) {
		    			this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding;
						// newPlaylist goes only to lastPlaylist and the broadcast.
						AudioService.onPlaylistExpanded(playlist);
		    			if (newPlaylist != null) {
		    				final Intent broadcast = new Intent();
		    				broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				Audio442203_PlaylistManager.setLastPlaylist(newPlaylist);
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				this.broadcastManager.sendBroadcast(broadcast);
		    			}
		    			// Saving comes after the EXPANDED broadcast, so listeners hear of the
		    			// expansion even if saving fails; savePlaylist then sends its own SAVED or
		    			// ERROR broadcast.
		    			if (save) {
		    				this.savePlaylist(newPlaylist, filename);
		    			}
		    		} else {
		    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		    		}
	    		} else {
	    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	} else if (ACTION_SAVE.equals(action)) {
	    		// Saves whatever lastPlaylist holds; a null playlist or filename ends in
	    		// ERROR_SAVING inside savePlaylist.
	    		setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio442203_PlaylistManager.getLastPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file's age is
	 * within maxAge. Example: maxAge 86400000 and a file stamped 25 hours ago gives diff 90000000,
	 * which is over maxAge, so the status is STALE and the result is null. A negative diff, a
	 * stamp later than now, also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long timestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long diff = timestamp - this.loader.timestamp;
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} 

		}
		return result;
	}

	/**
	 * Replaces this.loader with a saving loader, so a CANCEL can reach it; onDestroy leaves it
	 * alone because the status is SAVING. Each call ends in one broadcast: SAVED on success, ERROR
	 * on bad input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	private final void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a getStatus call made after this
		// returns reads the new value. The file name must match the one in getStatus.
		final SharedPreferences prefs = this.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442203.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFS_STATUS_KEY, status.name());										
				prefsEdit.commit();
			}
		}
	}

	/**
	 * The status name is always added; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Reads the persisted status, or UNKNOWN if none was ever written; since the value is
	 * persisted, it outlives the service instance that wrote it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442203.PlaylistManager", 0);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets max age 0, so loadPlaylist skips the staleness check and loads the file at any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio442203_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return result;
	}
	
	/**
	 * Prefix for actions, broadcasts and the preferences file name; extras use EXTRA_P instead.
	 */
	private static final String P = "com.torbetix.nadadering.mobilelegendslengkap.Audio442203.PlaylistManager.";

	// extras use a prefix without the "Audio442203" part
	private static final String EXTRA_P = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.";

	public static final String ACTION_PREFIX = P;
		
	private static final String ACTION_LOAD = P + "action.LOAD";
	
	private static final String ACTION_SAVE = P + "action.SAVE";
	
	private static final String ACTION_EXPAND = P + "action.EXPAND";
	
	private static final String ACTION_CANCEL = P + "action.CANCEL";
	
	static final String PLAYLIST_LOADED_BROADCAST = P + "broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_SAVED_BROADCAST = P + "broadcast.PLAYLIST_SAVED";
	
	static final String PLAYLIST_EXPANDED_BROADCAST = P + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = P + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_ERROR_BROADCAST = P + "broadcast.ERROR";
		
	/**
	 * Key for the status within the preferences file that setStatus and getStatus share.
	 */
	static final String PREFS_STATUS_KEY = "STATUS";
	
	private static final String EXTRA_FILENAME = EXTRA_P + "extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_P + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_P + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_P + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_P + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_P + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_P + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_P + "extra.STATUS";
	
	/**
	 * Senders must use this exact key; its suffix says SAVE_AFTER_EXPANDING, and it is read only
	 * by EXPAND jobs.
	 */
	private static final String EXTRA_SAVE = EXTRA_P + "extra.SAVE_AFTER_EXPANDING";
	
}
