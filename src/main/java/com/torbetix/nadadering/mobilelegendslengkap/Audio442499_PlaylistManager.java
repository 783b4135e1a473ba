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
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio442499_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names below start with this prefix. Extra keys use a different prefix,
	 * without Audio442499, so receivers must not build them from this value.
	 */
	public static String getActionPrefix() {
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.";
	}

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist is shared by every instance of the service and stays set after the
	 * service stops.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * In-memory copy of the status. It is read on the main thread by onDestroy while the worker
	 * thread writes it. getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate. Every broadcast depends on it, and broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio442499_PlaylistManager() {
		super("Audio442499_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// creates the local broadcaster used to report results
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader created by savePlaylist is left alone while the status is SAVING, so a save in
	 * progress is not interrupted. Expanders are always cancelled.
	 */
	@Override
	public void onDestroy() {

		// cancels a pending or running loader unless it is saving
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// cancels any running expander
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}


	/**
	 * Runs on the main thread as soon as the intent arrives, ahead of intents still queued for
	 * onHandleIntent. This lets CANCEL stop the work currently in progress. The intent is still
	 * queued afterwards, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.CANCEL".equals(action)) {
				// Never cleared for this instance, so LOAD and EXPAND intents queued behind a
				// cancel end as cancelled.
				cancelled = true;

				// cancels any running loader
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();

		// Ends with exactly one broadcast: ERROR, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");

			// maximum age defaults to one day
			final long maxAge =
					intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);

			// if no filename specified
			if ((filename == null) || ("".equals(filename))) {
				// broadcast error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Null when the file is stale, missing or unreadable, or when the loader failed or was
			// cancelled.
			final Playlist playlist = loadPlaylist(filename, maxAge);

			// if cancelled or playlist loader or expander cancelled
			if (cancelled
					|| (playlistLoader != null) && playlistLoader.isCancelled()
				|| (playlistExpander != null) && playlistExpander.isCancelled()) {

				// Cancellation is checked before the result, so a playlist that finished loading
				// is dropped and currentPlaylist keeps its old value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				// broadcasts playlist loaded
				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// sets the current playlist
				currentPlaylist = playlist;

				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				broadcaster.sendBroadcast(broadcastIntent);
			}
			else {
				// broadcasts playlist not loaded
				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND. It stays
				// LOADING when the loader failed without an exception.
				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());

				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);

				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// The local copy shadows the static field. The static field is replaced only after
			// expanding succeeds.
			final Playlist currentPlaylist = Audio442499_PlaylistManager.currentPlaylist;

			// if current playlist is not set
			if (currentPlaylist == null) {
				// broadcasts error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, (String) null);
				return;
			}

			// Captured before expanding so that error broadcasts name the playlist that was being
			// expanded.
			final String playlistId = currentPlaylist.id;

			// gets the resource id of the string array of track files
			final int filesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);

			// gets the resource id of the string array of track titles
			final int titlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);

			// gets the resource id of the string array of track descriptions
			final int descriptionsResId =
					intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			// gets the resource id of the string array of track types
			final int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");

			// A null filename passes this test. savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean saveAfterExpanding =
					!("".equals(filename))
							&& intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;

			// if cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			// if there is a playlist to expand
			else if (currentPlaylist != null) {

				// Each of the four resource ids defaults to 0 and must name a string array
				// resource.
				final Resources resources = getResources();

				if (resources != null) {

					// Kept in the field so that a CANCEL handled on the main thread can reach it
					// while tracks are added.
					playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (playlistExpander != null) {

							// gets the string arrays of filename, title, description and tracktype
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.creator = currentPlaylist.creator;
							playlistExpander.info = currentPlaylist.info;
							playlistExpander.annotation = currentPlaylist.annotation;
							playlistExpander.image = currentPlaylist.image;

							// expands playlist
							expandedPlaylist = playlistExpander
									.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
						}
				}
			}

			// if playlist expander cancelled
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				// broadcasts cancelled expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Checked before the result, so a playlist built before the cancel took effect is
				// discarded.
				broadcastError(null, playlistId);
			}
			// if expanded playlist not null
			else if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);

				// broadcasts playlist expanded
				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// sets the current playlist
				Audio442499_PlaylistManager.currentPlaylist = expandedPlaylist;

				broadcastIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

				// Sent before saving, so receivers get the expanded playlist even if the save then
				// fails and reports its own error.
				broadcaster.sendBroadcast(broadcastIntent);

				// if playlist is to be saved after expanding
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				// broadcasts that expanding of playlist was not successful
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.SAVE".equals(action)) {

			// Saves the static currentPlaylist. A null playlist or an empty filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// gets filename to save the playlist to
			final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");

			// saves the current playlist
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename The file to load the playlist from.
	 * @param maxAge The maximum allowed age, in milliseconds, of the playlist. Zero or negative
	 *               values mean no limit.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// A new loader on each call replaces the previous one, so a cancel or onDestroy targets
		// this load.
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		// if playlist loader created
		if (playlistLoader != null) {
			try {
				// Taken before loading so that the time spent loading does not count toward the
				// age.
				final long currentTimeMillis = System.currentTimeMillis();

				// If the loader is cancelled or fails, this returns null without changing the
				// status.
				playlistLoader.load(this, filename);

				// if loader cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// gets lastModified age
				final long age = currentTimeMillis - playlistLoader.timestamp;

				// if playlist is too old
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					setStatus(PlaylistStatus.STALE);
				else {
					// Reached when maxAge is zero or negative, or when the age lies within
					// 0..maxAge. For example, maxAge 86400000 (one day) with a file modified two
					// hours earlier gives age 7200000, which is FRESH. A lastModified later than
					// the timestamp gives a negative age, which counts as STALE when a limit
					// applies.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
			// if error reading cached playlist
			catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the playlist to the specified file.
	 * @param playlist The playlist to save.
	 * @param filename The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces any load loader, so onDestroy finds this save loader and, with the status
			// SAVING, does not cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// broadcasts notification
				final Intent intent = new Intent();

				intent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);

				broadcaster.sendBroadcast(intent);

				return;
			}
			// if error writing playlist
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// broadcasts error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or a write failure.
		broadcastError(filename, null);
	}

	/**
	 * Stores the status of the playlist for subsequent retrieval.
	 * @param status The status of the playlist.
	 */
	private void setStatus(PlaylistStatus status) {

		// Also persisted, so getStatus can report the status from other components after the
		// service has stopped.
		this.status = status;

		// gets the application data shared preferences PlaylistManager file
		final SharedPreferences shared =
				getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor;

		// if we got the preferences file
		if (shared != null) {

			// commit writes synchronously on this worker thread, so a getStatus call made straight
			// afterwards sees the new value.
			editor = shared.edit();

			// if we got the editor
			if (editor != null) {

				// stores the status
				editor.putString("STATUS", status.name());

				// commits the change to file
				editor.commit();
			}
		}
	}

	/**
	 * Returns the status of the playlist.
	 * @return The status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		// The stored name must still match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException. UNKNOWN is returned only when nothing is stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// gets the application data shared preferences PlaylistManager file
		final SharedPreferences shared =
				contextWrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager", Context.MODE_PRIVATE);

		// if we got the shared preferences and they contain a stored status
		if (shared != null && shared.contains("STATUS"))
			// retrieves the status
			status = PlaylistStatus.valueOf(
					shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Returns whether the playlist is being expanded from raw data.
	 * @return Whether the playlist is being expanded from raw data.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the playlist is being loaded or expanded from raw data.
	 * @return Whether the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist is being saved or expanded from raw data.
	 * @return Whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		final PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates intent to load playlist from an input file, with no age limit.
	 * @param context Application context.
	 * @param filename The filename with path of the playlist's data.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 disables the staleness check in loadPlaylist.
		final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.action.LOAD", null, context, Audio442499_PlaylistManager.class);

		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Broadcasts an error together with the current status.
	 * @param filename The filename with path of the playlist's data.
	 * @param playlistId The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();

		intent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442499.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status field, so callers set the status before calling.
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}
}
