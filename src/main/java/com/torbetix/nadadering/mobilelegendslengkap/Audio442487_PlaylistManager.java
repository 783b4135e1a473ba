/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the current
 * playlist in a static field that other code can read or replace through the static accessors.
 * onHandleIntent picks a branch by action: LOAD goes through loadPlaylist, EXPAND builds a larger
 * playlist from string-array resources, and SAVE goes through savePlaylist. Each outcome is sent
 * as a local broadcast. Every status change after construction goes through setStatus, which also
 * writes the status name to shared preferences so readStatus and the is* helpers can query it from
 * any context. A CANCEL intent acts on the main thread in onStartCommand, flagging the running
 * loader or expander so the worker's later checks report cancellation instead of a result.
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

public class Audio442487_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.";

	/**
	 * Drops the trailing dot of ACTION_PREFIX to name the shared preferences file that setStatus
	 * writes and readStatus reads.
	 */
	private static final String STORED_DATA_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, while
	 * SAVE and EXPAND read it as their input.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the loader of the current load or save; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, this instance reports
	 * cancellation for the load or expand it is working on.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Lets other code supply the playlist that a later SAVE or EXPAND intent will work on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	public Audio442487_PlaylistManager()
	{
		super(Audio442487_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish while status is SAVING; only a pending or running load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
		{
			// mark the running load or save as cancelled
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here rather than in onHandleIntent, which runs queued intents one at a time,
			// so a cancel can reach a load or expand that is already running. The intent is still
			// queued below, and onHandleIntent ignores it.
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns, so a playlist finished just before the cancel
					// arrived is discarded rather than published.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");

							loadedPlaylist = playlist;

							broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						return;
					}

					// Reached when no playlist came back and nothing was cancelled: not found,
					// stale, I/O error, or a failed load that left status at LOADING. The STATUS
					// extra tells receivers which.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");

					broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared static once so the rest of the branch works on one playlist
				// even if the field is replaced meanwhile.
				final Playlist source = loadedPlaylist;
				if (source != null)
				{
					Playlist expanded = null;
					final String sourceId = source.id;
					final int filesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the source's location and modification time so the
								// expanded playlist is built with the same metadata.
								expander.dirPath = source.dirPath;
								expander.cacheDir = source.cacheDir;
								expander.sourceUrl = source.sourceUrl;
								expander.modified = source.modified;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand or onDestroy while
					// addTracks was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);

						return;
					}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before loadedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);

						if (expanded != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");

							loadedPlaylist = expanded;

							broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// The save runs only after the EXPANDED broadcast, so a failed save
							// sends an ERROR broadcast after receivers have already seen the
							// expansion.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String)null);
				}
			}
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist ends in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.CANCEL".equals(action))
			{
				// function already performed in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A cancelled or failed load returns null without changing status, leaving it at
				// LOADING for the caller's checks.
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					long age = now - fileStore.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE with a null playlist. A timestamp
					// in the future gives a negative age and is also stale. A maxAge of zero or
					// less accepts any age.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
			{
				return;
			}

			try
			{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Storing the status lets readStatus report it from another context; commit writes
		// synchronously, so the value is stored before the next step runs.
		SharedPreferences pref = getSharedPreferences(STORED_DATA_NAME, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", (status.name()));
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(STORED_DATA_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			curStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return curStatus;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, String filename)
	{
		// The explicit component sends the intent to this service; the max age of 0 below disables
		// the staleness check, so any saved playlist loads.
		Intent create = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.LOAD", null, ctx, Audio442487_PlaylistManager.class);
		create.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		create.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0 * DateUtils.DAY_IN_MILLIS);

		return create;
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// Carries the status last set, so receivers can tell a cancel from a load, expand or save
		// error.
		broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
