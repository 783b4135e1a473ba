/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and checks its age. EXPAND builds a larger playlist from the current one plus
 * string-array resources, and can save it afterwards. SAVE writes the current playlist to a file.
 * CANCEL is handled separately on the main thread in onStartCommand, so it can interrupt a running
 * job. The static currentPlaylist is the result passed from one job to the next. Each step of
 * progress is stored in SharedPreferences so the static status helpers can read it from any
 * context, and outcomes go out as local broadcasts.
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

public class Audio442193_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which Android runs before any intent reaches onHandleIntent, so every
	 * broadcast below has a manager to use.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by CANCEL and read by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio442193_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio442193_PlaylistManager.class.getSimpleName());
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
		// During SAVING the loader field holds the loader that is writing the file (see
		// savePlaylist), so it is not marked cancelled.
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
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.CANCEL".equals(action)) {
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
			// LOAD
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 24*3600*1000 = 86,400,000 ms. loadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError adds the filename only when it is non-null, so a null
					// filename sends just the ERROR status.
					broadcastError(filename, null);
				}
				else { 
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a load that finished but was
					// cancelled is discarded and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND
						// or ERROR_LOADING, or still LOADING when the loader reported failure
						// without throwing.
						broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// EXPAND
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of these four extras must name a string-array resource, because all
					// four are passed to getStringArray below.
					final int trackFilesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. If the flag is set,
					// savePlaylist then rejects the null and reports ERROR_SAVING after the
					// EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					// A CANCEL that arrived before expansion started ends the job before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							// Stored in the field so that a CANCEL or onDestroy can cancel it
							// while addTracks is running.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] audioFiles = appResources.getStringArray(trackFilesResId);
								String[] audioTitles = appResources.getStringArray(trackTitlesResId);
								String[] audioDescriptions = appResources.getStringArray(trackDescriptionsResId);
								String[] trackTypes = appResources.getStringArray(trackTypesResId);
								// set the base url
								expander.baseUrl = playlist.baseUrl;
								// set the owner name
								expander.ownerName = playlist.ownerName;
								// set the cover url
								expander.coverUrl = playlist.coverUrl;
								// set the updated date
								expander.updatedAt = playlist.updatedAt;
								// expand the playlist
								expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes).build();							
							}
						}
					}					
					// A cancelled expander takes priority over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}					
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// save if expanding
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when nothing has been loaded or set, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// SAVE
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.SAVE".equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded the playlist is null, and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,filename);
			}
			// CANCEL is handled in onStartCommand
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.CANCEL".equals(action)){}
		}
	}
		
	/**
	 * Returns a playlist only when loading succeeds and it is fresh enough. Every other outcome
	 * returns null with the status set to explain why. The loader field is replaced so a CANCEL
	 * can reach this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less accepts any age. A negative age (a timestamp after now)
					// counts as stale. Example: with the 86,400,000 ms default and a file saved 25
					// h ago, the age is 90,000,000, so the status is STALE and the method returns
					// null.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The return skips the error path below. Any failed precondition or IOException
				// falls through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored value rather than a live instance, so callers need no reference to the
	 * service. It returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.action.LOAD", null, context, Audio442193_PlaylistManager.class);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check, so any saved file that loads is treated
		// as FRESH.
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which stage failed, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The action and broadcast strings used above all start with this prefix. The extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442193.PlaylistManager.";
	}
}
