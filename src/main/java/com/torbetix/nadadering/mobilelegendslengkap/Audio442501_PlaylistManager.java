/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a fuller playlist from the cached one plus four
 * string-array resources, and SAVE writes the cached playlist to a file. Results go out as local
 * broadcasts under the prefix from getActionPrefix(). Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through readStatus. The static
 * cachedPlaylist links the actions: a successful load or expand stores its result there, and
 * EXPAND and SAVE read it, so they need a prior LOAD, EXPAND or setCachedPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio442501_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and threads. It is written by setCachedPlaylist and by the
	 * loaded and expanded broadcasts, read by EXPAND and SAVE, and null until one of those writers
	 * runs.
	 */
	private static Playlist cachedPlaylist;

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * The trailing dot lets callers append names such as "action.LOAD"; setStatus and readStatus
	 * strip it again to name the preferences file.
	 */
	public static String getActionPrefix() {
		return  "com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager" + ".";
	}

	/**
	 * Volatile because the worker thread assigns these in loadFromFile, savePlaylist and EXPAND,
	 * while onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy uses it to leave a save running, and
	 * the error and not-loaded broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio442501_PlaylistManager() {
		super("Audio442501_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created in onCreate, which runs before any start request, so the broadcast methods use
		// it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left running. Only a pending or running load is marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader loader = this.loader;
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		Playlist.PlaylistExpander expander = this.expander;
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				cancelled = true;

				Playlist.PlaylistLoader loader = this.loader;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				Playlist.PlaylistExpander expander = this.expander;
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME");
				// Falls back to one day (86,400,000 ms) when the extra is absent; createLoadIntent
				// always puts 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist;
				// A null or empty name is rejected before any loader is made; when the name is
				// null the error broadcast carries no FILENAME extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadFromFile(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over a result: even if a playlist came back, a cancel flag on
				// the service, the loader or the expander turns it into CANCELLED_LOADING. The
				// expander checked here may be one left from an earlier EXPAND on this instance.
				boolean failedByCancellation = cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled());
				if (failedByCancellation) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Here status holds what loadFromFile recorded, such as STALE, NOT_FOUND or
					// ERROR_LOADING, and that name goes out in the STATUS extra.
					broadcastPlaylistNotLoaded(filename);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the whole expansion works on one playlist reference
				// even if cachedPlaylist is replaced meanwhile.
				Playlist intermediatePlaylist = cachedPlaylist;
				Playlist expandedPlaylist = null;
				String intermediatePlaylistId = null;

				if (intermediatePlaylist != null) {

					intermediatePlaylistId = intermediatePlaylist.id;

					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME");
					// Saves only when asked and the name is not empty; a null name passes this
					// test, and savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylist.id);
						return;
					} else if (intermediatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so onStartCommand and onDestroy
							// can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(intermediatePlaylist.id, intermediatePlaylist.name);
							if (expander != null) {
								// An id with no string array behind it, such as the default 0,
								// makes getStringArray throw Resources.NotFoundException.
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// carry the intermediate playlist's properties over to the expanded one
								expander.attributes = intermediatePlaylist.attributes;
								expander.extras = intermediatePlaylist.extras;
								expander.options = intermediatePlaylist.options;
								expander.settings = intermediatePlaylist.settings;

								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander can be cancelled from the main thread while building. This check
					// comes first so that no EXPANDED status or broadcast follows a cancel.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intermediatePlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the intermediate playlist before the
						// broadcast, and the broadcast then replaces cachedPlaylist with the
						// expanded one.
						AudioService.onPlaylistExpanded(intermediatePlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving runs after the EXPANDED broadcast, so listeners see the expansion
						// first and then get a separate PLAYLIST_SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, intermediatePlaylistId);
					}
				} else {
					// With no cached playlist there is nothing to expand, so the error goes out
					// with neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME");
				// Saves whatever cachedPlaylist holds at this moment; when it is null,
				// savePlaylist records ERROR_SAVING.
				savePlaylist(cachedPlaylist, filename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh. Every other outcome returns null and
	 * leaves the reason in status: ERROR_LOADING on failure or IOException, NOT_FOUND for a
	 * missing file, STALE when too old, and an unchanged LOADING when the loader was cancelled.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long timeStart = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long cachedPlaylistAge = timeStart - loader.timestamp;

				// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before
				// timeStart, the age is 90,000,000 and the file is stale. A timestamp later than
				// timeStart gives a negative age, which is also stale, and a maxAgeMillis of 0 or
				// less accepts any age.
				boolean isStale = maxAgeMillis > 0 && (cachedPlaylistAge < 0 || cachedPlaylistAge > maxAgeMillis);
				if (isStale) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Replacing the loader field lets onDestroy see a saving loader and, since status is SAVING,
	 * leave it running. A null playlist, a null or empty name, or an IOException all end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Starts as failed so that an IOException from save falls through to the error branch
			// below.
			boolean failed = true;
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					failed = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (failed) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value before
	 * the next step runs. Callers set the status before broadcasting, because the broadcasts copy
	 * status.name().
	 */
	private void setStatus(PlaylistStatus statusCode) {

		status = statusCode;

		// The preferences file is named after the action prefix minus its trailing dot, the same
		// name readStatus uses; mode 0 is MODE_PRIVATE.
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", statusCode.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status last stored by setStatus from any component with a context, and returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			statusCode = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return statusCode;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 makes loadFromFile accept
	 * the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio442501_PlaylistManager.class);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME", filename);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//
	// Broadcasting-related methods:
	//

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		// Stores the playlist in cachedPlaylist before sending, so a receiver that reacts by
		// starting EXPAND or SAVE finds it there.
		if (playlist != null) {

			Intent intent = new Intent();

			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			cachedPlaylist = playlist;
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME", filename);
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {

			Intent intent = new Intent();

			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the intermediate one in the cache, so a later SAVE
			// writes the expanded version.
			cachedPlaylist = playlist;
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {

		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {

		// Sent for every failure and cancel; the STATUS extra tells them apart, and FILENAME or
		// PLAYLIST_ID is added only when non-null.
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}
}
