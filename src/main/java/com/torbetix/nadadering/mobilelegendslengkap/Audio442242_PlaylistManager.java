/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, building a new
 * one from string-array resources, and saving the current one. Each outcome is reported as a local
 * broadcast whose action starts with getActionPrefix(). The result of a load or build is kept in a
 * static current playlist that later expand and save requests read. Every phase change goes
 * through setStatus, which also stores the status name in shared preferences so the static
 * getStatus helpers can read it from other components. Cancel requests arrive on the main thread
 * through onStartCommand, which sets the volatile fields that the worker thread checks.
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

public class Audio442242_PlaylistManager extends IntentService 
{
    /**
     * Volatile because the worker thread creates the loader and expander, while onStartCommand and
     * onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a cancel arrives it
     * stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance; a successful load or expand replaces it, and
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Actions and broadcasts are built as this prefix plus a suffix, for example the prefix
	 * followed by "action.LOAD".
	 */
	public static String getActionPrefix()
	{
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442242.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running loader is not marked cancelled while SAVING, because during a save the loader
	 * field holds the loader that is writing the file.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (this.loader.isPending() || this.loader.isRunning())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ((this.expander != null)
				&& (this.expander.isPending()
						|| this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running in onHandleIntent. The cancel intent is still passed to super and queued, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
				&& (String.format("%s%s", Audio442242_PlaylistManager.getActionPrefix(),
									   "action.CANCEL").equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests
	 * in a service on a separate handler thread.
	 */
	
	public Audio442242_PlaylistManager() 
	{
		super("Audio442242_PlaylistManager");
		// Sets only the in-memory field; shared preferences keep whatever status was stored last.
		this.status = PlaylistStatus.UNKNOWN;;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (String.format("%s%s", getActionPrefix(),
											"action.LOAD").equals(action)) 
			{
				Intent i;
				this.setStatus(PlaylistStatus.LOADING);		// Start Loading
				final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is 86400000 ms, which is 24 hours;
				// createLoadIntent always sets 0, which turns the staleness check off.
				final long maxAgeMillis = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																					86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and nothing is
				// loaded.
				if ((filename == null)
						|| ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);	// Error Loading
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist p = this.loadPlaylist(filename, maxAgeMillis);				// Perform the PlayList Loading, with Staleness Checking
					
					// Cancellation is checked after loadPlaylist returns and takes priority over
					// any result. The expander check reads whatever expander is left from an
					// earlier expand request.
					if (this.cancelled
							|| ((this.loader != null)
									&& this.loader.isCancelled())
							|| ((this.expander != null)
									&& this.expander.isCancelled()))
					{
						// We were told to cancel this operation
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);	// Cancelled
						this.broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							// A non-null result means the status is FRESH; the playlist becomes
							// current and only its id is broadcast.
							i = new Intent();
							i.setAction(String.format("%s%s", getActionPrefix(),
													 		   "broadcast.PLAYLIST_LOADED"));
	                		i.addCategory(Intent.CATEGORY_DEFAULT);
	                		Audio442242_PlaylistManager.currentPlaylist = p;
	                		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
	                		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.broadcaster.sendBroadcast(i);
						}
					}
					else
					{
						// The load Failed
						i = new Intent();
						i.setAction(String.format("%s%s", getActionPrefix(),
												 		  "broadcast.PLAYLIST_NOT_LOADED"));
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		// This branch is reached with a null result. The status extra tells
		        		// receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
		        		// loader reported failure without throwing.
		        		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", this.status.name());
		        		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (String.format("%s%s", getActionPrefix(),
												   "action.EXPAND").equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
	
				// We got an Expand request, so do the Expanding
				final Playlist p1 = Audio442242_PlaylistManager.currentPlaylist;
				if (p1 != null)
				{
					final String uuid1 = p1.id;
					// All four resource ids must be supplied, because the default 0 is not a valid
					// resource id and getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
																						0);
					final int titlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
																						0);
					final int descriptionsResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
																						0);
					final int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
																						0);
					final String expandedFilename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than "". A null filename passes
					// this check, but savePlaylist then reports ERROR_SAVING.
					final boolean saveWhenDone = (!"".equals(expandedFilename))
													&& intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
																										false);
									
					Playlist p = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build and returns at once.
					if (this.cancelled)
					{
						// We were told to cancel this operation
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);		// Cancelled
						this.broadcastError(null, p1.id);
						return;
					}
					else
					{	
						// We weren't told to cancel...
						if (p1 != null)
						{
							final Resources res = this.getResources();
							if (res != null)
							{
								// The expander gets the old playlist's id and name, and its
								// metadata is copied below, so the built playlist keeps that
								// identity and metadata.
								this.expander = new Playlist.PlaylistExpander(p1.id,
																		   p1.name);
								if (this.expander != null)
								{
									final String[] urls = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypesStr = res.getStringArray(trackTypesResId);
									
									this.expander.description = p1.description;
									this.expander.category = p1.category;
									this.expander.author = p1.author;
									this.expander.version = p1.version;
												
									p = this.expander.addTracks(urls, titles, descriptions, trackTypesStr).build();
								}
								else
								{ 
									p = null; 
								}
							}
							else
							{ 
								p = null; 
							} 
						}
						else
						{ 
							p = null;
						} 
					}
					// END IF-ELSE cancelled
					if ((this.expander != null)
							&& this.expander.isCancelled())
					{
						// We were told to cancel this operation
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);		// Cancelled
						this.broadcastError(null, uuid1);
					}
					else if (p != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);				// Expanded
						// AudioService is given the original playlist p1 while currentPlaylist
						// still refers to it; p replaces it a few lines below.
						AudioService.onPlaylistExpanded(p1);
						if (p != null)
						{
							Intent i = new Intent();
							i.setAction(String.format("%s%s", getActionPrefix(),
													 "broadcast.PLAYLIST_EXPANDED"));
	                		i.addCategory(Intent.CATEGORY_DEFAULT);
	                		Audio442242_PlaylistManager.currentPlaylist = p;
	                		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
							this.broadcaster.sendBroadcast(i);
						}
						// The save runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED, and the status moves EXPANDED,
						// SAVING, SAVED.
						if (saveWhenDone)
						{
							this.savePlaylist(p, expandedFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);		// Error Expanding
						this.broadcastError(null, uuid1);
					}
					// END IF-ELSE cancelled
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);		// Error Expanding
					this.broadcastError(null, null);
				} 
			}
			else if (String.format("%s%s", getActionPrefix(),
					   "action.SAVE").equals(action))
			{
				// SAVING is set before the work starts so that onDestroy leaves the loader alone;
				// savePlaylist sets it again.
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current; if there is no current playlist, savePlaylist reports
				// ERROR_SAVING.
				final Playlist p = Audio442242_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
				this.savePlaylist(p, filename);
			}
			else if (String.format("%s%s", getActionPrefix(),
					   			"action.CANCEL").equals(action))
			{
				// Nothing to do, already taken care of in onStartCommand()     
			}
		}
	}
	
	/**
	 * Returns the playlist only when it is FRESH, and null in every other case, with the status
	 * saying why. Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
	 * 90000000, which is greater than the limit, so the status is STALE. A timestamp in the future
	 * gives a negative age and is also STALE. A maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(final String filename, 
											 final long maxAgeMillis)
	{
		Playlist p = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try 
			{
				// The time is taken before load runs, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled())
						&& (!this.loader.hasFailed()))
				{
					// The load wasn't cancelled
					final long age = now - this.loader.timestamp;
					if ((maxAgeMillis > 0) 
							&& ((age < 0) || (age > maxAgeMillis)))
					{
						this.setStatus(PlaylistStatus.STALE);					// Stale
					}
					else
					{
						p = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);					// Fresh
						AudioService.onPlaylistLoaded(p);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);				// Not Found
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);			// Error Loading
			}
		}
		
		return p;
	}
	
	/**
	 * Replaces the loader field with one that wraps p, then sends exactly one broadcast:
	 * PLAYLIST_SAVED, or ERROR with the filename.
	 */
	private void savePlaylist(final Playlist p,
							 final String filename)
	{
		if ((p != null)
				&& (filename != null)
				&& (!"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(p);
			if (this.loader != null)
			{
				try 
				{
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);					// Saved
					final Intent i = new Intent();
					i.setAction(String.format("%s%s", getActionPrefix(),
													 "broadcast.PLAYLIST_SAVED"));
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(i);
					// The return skips the shared error path below.
					return;		// EARLY RETURN
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// Reached when p or filename is null, when filename is empty, or when save throws
		// IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);				// Error Saving
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * once this returns. Mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442242.PlaylistManager", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", 
								 status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442242.PlaylistManager", 0);
		if ((prefs != null)
				&& prefs.contains("STATUS"))
		{
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	/**
	 * These helpers read the stored status, which stays after the process ends, so it shows the
	 * last status written even if that operation never finished.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Builds an explicit intent for this service. A max age of 0 turns off the staleness check, so
	 * any playlist that loads without error is treated as FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = new Intent(String.format("%s%s", getActionPrefix(),
				 								   "action.LOAD"), 
				 																																																																																																																																																																																																																																	null,
																																																																																																																																																																																																																																							   context,
																																																																																																																																																																																																																																							   Audio442242_PlaylistManager.class);
		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", 
										 filename);
		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				 						 (long)0);
		
		return i;
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are non-null, so receivers tell the cause apart by the STATUS extra.
	 */
	private void broadcastError(final String filename,
			   				    final String uuid)
	{ 
		final Intent i = new Intent();
		i.setAction(String.format("%s%s", getActionPrefix(),
												 "broadcast.ERROR"));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (uuid != null)
		{
			i.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", uuid);
		}
		this.broadcaster.sendBroadcast(i);
	}
}
