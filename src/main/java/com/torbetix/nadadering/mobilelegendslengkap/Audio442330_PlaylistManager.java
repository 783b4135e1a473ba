/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports results to local broadcast receivers. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result only if it is young enough. An expand builds a new
 * playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, optionally saving it afterwards. A save writes the current playlist
 * to a file. The static currentPlaylist is shared across these requests, and every status change
 * is also written to shared preferences so other components can read it through the static query
 * methods.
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

public class Audio442330_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names share this prefix. updateStatus and getStatus also use it, minus
	 * its trailing dot, as the shared-preferences file name.
	 */
	private static final String ACTION_PREFIX =
		"com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This is static, so it outlives any single service instance. The loaded and expanded
	 * broadcasts replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Writes made on one thread must be visible on the
	 * other.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio442330_PlaylistManager() {
		super("Audio442330_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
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
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result. A load cancelled midway reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                    	broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null playlist without a cancel leaves status as set by loadPlaylist,
                        // for example STALE, NOT_FOUND or ERROR_LOADING. The status goes into the
                        // extra so receivers can tell these apart.
                        Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // This branch is reached when the filename is null or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Taking a local snapshot means a later change to the static field cannot swap the
				// source playlist mid-expansion.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String overriddenPlaylistId = origPlaylist.id;
					
					// Missing ids default to 0, so the caller must supply all four resource
					// arrays. These are passed in order to addTracks, which takes filenames,
					// titles, descriptions and types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Because "".equals(null) is false, a null filename still allows
					// saveAfterExpanding. savePlaylist then rejects the null and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist newPlaylist = null;
					// A cancel that arrived before this request started ends it before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
	                    Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.title = origPlaylist.title;
								expander.author = origPlaylist.author;
								expander.description = origPlaylist.description;
								expander.date = origPlaylist.date;
						        newPlaylist = expander.addTracks(filenames, titles, descs, types)
					                .build();
							}
						}
					}
					
					// The cancel check comes after build, because expander.cancel() may be called
					// from the main thread while addTracks runs.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overriddenPlaylistId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the original playlist, while receivers of the
						// broadcast see the new one through currentPlaylist.
						AudioService.onPlaylistExpanded(origPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
	                    // The save runs after the expanded broadcast, so receivers get EXPANDED
	                    // first and then SAVED or an error.
	                    if (saveAfterExpanding) {
	                        savePlaylist(newPlaylist, filename);
	                    }
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, overriddenPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
                
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the age test passes, with status FRESH.
	 * Otherwise status becomes STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or
	 * failed without an exception, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		long now = System.currentTimeMillis();
		if (loader != null) {
			try {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
			        // The age is measured against a time taken before the load began.
			        long playlistAge = now - loader.timestamp;
					// A maxAge of 0 or less disables the check. For example, with maxAge 86400000
					// and a timestamp two days old, playlistAge is 172800000, which is greater
					// than maxAge, so the result is STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
					    playlist = loader.getPlaylist(this);
					    updateStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
		        updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * Replaces the loader field with one wrapping the given playlist. Success sends PLAYLIST_SAVED
     * and returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
        	try {
				loader.save(this, filename);
	            updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
        		return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * currentPlaylist is set before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist already sees the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
	    	Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
	        Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);
    	}
    }
	 
	/**
	 * The status extra is read from the field at call time, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    // The status is persisted so other components can query it via getStatus()
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a getStatus call made right after this returns sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
	 
	/**
	 * Returns UNKNOWN when no status has been stored yet. The file name is built the same way as
	 * in updateStatus, so both read and write the same preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
       	SharedPreferences prefs = contextWrapper.getSharedPreferences(
       		getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	static boolean isExpanding(ContextWrapper context) {
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return (status == PlaylistStatus.SAVING ||
	        status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio442330_PlaylistManager.ACTION_LOAD, null, context, Audio442330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
