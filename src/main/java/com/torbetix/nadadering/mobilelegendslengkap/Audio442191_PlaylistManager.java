/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name. A
 * load reads a file through a Playlist.PlaylistLoader and keeps the result only if the file's
 * timestamp is within a maximum age. An expand builds a new playlist from the current one plus
 * four resource string arrays, and can then save it; a save writes the current playlist. The
 * latest result lives in the static currentPlaylist, and every status change is persisted to
 * shared preferences so other components can poll it through getStatus. Cancel intents are handled
 * on the main thread in onStartCommand, which sets flags the worker checks after each step.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio442191_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; replaced on each successful load or expand
	 * broadcast, and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	// Use volatile so the value is not cached
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned on the worker thread by the expand branch and read from the main thread by
     * onStartCommand and onDestroy, which cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset, so it stays true for the rest of this service
     * instance and makes later load and expand requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last written by setStatus; its name fills EXTRA_STATUS in the not-loaded and
     * error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio442191_PlaylistManager() {
		super("Audio442191_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the saver, so it is left to finish its write; only a running
		// expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a cancel takes effect while
	    // the worker is still busy. The intent still goes to super and reaches onHandleIntent,
	    // where CANCEL does nothing.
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !("".equals(filename))) {

					// A cancel during the load is detected only after this returns, by checking
					// the flag and both workers; then CANCELLED_LOADING replaces whatever status
					// loadPlaylist set, even if it returned a playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					
					// Cancelled?
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						// Success?
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} // Not loaded
						else {
							// The status set inside loadPlaylist, such as STALE or NOT_FOUND,
							// travels with this broadcast as the reason.
							broadcastPlaylistNotLoaded(filename);
						}
					} // Cancelled, then broadcast error
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} // No filename specified
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a replacement of the static field during expansion
				// does not switch the source playlist midway.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// All four resource ids default to 0, so the caller must supply each one for
					// getStringArray to find its array.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the flag and a filename that is not empty. A null filename passes
					// this test; savePlaylist then rejects it and reports ERROR_SAVING after the
					// expanded broadcast.
					final boolean saveAfterExpanding = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} // Otherwise, expand
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so a cancel from the main thread
							// can reach it during addTracks and build.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								final String[] names = resources.getStringArray(namesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;

								newPlaylist = expander.addTracks(files, names, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancelled?
					if ((expander != null) && expander.isCancelled()) {
						// Checked before newPlaylist, so a cancel wins even when build still
						// returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} // Success?
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						// The broadcast runs first, so listeners get EXPANDED before SAVED, and it
						// also makes newPlaylist the current playlist.
						broadcastPlaylistExpanded(filename, newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} // Then we consider it an error
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} // No playlist to expand
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; a null playlist or empty filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}
	
	/**
	 * Returns the loaded playlist only when the load succeeds and the age check passes; otherwise
	 * it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist tempPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Age is measured from the time of the request. Example: maximum one day
				// (86,400,000 ms), file timestamp two hours earlier gives age 7,200,000, which is
				// within the limit, so FRESH. A timestamp in the future gives a negative age and
				// counts as STALE unless the maximum is 0 or less.
				final long lastLoadedTimestamp = System.currentTimeMillis();
				loader.load(Audio442191_PlaylistManager.this, filename);
				
				// A cancelled loader that did not fail matches neither branch, leaving status at
				// LOADING and returning null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check to see whether we are within limits
					// A non-positive maximum age always loads
					final long age = lastLoadedTimestamp - loader.timestamp;
					if ((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds))) {
						tempPlaylist = loader.getPlaylist(Audio442191_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(tempPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before sending so receivers that call getCurrentPlaylist find the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this status name to tell a stale file from a missing or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the saver, which is why onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio442191_PlaylistManager.this, filename);
				// Reached only if save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Skips the shared error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Each extra is added only when known, so receivers must treat a missing one as unknown.
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (id != null) {intent.putExtra(EXTRA_PLAYLIST_ID, id);}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so once this returns, getStatus in
	 * another component reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. The stored value stays until the next
	 * setStatus, even across service instances.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get preferences
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 makes the load accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(context, Audio442191_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The same string also names the shared preferences file.
	 */
	public static String getActionPrefix() {return AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX;
	}
	
	/** Preferences */
	private static final String PREFS_NAME = getActionPrefix();
	/**
	 * Action and broadcast names derive from this prefix, while the extras use their own fixed
	 * prefix.
	 */
	private static final String AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442191.PlaylistManager.";
	private static final String AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX = AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = AUDIO442191_PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = AUDIO442191_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
}
