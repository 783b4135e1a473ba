/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving to a file) on the single worker thread of an IntentService, one queued intent at a time.
 * Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. The last loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE read, so a LOAD or EXPAND must succeed before they have
 * anything to work on. Each status change is also written to shared preferences, so other
 * components can query it through getStatus without binding to the service.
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

public class Audio442498_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the latest status under the key "STATUS"; setStatus writes it
	 * and getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442498.PlaylistManager";

	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442498.PlaylistManager.";
	
	private static final String BROADCAST_ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442498.PlaylistManager.broadcast.";
	/**
	 * Public because the broadcast extras (filename, playlist id, status) are keyed with strings
	 * built from this prefix, and receivers must match them exactly.
	 */
	public static final String BROADCAST_EXTRAS_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String KEY_FILENAME = BROADCAST_EXTRAS_PREFIX + "FILENAME";
	private static final String KEY_PLAYLIST_ID = BROADCAST_EXTRAS_PREFIX + "PLAYLIST_ID";
	private static final String KEY_FILES_RES_ID = BROADCAST_EXTRAS_PREFIX + "FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = BROADCAST_EXTRAS_PREFIX + "TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = BROADCAST_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = BROADCAST_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = BROADCAST_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String KEY_MAX_AGE_MILLISECS = BROADCAST_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_STATUS = BROADCAST_EXTRAS_PREFIX + "STATUS";
	
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always supplies 0, which
	 * turns the staleness check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

	/**
	 * Static so it outlives each service instance; it is replaced after a successful load or
	 * expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * true if user has requested that we cancel an ongoing operation,
	 * otherwise false
	 */
	private volatile boolean cancelled;
		
	public Audio442498_PlaylistManager() {
		super("Audio442498_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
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
		// While saving, the loader field holds the save loader, so this check leaves an
		// in-progress save running when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	String action = intent.getAction();
        	// Cancel is acted on here, on the main thread, because onHandleIntent only sees
        	// intents after the current one finishes; the flags set here reach the operation that
        	// is already running.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		
        		if (expander != null) {
        			expander.cancel();
        		}
        		
        		// Stop service.
        		stopSelf();
        		
        	}
        }
        // Passing the intent on lets IntentService queue it, so a CANCEL also reaches
        // onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Resources r = null;
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Written before any work so that components polling getStatus see LOADING for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(KEY_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast carries no filename extra when the filename is null.
				if ( (filename == null) || "".equals(filename) ) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
				
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even if loadPlaylist returned a playlist.
					if (!cancelled &&
							((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !expander.isCancelled()) ) {
						
						if (playlist != null) {
							
			        		if (playlist != null) {
			        			// Broadcast information about the loaded playlist
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// Make new playlist accessible through getCurrentPlaylist()
			        			currentPlaylist = playlist;
			        			broadcastIntent.putExtra(KEY_FILENAME, filename);
			        			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
			    				broadcastManager.sendBroadcast(broadcastIntent);
			    	        }
			        		
						} else {
							// Playlist was not loaded
		        			Intent broadcastIntent = new Intent();
		        			// Status here is STALE, NOT_FOUND or ERROR_LOADING.
		        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The status extra lets receivers tell STALE from NOT_FOUND or
		        			// ERROR_LOADING, all of which arrive as the same action.
		        			broadcastIntent.putExtra(KEY_STATUS, status.name());
		        			broadcastIntent.putExtra(KEY_FILENAME, filename);
		    				broadcastManager.sendBroadcast(broadcastIntent);
						}
					
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last successful load or expand stored; with
				// none, the outer else reports ERROR_EXPANDING without ids.
				final Playlist playlist = currentPlaylist;
				String playlistTitle = null;
				
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistTitle = playlist.id;
					// Load AudioItems into existing playlist (using PlaylistExpander)
					
					final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(KEY_FILENAME);
					
					// A null filename passes the empty check, so with the save flag set
					// savePlaylist still runs, rejects the null name and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					
					} else {
									
						if (playlist != null) {
							r = getResources();
							if (r != null) {
								
								// The expander starts from the current playlist's id and name, and
								// the next lines copy its remaining metadata, so the expanded
								// playlist keeps the same identity.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									
									String[] defaultFiles = r.getStringArray(filesResId);
					        		String[] defaultTitles = r.getStringArray(titlesResId);
					        		String[] defaultDescriptions = r.getStringArray(descriptionsResId);
					        		String[] defaultTrackTypes = r.getStringArray(trackTypesResId);
					        		
					        		expander.description = playlist.description;
					        		expander.version = playlist.version;
					        		expander.author = playlist.author;
					        		expander.language = playlist.language;
					        		
					        		// The four arrays are passed in the order they were read:
					        		// files, titles, descriptions, track types.
					        		expandedPlaylist = expander.addTracks(defaultFiles, defaultTitles,
					        				defaultDescriptions, defaultTrackTypes).build();
					        		
								}
								
				    		}
				    		
						}
					}
															
					// Cancellation is checked first, so an expander cancelled mid-build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTitle);
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Make playlist with un-expanded AudioItems available in AudioService class
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
		        			// Broadcast
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    	        }
		        		
						// Saving comes after the EXPANDED broadcast, so receivers get the expanded
						// notice before any saved or error notice.
						if (saveAfterExpanding) {
		        			savePlaylist(expandedPlaylist, filename);
		        		}
		        		
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTitle);
					}
				
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename makes savePlaylist broadcast
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(KEY_FILENAME);
				
				// Save playlist
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand(); nothing to do here.
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded without failure or cancellation and is fresh
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    	
	    	try {
	    		long currentTimeMillis = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			
	    			long age = currentTimeMillis - loader.timestamp;
	    			// With maxAgeMillis 86400000 and a file timestamp 25 hours old, age is
	    			// 90000000, so status becomes STALE and null is returned; a timestamp in the
	    			// future gives a negative age and is also stale; maxAgeMillis 0 skips the
	    			// test.
	    			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = loader.getPlaylist(this);
	    				
	    				setStatus(PlaylistStatus.FRESH);
	    			
	    				// Make playlist available in AudioService
	    	    		AudioService.onPlaylistLoaded(playlist);
	    			}
	    			
	    		}
	    		
	    		// When the loader was cancelled, status stays LOADING here and onHandleIntent sets
	    		// CANCELLED_LOADING.
	    		if (!loader.isCancelled() && loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		
	    	} catch (FileNotFoundException e) {
	    		// Caught ahead of IOException because FileNotFoundException is its subclass, which
	    		// keeps NOT_FOUND separate from ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
    	
    	}

        return playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it, then broadcasts SAVED with the filename,
	 * or sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean result;

		if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
			
			result = false;
			
		} else {
			setStatus(PlaylistStatus.SAVING);
		
			// Replacing the loader field means a CANCEL arriving during the save acts on this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
			try {
				// Save playlist
				
				loader.save(this, filename);
				
				result = true;
				
				setStatus(PlaylistStatus.SAVED);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				result = false;
				
			}
			} else {
				return;
			}
		}
		
		if (result) {
			// Broadcast that the playlist was saved
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(KEY_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
					
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows a status change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
	    if (pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	}
	    }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the value may come from an earlier run
	 * because it lives in preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
	    if ((pref != null) && pref.contains("STATUS")) {
	    	String statusName = pref.getString("STATUS",
	    			PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusName);
	    }
	    
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Max age 0 means any file that loads without error is accepted, however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio442498_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Reads the status field, so callers set the failure status first; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast the current status with the affected file and playlist, if known
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(KEY_STATUS, status.name());
		
		if (filename != null) {
		broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		
		if (playlistId != null) {
		broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	/**
	 * Exposes the prefix shared by the LOAD, EXPAND, CANCEL and SAVE actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
