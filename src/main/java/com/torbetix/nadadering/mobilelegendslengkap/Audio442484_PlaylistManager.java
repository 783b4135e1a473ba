/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and checks its age. An expand builds a larger playlist from string-array
 * resources through a PlaylistExpander, and a save writes a playlist back through a new loader.
 * The static currentPlaylist passes playlists between these steps: a successful load or expand
 * replaces it, and expand and save read it. Each step records its PlaylistStatus both in a field
 * and in shared preferences, so other components can poll it through the static helpers, while a
 * cancel intent is acted on at once on the main thread.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442484_PlaylistManager extends IntentService {
	private static   final String PREFERENCES    = "com.torbetix.nadadering.mobilelegendslengkap.Audio442484.PlaylistManager";
	private static   final String STATUS         = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private          android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing resets it, so later loads and expands handled by this instance also end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save and is replaced on each one, so a cancel
	 * reaches only the latest loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Null until a load, an expand or setCurrentPlaylist stores a playlist.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private static   final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442484.PlaylistManager.";
	private static   final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static   final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	
	// Incoming intent actions:
	
	private static   final String ACTION_CANCEL     = ACTION_PREFIX  + "action.CANCEL";
	private static   final String ACTION_LOAD       = ACTION_PREFIX  + "action.LOAD";
	private static   final String ACTION_EXPAND     = ACTION_PREFIX  + "action.EXPAND";
	private static   final String ACTION_SAVE       = ACTION_PREFIX  + "action.SAVE";
	
	// Incoming intent extras:
	
	private static   final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Maximum age in milliseconds for a load; 86400000 (one day) when absent, and any age is
	 * accepted when it is zero or negative.
	 */
	private static   final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Expand extras: four string-array resource IDs, each 0 when absent, plus a flag asking to
	 * save to the FILENAME file afterwards.
	 */
	private static   final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static   final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static   final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static   final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static   final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Outgoing broadcast actions:
	
	private static   final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation; it carries the status
	 * name and the filename.
	 */
	private static   final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static   final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static   final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static   final String BROADCAST_PLAYLIST_ERROR      = BROADCAST_PREFIX + "ERROR";
	
	// Outgoing broadcast extras:
	
	private static   final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static   final String EXTRA_STATUS      = EXTRA_PREFIX + "STATUS";
	
	public           static String getActionPrefix()     { return ACTION_PREFIX;     }
	private static   final String getLoadAction()        { return ACTION_LOAD;       }
	private static   final String getFilenameExtra()     { return EXTRA_FILENAME;    }
	private static   final String getPlaylistIdExtra()   { return EXTRA_PLAYLIST_ID; }
	static   private final String getMaxAgeMillisExtra() { return EXTRA_MAX_AGE_MILLISECS;  }
	static   private final String getTitlesResIDExtra()  { return EXTRA_TITLES_RES_ID;  }
	static   private final String getFilesResIDExtra()   { return EXTRA_FILES_RES_ID;  }
	private static   final String getDescriptionsResIDExtra() { return EXTRA_DESCRIPTIONS_RES_ID;  }
	private static   final String getTrackTypesResIDExtra() { return EXTRA_TRACK_TYPES_RES_ID; }
	private static   final String getStatusExtra()       { return EXTRA_STATUS;      }
	
	private static   final String getPlaylistLoadedBroadcast()      { return BROADCAST_PLAYLIST_LOADED;     }
	private static   final String getPlaylistNotLoadedBroadcast()    { return BROADCAST_PLAYLIST_NOT_LOADED; }
	private static   final String getPlaylistExpandedBroadcast()    { return BROADCAST_PLAYLIST_EXPANDED; }
	private static   final String getPlaylistSavedBroadcast()    { return BROADCAST_PLAYLIST_SAVED; }
	private static   final String getErrorBroadcast()       { return BROADCAST_PLAYLIST_ERROR;      }
	
	public Audio442484_PlaylistManager() {
		super("Audio442484_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a LocalBroadcastManager that only works internally:

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a pending or running load is
		// marked cancelled. The expander is cancelled in either case.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null && (loader.isPending() || loader.isRunning()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
		// may still be inside a load or expand, which then reads the flags afterwards.
		if( intent != null ) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				
				if( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if( expander != null )
					expander.cancel();
				
				// The cancel intent still goes to super, which queues it; onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(getFilenameExtra());

				long maxAgeMillisecs = intent.getLongExtra(getMaxAgeMillisExtra(), 86400000L);
				
				// If we don't know where to load the playlist from, report an error:

				if( filename == null || "".equals(filename) ) {
					// Status is set first because broadcastError copies the current status name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist and send a broadcast to drive the app forward

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after loading, whatever loadPlaylist returned, so a
				// cancelled request is reported as CANCELLED_LOADING even if a playlist was read.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null playlist leaves the reason in status: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					if( playlist == null ) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getPlaylistNotLoadedBroadcast());
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(getStatusExtra(), status.name());
						notLoadedIntent.putExtra(getFilenameExtra(), filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else {
						if( playlist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getPlaylistLoadedBroadcast());
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							
							loadedIntent.putExtra(getFilenameExtra(), filename);
							loadedIntent.putExtra(getPlaylistIdExtra(), playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String)null);
					return;
				}
				
				// Kept in a local so later error broadcasts can name the source playlist.
				String playlistid = playlist.id;
				
				int filesResId       = intent.getIntExtra(getFilesResIDExtra(), 0);
				int titlesResId      = intent.getIntExtra(getTitlesResIDExtra(), 0);
				int descriptionsResId = intent.getIntExtra(getDescriptionsResIDExtra(), 0);
				int trackTypesResId = intent.getIntExtra(getTrackTypesResIDExtra(), 0);
				// Reuses the FILENAME extra as the save target; an empty string turns saving off
				// even when the flag is set.
				String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = ! "".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist result = null;
				
				// A cancel that arrived before this point stops the request before any resource is
				// read.
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so a cancel intent or onDestroy can stop it while
						// addTracks runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The new playlist keeps the source playlist's metadata; only the
							// tracks come from the four resource arrays.
							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;

							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expander is reported as cancelled even when a result was built.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistid);
				}
				else if( result != null ) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if( result != null ) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getPlaylistExpandedBroadcast());
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the source before the broadcast and is
						// the one saved below.
						currentPlaylist = result;
						
						expandedIntent.putExtra(getPlaylistIdExtra(), result.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Saving runs within the same request, moving status on to SAVING and then
					// SAVED or ERROR_SAVING.
					if( saveAfterExpanding )
						savePlaylist(result, savePlaylistFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				// A null playlist, or a null or empty filename, makes savePlaylist report
				// ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if( ACTION_CANCEL.equals(action) ) {
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; every other
	 * outcome returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading is not counted in
				// the age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default maximum of 86400000 and a file stamped 90000000 ms
					// before now, the age exceeds the maximum and the status is STALE; a timestamp
					// in the future gives a negative age, which is also STALE.
					long age = now - loader.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch( FileNotFoundException e ) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e ) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes through a new loader that wraps the playlist; this replaces the loader field, and
	 * onDestroy leaves that loader alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist != null && filename != null && ! "".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(getPlaylistSavedBroadcast());
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				savedIntent.putExtra(getFilenameExtra(), filename);
				
				broadcastManager.sendBroadcast(savedIntent);

				// Returning here means the error path below runs only on invalid input or an
				// IOException.
				return;
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field that broadcasts read and persists the status name; commit writes
	 * synchronously, so a getStatus call made after a later broadcast sees the new value. Mode 0
	 * is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES, 0);
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
	 * constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
		if( preferences != null && preferences.contains(STATUS) )
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, "UNKNOWN"));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit load request for this service; a maximum age of 0 accepts a playlist of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String loadPlaylistFilename) {
		Intent intent = new Intent(getLoadAction(), null, context, Audio442484_PlaylistManager.class);
		intent.putExtra(getFilenameExtra(), loadPlaylistFilename);
		intent.putExtra(getMaxAgeMillisExtra(), 0L);

		return intent;
	}

	/**
	 * Each optional extra is omitted when null; the status extra comes from the field, so callers
	 * set the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getErrorBroadcast());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getStatusExtra(), status.name());
		if( filename != null )
			intent.putExtra(getFilenameExtra(), filename);
		if( playlistID != null )
			intent.putExtra(getPlaylistIdExtra(), playlistID);
		broadcastManager.sendBroadcast(intent);
	}
}
