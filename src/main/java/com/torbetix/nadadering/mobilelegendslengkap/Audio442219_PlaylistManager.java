/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a cached playlist file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander, and a save writes a playlist back to a file. A
 * successful load or expand is kept in a static field that other code reads through the static
 * getter. Each status change also goes to shared preferences, which the static status queries read
 * from any context, and cancel intents are acted on in onStartCommand so they can reach a job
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
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442219_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by the load and expand paths before they publish a
	 * result.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio442219_PlaylistManager() {
		super("Audio442219_PlaylistManager");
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
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in the loader field, so without this check the
		// save's loader would be marked cancelled.
		if (status != PlaylistStatus.SAVING) {  // a running save is left alone
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// cancel the load
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// invoke the cancel method here
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy; the cancel intent is still queued
			// afterwards and does nothing there.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop yourself
				stopSelf();
			} 
		}
		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//has to be an Intent we're handling here
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// if max age of the the playlist == 0, it doesn't need to be fresh
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// A result is published only if no cancel intent arrived and neither the
					// loader nor the expander reports cancellation; otherwise the error broadcast
					// carries CANCELLED_LOADING and the filename.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent msg = new Intent();
								msg.setAction(Audio442219_PlaylistManager.PLAYLIST_LOADED_MSG);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = newPlaylist;
								msg.putExtra(EXTRA_FILENAME, filename);
								msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(msg);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was
							// cancelled or failed.
							Intent msg = new Intent();
							msg.setAction(Audio442219_PlaylistManager.PLAYLIST_NOT_LOADED_MSG);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(msg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;		
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					Resources rsrc = null;
					// Each of these ids must name a string-array resource for getStringArray
					// below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && (rsrc = getResources()) != null) { 
						// The expander copies the current playlist's id, title and metadata, and
						// the four arrays are passed to addTracks before build produces the new
						// playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = rsrc.getStringArray(filesResId);
							String[] titles = rsrc.getStringArray(titlesResId);
							String[] descriptions = rsrc.getStringArray(descriptionsResId);
							String[] trackTypes = rsrc.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;	
							expander.category = playlist.category;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while
					// addTracks or build is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent msg = new Intent();
								msg.setAction(Audio442219_PlaylistManager.PLAYLIST_EXPANDED_MSG);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(msg);
							}

							// The save runs on the same worker thread after the expanded
							// broadcast, so its saved or error broadcast always follows it.
							if (saveAfter) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}



	/****PRIVATE METHODS****/
	/**
	 * @param filename cached playlist file to load
	 * @param maxAge if the latest version of the playlist is older than this age and
	 * 	maxAge > 0, then a status of STALE will be set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){

		// The loader is stored in the field before load starts, so a cancel can set its state
		// while the file is still being read.
		Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
		loader = playlistLoader;
		Playlist result = null;
		if (playlistLoader != null) {
			try {
				final long time = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed loader leaves the status at LOADING and the method returns
				// null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge of one day (86,400,000 ms) and a timestamp 25 hours
					// old, age is 90,000,000, so the status is STALE and null is returned; a
					// negative age, a timestamp after now, is stale too.
					long age = time - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0L || age > maxAge) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing cache file gets its own status so receivers can tell it apart from a
				// read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {		
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy, seeing SAVING, leaves this save to finish.
			Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader(playlist);
			loader = playlistLoader;
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent msg = new Intent();
				msg.setAction(Audio442219_PlaylistManager.PLAYLIST_SAVED_MSG);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(msg);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		} 
		// Reached when the input is rejected or save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call made right after this sees the new
		// value.
		final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/****STATUS METHODS****/
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string always comes from a PlaylistStatus name written by setStatus, so
			// valueOf can map it back.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	
	
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
		

	/***** INTENT METHODS ****/
	public static String getActionPrefix(){
		// Matches the start of every action string, which all begin with TAG followed by a dot.
		return TAG + ".";
	}

	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442219_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age means a load started this way returns the cached playlist however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The error broadcast always carries the current status name; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(Audio442219_PlaylistManager.ERROR_MSG);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
	}

	/***** CONSTANTS****/
	private static final String TAG = "com.torbetix.nadadering.mobilelegendslengkap.Audio442219.PlaylistManager";
	private static final String ACTION_PREFIX = TAG + ".action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
	/**
	 * Key under which the status name is stored in the preferences file named by TAG.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String BROADCAST_PREFIX = TAG + ".broadcast.";
	public static final String PLAYLIST_LOADED_MSG = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_MSG = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_MSG = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_MSG = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_MSG = BROADCAST_PREFIX + "ERROR";

}
