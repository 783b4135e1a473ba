/*
 * A background service that loads, expands and saves playlists, handling one queued intent at a
 * time on a worker thread. It reports progress as a PlaylistStatus, which it writes to
 * SharedPreferences so other components can poll it through readStatus and its helpers, and it
 * reports results as local broadcasts. A load reads a file through a Playlist.PlaylistLoader and
 * keeps a fresh result in the static lastPlaylist. An expand builds a new playlist from
 * lastPlaylist plus tracks named in string-array resources, and can save it afterwards. A save
 * writes lastPlaylist to a file, and cancel intents reach the running loader or expander from the
 * main thread.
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

public class Audio442486_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the persisted status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String OPERATION_LOAD = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String OPERATION_SAVE = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.SAVE";
	
	private static final String OPERATION_EXPAND = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String OPERATION_CANCEL = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}
	
	/**
	 * These fields hold the job currently running on the worker thread. They are volatile because
	 * onStartCommand and onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent and never cleared in this class, so once it is set, any later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled ;
	/**
	 * Shared across service instances and the package. Load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist lastPlaylist;
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	public Audio442486_PlaylistManager()
	{
		super("Audio442486_PlaylistManager");
		// This status is held only in memory. The preferences keep whatever an earlier instance
		// wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled unless a save is in progress, so a save's
		// loader is not interrupted. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is still running. The cancel intent is still passed to super and later
		// arrives at onHandleIntent, where it does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (OPERATION_CANCEL.equals(action))
			{
				cancelled = true ;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				this.stopSelf();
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
			
			if (OPERATION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms. A value of 0,
				// as createLoadIntent sends, turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after loadPlaylist returns, so a load cancelled late
					// is reported as CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Without cancellation, a null playlist leaves the status at NOT_FOUND,
						// STALE or ERROR_LOADING. If the loader failed without throwing, it stays
						// at LOADING, so receivers can tell these cases apart from EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast because the intent carries only the id.
							// Receivers fetch the playlist itself through getLastPlaylist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (OPERATION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works from whatever the last load or expand left behind. Null means no playlist
				// is available.
				final Playlist srcPlaylist = lastPlaylist;
				
				if (srcPlaylist != null)
				{
					final String playlistId = srcPlaylist.id;
					Playlist destPlaylist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty check here. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field before the tracks are added, so a cancel
							// arriving during expansion can reach it.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							
							if (expander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the source metadata so the expanded playlist keeps it.
								expander.description = srcPlaylist.description;
								expander.author = srcPlaylist.author;
								expander.artwork = srcPlaylist.artwork;
								expander.website = srcPlaylist.website;
								
								destPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes priority over any built result. playlistId was
					// captured from the source, so it can be reported on every failure path.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (destPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(srcPlaylist);
						
						if (destPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later save or expand uses the
							// expanded result.
							lastPlaylist = destPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfter)
						{
							// Runs after the EXPANDED broadcast, so receivers see the expansion
							// first and then a SAVED or error broadcast.
							savePlaylist(destPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (OPERATION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no
				// lastPlaylist or no filename.
				savePlaylist(lastPlaylist, filename);
			}
			else if (OPERATION_CANCEL.equals(action))
			{
				// This is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and passes the age
	 * check. Otherwise it returns null with the status showing why. The loader is kept in the
	 * field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					
					// With a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before now,
					// the age is too great and the status becomes STALE. A timestamp in the future
					// gives a negative age, which is also stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException exception)
			{
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. Missing input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader. While the status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returns early so the error path below is skipped.
				return;
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call that runs afterwards sees the new value.
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		
		if (settings != null)
		{
	        final SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null)
	        {
	        	editor.putString(KEY_STATUS, status.name());
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    
	    if (settings != null && settings.contains(KEY_STATUS))
	    {
	    	final String name = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(name);
	    }
	    
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent that targets this service with the LOAD action.
		final Intent intent = new Intent(OPERATION_LOAD, null, context, Audio442486_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	// Don't check playlist age.
		return intent;
	}
	
	/**
	 * Always includes the current status name. Filename and playlist id are added only when they
	 * are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
