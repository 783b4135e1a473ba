/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting playlist in a static field shared across the process and reports each
 * outcome as a local broadcast whose action begins with ACTION_PREFIX. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * read it through the static getStatus helpers. Cancel intents are acted on in onStartCommand on
 * the main thread, because queued work would reach onHandleIntent too late. An expand request
 * works on whatever playlist an earlier load left in currentPlaylist, and it can save the result
 * afterwards.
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

public class Audio442220_PlaylistManager extends IntentService {
	
	/**
	 * Suffixes that are appended to ACTION_PREFIX to form the full broadcast actions that
	 * receivers must match.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	/**
	 * Replaced only after a successful load or expand, and directly through setCurrentPlaylist;
	 * the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		Audio442220_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Assigned in onCreate, which the framework runs before any onHandleIntent call, so every
	 * broadcast path can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();		
		
		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the load path checks it after loading, and the expand path
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader holds the saver that savePlaylist created, so it
		// is left alone; only a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();			
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here, before queuing, because the worker would only reach it after
		// the running request finished.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// this call triggers onDestroy()
				stopSelf();
			}
		}
		// The intent is still queued, cancel included; onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so that anything polling getStatus sees LOADING
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, the maximum age is 24*60*60*1000 = 86,400,000 ms.
            	// createLoadIntent passes 0, which turns the age check in loadPlaylist off.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	// A missing or empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		Intent bcast;
            		Playlist newplaylist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation can come from the flag, from the loader's own state, or from an
            		// expander left by an earlier expand request.
            		if (cancelled || (loader != null && loader.isCancelled()) ||
            				(expander != null && expander.isCancelled())) {
            		    setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
            			// A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
            			// or the loader failed; EXTRA_STATUS carries that status to receivers.
            			if (newplaylist != null) {
            				if (newplaylist != null) {
                                bcast = new Intent();
                                bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = newplaylist;
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                				broadcastManager.sendBroadcast(bcast);
        					}
            			} else {
                            bcast = new Intent();
                            bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
            				broadcastManager.sendBroadcast(bcast);
            			}
            		}
            	} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a playlist already loaded or set; without one it falls through
            	// to ERROR_EXPANDING with neither a filename nor an id.
            	Playlist playlist = currentPlaylist;
            	Playlist newplaylist = null;
            	String playlistid = null;
            	if (playlist != null) {
            		playlistid = playlist.id;
                	// Each resource id defaults to 0 when absent, so a caller must supply all four
                	// array ids for getStringArray to find them.
                	final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename disables saving. A null filename passes this test, but
            		// savePlaylist then rejects it and reports ERROR_SAVING.
            		boolean saveNewPlaylist = "".equals(filename) ? false :
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// A cancel that arrived before expansion started ends the request here,
            		// without building anything.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
            			// Load arrays
    	                Resources r = getResources();
    	                if (r != null) {
    	                	// Create playlist expander
    	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	                	if (expander != null) {
        	                	String[] files = r.getStringArray(filesArrayResourceId);
        	                	String[] titles = r.getStringArray(titlesArrayResourceId);
        	    	            String[] descriptions = r.getStringArray(descriptionsArrayResourceId);
        	    	            String[] trackTypes = r.getStringArray(trackTypesArrayResourceId);
        	    	            expander.source = playlist.source;
        	    	            expander.author = playlist.author;
        	    	            expander.category = playlist.category;
        	    	            expander.imageUrl = playlist.imageUrl;
        	    	    		// Expand playlist
    	    	    			newplaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	                	}
    	                }
            		}
    	                
	                Intent bcast;
        			// The expander may have been cancelled from onStartCommand or onDestroy while
        			// addTracks was running.
        			if (expander != null && expander.isCancelled()) {
        				// Cancel
              		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistid);
        			} else if (newplaylist != null) {
        			    setStatus(PlaylistStatus.EXPANDED);
        				AudioService.onPlaylistExpanded(playlist);
        				if (newplaylist != null) {
                            bcast = new Intent();
                            bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newplaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
            				broadcastManager.sendBroadcast(bcast);
        				}
            			// The save runs after the EXPANDED broadcast, so the status moves from
            			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            			if (saveNewPlaylist) {
            				savePlaylist(newplaylist, filename);
            			}
        			} else {
        			    setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistid);
        			}
            	} else {
    			    setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is current; a null playlist or filename leads to
            	// ERROR_SAVING and an error broadcast.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
	}

	/**
	 * Returns the loaded playlist only when the load finished without cancel or failure and the
	 * file is fresh; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
                // The time is taken before the load, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
	        	loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				// nothing loaded
    			} else {
    			    // Age? 
    			    long delta = now - loader.timestamp;
	                // Example: with a maximum of 86,400,000 ms and a timestamp 25 hours old, delta
	                // is 90,000,000, so the file is STALE and null is returned. A future timestamp
	                // gives a negative delta and is also stale, and a maximum of 0 or less skips
	                // the check.
	                if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
		        		playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
	                }
    			}
	        } catch (FileNotFoundException ex) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	            ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
	
	/**
	 * Stores the saver in the loader field after setting SAVING, so that onDestroy sees that
	 * status and does not cancel the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
		        	loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
	                Intent bcast = new Intent();
	                bcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
	                bcast.addCategory(Intent.CATEGORY_DEFAULT);
	                bcast.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(bcast);
	        		// Only a successful save returns here; every rejected argument or IOException
	        		// falls through to the error report below.
	        		return;
		        } catch (IOException ex) {
		            ex.printStackTrace();
		        }
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442220.PlaylistManager.";
    
    //
	//---- Status --------------------------------------------------------------------------------
	//
	
    private static final String PM_PREFERENCES = "com.torbetix.nadadering.mobilelegendslengkap.Audio442220.PlaylistManager";
	private static final String PREFKEY_STATUS = "STATUS";
	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFKEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
	//
	//---- Intents --------------------------------------------------------------------------------
	//
	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	// Action: LOAD parameters
	public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	/**
	 * Private, so within this class only createLoadIntent sets it.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	// Action: EXPAND parameters
	public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    //
    //---- Shortcut --------------------------------------------------------------------------------
    //
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio442220_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    //
    //---- Broadcast --------------------------------------------------------------------------------
    //

    private void broadcastError(String filename, String playlistid) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(bcast);
    }

	public Audio442220_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio442220_PlaylistManager");
	}

    /**
     * Receivers combine this prefix with the broadcast suffixes to build the actions they listen
     * for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
