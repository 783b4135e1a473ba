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
 * Handles loading, expanding and saving of a playlist in a separate thread.
 */
public class Audio442485_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, and senders and receivers match
	 * the exact string. Extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager.";

	// Prefix of the extras put into the intents and broadcasts
	private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.";

	// Name of the shared preferences the status is stored in
	private static final String PREFS_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442485.PlaylistManager";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
// Public Actions so other objects can specify the action they want to perform
	
	/**
	 * Load a playlist in a background thread, returning playlist when done.
	 * Use with {@link #EXTRA_FILENAME} which specifies the filename playlist
	 * file to load. Use {@link #EXTRA_MAX_AGE_MILLISECS} to determine if the
	 * stored version of the file is still fresh enough to be used.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 

	/**
	 * Adds the static tracks with the audio files to the current {@link Playlist},
	 * optionally saving it. Use {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID} to determine which audio files and their
	 * corresponding titles, descriptions and track types to add.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 

	/**
	 * Saves the current playlist asynchronously. Use {@link #EXTRA_FILENAME} to
	 * specify the name when the file is saved.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	
	/**
	 * Cancel the current task.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 

	
// Broadcasts

	/**
	 * Broadcast Action: Message indicating that an error has occurred. Receiving
	 * objects can use {@link #EXTRA_STATUS} to determine the type of error that
	 * has occurred.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 

	/**
	 * Broadcast Action: Message indicating that the current Playlist has been
	 * successfully loaded. Saves the current playlist as a static variable
	 * in the manager class so the current playlist can be accessed from
	 * other objects. Use {@link #EXTRA_FILENAME} to store filename the playlist 
	 * was loaded from.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 

	/**
	 * Broadcast Action: Message indicating that the current Playlist has not
	 * been loaded. Use {@link #EXTRA_FILENAME} to determine the filename of the
	 * playlist that couldn't be loaded and {@link #EXTRA_STATUS} to determine why.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 

	/**
	 * Broadcast Action: Message indicating that the current Playlist has been
	 * expanded. Use {@link #EXTRA_PLAYLIST_ID} to receive the 
	 * id of the playlist that was expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 

	/**
	 * Broadcast Action: Message indicating that the current Playlist has been
	 * saved. Use {@link #EXTRA_FILENAME} to receive the filename of the playlist 
	 * that was saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	
	
// Extras
	
	/**
	 * Extra containing a {@link PlaylistStatus} value
	 * for the Broadcast receiver to determine the cause/nature of the Broadcast
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; 
	
	/**
	 * Extra containing the name of a playlist file to load, save, etc.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; 

	/**
	 * Extra containing the maximum age in milliseconds that a stored playlist file 
	 * may have and still be eligible to use.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; 
	
	/**
	 * The identifier for the Playlist object.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
	
	/**
	 * A resource id for a String array containing File locations for a collection
	 * of audio files that should be added to the playlist.
	 * Used by the ACTION_EXPAND action.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 

	/**
	 * A resource id for a String array containing names of audio files that should be added to the playlist.
	 * Used by the ACTION_EXPAND action.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; 

	/**
	 * A resource id for a String array containing descriptions of audio files that should be added to the playlist.
	 * Used by the ACTION_EXPAND action.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; 

	/**
	 * A resource id for a String array containing track types of audio files that should be added to the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; 
	
	/**
	 * An extra that will be used to determine if the playlist should be saved after
	 * it has been expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; 

	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread and must see their cancel requests.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets this flag, so once a cancel arrives it stays true until this service
	 * instance is destroyed.
	 */
	private volatile boolean cancelled;

	// This keeps track of the current playlist
	// and should be accessed by other Activities
	private static Playlist currentPlaylist;
	
	/**
	 * The playlist is static, so every component in the process shares it and it outlives this
	 * service instance.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio442485_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Get the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio442485_PlaylistManager() {
		super("Audio442485_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish. Otherwise a loader that is pending or running is
	 * marked cancelled, and a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			// If the status is saving, just let it finish
			
			// If the loader is still busy, cancel it
			if(loader != null) {
				if(loader.isPending()
						|| loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // end if(loader busy)
			} // end if(loader != null)
		} // end if(status not saving)
		
		if(expander != null) {
			if(expander.isRunning()
					|| expander.isPending()) {
					expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent handles one intent at a
	 * time. A cancel queued behind a running load would only be seen after that load had finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals( intent.getAction() )) {
				cancelled = true;
				
				if(loader != null) {
					// Cancel the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			} // end if(cancelled)
		} // end if(intent not null)
		
		// The intent is still queued, so ACTION_CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles a request to load, expand or save a playlist in a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Without EXTRA_MAX_AGE_MILLISECS the limit is 86,400,000 ms (24 × 60 × 60 × 1000,
				// one day). A value of 0 or less turns the age check off.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge 	  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Load the playlist from file
				if(filename == null || "".equals(filename)) {
					// A missing or empty filename is reported through BROADCAST_ERROR, not
					// BROADCAST_PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// && binds tighter than ||, so any one of the three cancellations is enough. This
				// runs even when a playlist was returned, so a cancelled load is never published.
				// AudioService has already been told about it inside loadPlaylist.
				if(cancelled
					|| loader != null
					&& loader.isCancelled()
					|| expander != null
					&& expander.isCancelled()
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				// If we got the playlist,
				// Send a Broadcast with its id
				if(playlist != null) {
					if(playlist != null) {
						// The current playlist is replaced before the broadcast is sent, so a
						// receiver calling getCurrentPlaylist gets the one named by
						// EXTRA_PLAYLIST_ID.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set this as the current Playlist for other objects
						setCurrentPlaylist( playlist );
						
						// Make sure the filename the playlist was loaded from
						// is in the Intent.
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// Send the Broadcast to other objects (usually an Activity)
						broadcaster.sendBroadcast(i);
					} // end if(playlist != null)
					
					// Success
					return;
				} // end if(playlist != null)
				
				// Otherwise, it wasn't loaded or resolved
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the enum name: STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING
				// when the loader reported failure without throwing.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				
				// Send the Broadcast to other objects (usually an Activity)
				broadcaster.sendBroadcast(i);
			} // end if(ACTION_LOAD)
			else
			if(ACTION_EXPAND.equals( action )) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				
				// Expanding needs a playlist that is already current, normally set by an earlier
				// ACTION_LOAD.
				if(playlist == null) {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
					return;
				}
				
				// The original id is kept so that the cancel and error broadcasts below carry it
				// even if expansion fails.
				final String playlistID = playlist.id;
				
				// Get the following variables from the intent that launched this process.

				// Resource id of the collection of files to
				// be added to the playlist
				final int filesResID				= intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				
				// Resource id of the collection of titles of
				// files to be added to the playlist
				final int titlesResID				= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				
				// Resource id of the collection of descriptions of
				// files to be added to the playlist
				final int descriptionsResID 		= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );

				// Resource id of the collection of track types
				// to be added to the playlist
				final int trackTypesResID 			= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

				final String saveAsFilename			= intent.getStringExtra( EXTRA_FILENAME );				

				// Saving needs both the flag and a filename other than "". A null filename gets
				// past this check, but savePlaylist rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding	= !"".equals( saveAsFilename )
														&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				Playlist expandedPlaylist = null;
				Resources r;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} // end if(cancelled already)
				else
				if(playlist != null
					&& (r = getResources()) != null) {

					// Add the files to the Playlist
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if(expander != null) {
						// Get data for the audio files from the resources
						String[] audioFiles = r.getStringArray(filesResID);
						String[] titles 	= r.getStringArray(titlesResID);
						String[] descriptions 	= r.getStringArray(descriptionsResID);
						String[] trackTypes	= r.getStringArray(trackTypesResID);
						
						// The playback state is copied so that the expanded playlist keeps the
						// current track, position, shuffle and repeat settings.
						expander.currentIndex	= playlist.currentIndex;
						expander.shuffleMode 	= playlist.shuffleMode;
						expander.repeatMode 	= playlist.repeatMode;
						expander.currentPosition 	= playlist.currentPosition;
						
						expandedPlaylist = 
							expander
								.addTracks(
									audioFiles, 
									titles,  
									descriptions, 
									trackTypes)
								.build();
					} // end if(expander != null)
				} // end if(playlist != null && resources != null)

				// Cancellation is checked after build(), because expander.cancel() can be called
				// from the main thread while addTracks is running.
				if(expander != null
					&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} // end if(cancelled)
					
					if(expandedPlaylist != null) {
					// Playlist was expanded without being cancelled
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, before
						// the current playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null) {
							// Notify other Objects that the playlist was expanded.
							
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set this as the current Playlist for other objects
							setCurrentPlaylist( expandedPlaylist );
							
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// Send the Broadcast to other objects (usually an Activity)
							broadcaster.sendBroadcast(i);
						} // end if(expandedPlaylist != null)
							
						// Save this Playlist to its filename
						// to retain it in its expanded form.
						if(saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so status then moves on
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAsFilename);
						} // end if(saveAfterExpanding)
					} // end if(expanded playlist != null)
					else {
						// Error while trying to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistID);
					} // end else(expanded playlist == null)
			} // end if(ACTION_EXPAND)
			else
			if(ACTION_SAVE.equals( action )) {
				// SAVING is set before the save starts, so onDestroy does not cancel the loader
				// during it.
				setStatus(PlaylistStatus.SAVING);
				
				// Get the current playlist
				final Playlist playlist = getCurrentPlaylist();
				
				// Determine the name to save the playlist as
				final String	saveAsFilename		= intent.getStringExtra( EXTRA_FILENAME );
				
				savePlaylist(playlist, saveAsFilename);
				
			} // end if(ACTION_SAVE)
			else
			if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				
			} // end if(ACTION_CANCEL)
		} // end if(intent != null)
	}
		
	/**
	 * Load a Playlist from a file.
	 * 
	 * @return the loaded Playlist, or null if it was not loaded,
	 * 		   was cancelled or is older than maxAge.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) { 
		// Create a new loader to load the playlist data from a file.
		loader = new Playlist.PlaylistLoader();
			
		if(loader != null) {
			try {
				// The current time is taken before loading. For example, with timestamp
				// 1,000,000 and now 1,090,000, age is 90,000, which is STALE when maxAge is
				// 60,000.
				final long now = System.currentTimeMillis();
				
				// Load the playlist data from the file into
				// this Loader object.
				loader.load(this, filename);
							
				// Nothing to process if the loading
				// was cancelled or failed
				if(loader.isCancelled()
					  || loader.hasFailed()
				) {
					return null;
				} // end if(cancelled or failed)
				
				// Check max age
				final long age = now - loader.timestamp;
				
				// A maxAge of 0 or less accepts any file. A negative age, meaning a timestamp
				// later than now, counts as stale.
				if(maxAge > 0
					&& (age < 0
						|| age > maxAge)) {
						// Set error message
						setStatus(PlaylistStatus.STALE);
				}
				else {
					// Create the Playlist object
					Playlist extractedPlaylist = loader.getPlaylist(this);
					Playlist playlist = extractedPlaylist;
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified here, before the caller checks for cancellation.
					AudioService.onPlaylistLoaded(extractedPlaylist);
					
					return playlist;
				} // end else(loadIsFresh)
			} // end try()
			catch(FileNotFoundException ex) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} // end catch
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end catch
		}  // end if(loader != null)

		return null;
	}
	
	/**
	 * Saves a playlist object to a file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null
			&& filename != null
			&& !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Create a loader from the Playlist
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			} // end if(loader unable to be created from playlist)
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify other Objects that the playlist was saved.
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				
				// Returning here skips the error status and broadcast below.
				return;
			} // end try(save successful)
			catch(IOException ex) {
				// Error saving
				ex.printStackTrace();
			} // end catch(IOException) 
		} // end if(playlist != null && filename != null && !"".equals(filename))

		// Save not successful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is also persisted under "STATUS" in PREFS_NAME, the key getStatus reads, so other
	 * components and later service instances can see it.
	 */
	private void setStatus(PlaylistStatus status) {
		// Save the status in this object's status variable
		this.status = status;
		
		// Also save it in a shared preference so the code communicates
		// across objects too. The status variable in this object is used
		// just because it's sometimes easier and quicker to reference it.
		SharedPreferences sp = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sp == null) {
			// Couldn't get SharedPreferences Object
			return;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		
		if(editor == null) {
			// Couldn't get Editor
			return;
		}
		
		editor.putString("STATUS", status.name());
		
		// commit() writes synchronously. That is acceptable here because setStatus is called from
		// the worker thread, apart from the initial value.
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf( 
						sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last recorded state even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create an Intent that loads a local playlist file without checking if its time stamp is out of date.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio442485_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * EXTRA_STATUS comes from the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(i);
	}
}
