/*
 * Runs playlist work (loading from a file, adding tracks from string-array resources, and saving)
 * one intent at a time on the IntentService worker thread. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so other components can poll it through the static
 * helpers, and reports its outcome as a local broadcast. A loaded or expanded playlist is handed
 * on through the static sharedPlaylist, so an expand or save works only after an earlier load or
 * expand, or a setSharedPlaylist call, has filled it. Cancellation comes in through onStartCommand
 * on the main thread and sets a flag and the state of the current loader or expander, which the
 * worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442250_PlaylistManager extends IntentService {

	// The last loaded or expanded playlist, shared with the receivers of the broadcasts.
	private static Playlist sharedPlaylist = null;

	/**
	 * Lets other code seed the playlist that a later expand or save intent will use, since neither
	 * of them takes a playlist from the intent.
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; updateStatus keeps it equal to the value stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent loader or expander, replaced by each load, save or expand, and kept in
	 * fields so the main thread can cancel the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by the load and expand branches before or after their
	 * work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio442250_PlaylistManager() {
		super("Audio442250_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	public void onDestroy() {
		// Skipped while saving because savePlaylist also keeps its loader in this field, so
		// destroying the service does not abort a save in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while an earlier
   * intent is still inside onHandleIntent; the literal matches ACTION_CANCEL, and the intent still
   * goes to super, where onHandleIntent ignores it.
   */
  public int onStartCommand(Intent i, int i2, int i3)
  {
    if ((i != null) &&
      ("com.torbetix.nadadering.mobilelegendslengkap.Audio442250.PlaylistManager.action.CANCEL".equals(i.getAction())))
    {
    	cancelled = true;
    	if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(i, i2, i3);
  }

  protected void onHandleIntent(Intent i) {
		Playlist p = null;

		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING; with a null filename the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAge);
					// A cancel is reported even when a playlist was loaded; a leftover expander
					// from an earlier expand intent also counts if it was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (p != null) {
						if (p != null) {
							Intent intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Share the playlist through the static field
							sharedPlaylist = p;
							// Also add certain key info into the broadcast Intent
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							// Send locally, using Support-v4 Intent mechanism
							broadcastManager.sendBroadcast(intent);
						}

					} else {
						// Reached when loadPlaylist returned null without a cancel, for example
						// STALE, NOT_FOUND or ERROR_LOADING; the status extra lets receivers tell
						// which.
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist original = sharedPlaylist;
				if (original == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				// A missing extra gives 0, which is not a valid resource ID, so callers must
				// supply all four IDs for getStringArray to succeed.
				int filesId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false, but
				// savePlaylist then rejects it and broadcasts ERROR_SAVING.
				boolean save = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				Resources r;

				if(cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					p = null;
					return;
				} else if(original != null && (r = getResources()) != null) {
					// The expander takes the original id and name plus its folder, artist, album
					// and genre, so the expanded playlist keeps the same id.
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if (expander != null) {
						String[] filenames = r.getStringArray(filesId);
						String[] titles = r.getStringArray(titlesId);
						String[] descriptions = r.getStringArray(descriptionsId);
						String[] trackTypes = r.getStringArray(trackTypesId);
						expander.folder = original.folder;
						expander.artist = original.artist;
						expander.album = original.album;
						expander.genre = original.genre;
						p = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
					
				}
				// Errors are reported with the original playlist id saved before the work, not
				// with a filename.
				if(expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (p != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					if (p != null) {
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Share the playlist through the static field
						sharedPlaylist = p;
						// Also add certain key info into the broadcast Intent
						intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						// Send locally, using Support-v4 Intent mechanism
						broadcastManager.sendBroadcast(intent);
					}
					// Saving comes after the expanded broadcast, so receivers get the new playlist
					// even if writing the file then fails and sends its own error.
					if (save) {
						savePlaylist(p, filename);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been shared yet, p is null and savePlaylist broadcasts
				// ERROR_SAVING.
				this.updateStatus(PlaylistStatus.SAVING);
				p = sharedPlaylist;
				String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, onStartCommand handles cancelling
			}
		}
	}

	/**
	 * Returns null unless the file loads without failure or cancel and is fresh enough. The loader
	 * is stored in the field before load so onStartCommand can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// nothing is built when the loader was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86400000 and a loader timestamp two days earlier, elapsed is
					// 172800000, which exceeds maxAge and gives STALE. A negative elapsed also
					// counts as stale, and a maxAge of 0 skips the check.
					long elapsed = timestamp - loader.timestamp;
					if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
						// file is stale
						updateStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Also add certain key info into the broadcast Intent
				intent.putExtra(EXTRA_FILENAME, filename);
				// Send locally, using Support-v4 Intent mechanism
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException eio) {
				// ignore... we'll fall through to error broadcast
				eio.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns getStatus in another component sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusName);
		}
		return returnStatus;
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

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests the age only when
	 * maxAge is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				com.torbetix.nadadering.mobilelegendslengkap.Audio442250_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age
		return intent;
	}

	/**
	 * Sends the current status field, so callers set the error status with updateStatus first;
	 * null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A compile-time constant, so it is ready when the action fields below call getActionPrefix
	 * during class initialisation; the extra keys use a different prefix without the Audio442250
	 * part.
	 */
	private static final String PACKAGE_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442250";
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}
	
	/**
	 * Name of the private preferences file that holds the shared status under the key
	 * PREFS_STATUS.
	 */
	protected static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME + ".PlaylistManager";
	protected static final String PREFS_STATUS = "STATUS";
	
	// Actions for PUBLIC
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Parameters for ACTION_LOAD public intents
	public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Result parameters of the broadcasts
	public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	// Parameters for ACTION_EXPAND public intents
	public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
