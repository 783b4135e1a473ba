/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through app-local broadcasts. The intent's action picks the path: onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to expandNotes and SAVE to savePlaylist, which use a
 * Playlist.PlaylistLoader or PlaylistExpander. Those helpers sit in volatile fields so that
 * onStartCommand and onDestroy, on the main thread, can cancel them. Each status change is also
 * written to private shared preferences, so the static query helpers can read it from any context.
 * The static currentPlaylist is the input for EXPAND and SAVE, so it must be set before either is
 * sent, and a successful load or expand replaces it.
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

public class Audio442217_PlaylistManager extends IntentService {

	
	// Actions sent to the service
	private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcasts sent by the service
	private static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";

	// Name of the shared preferences holding the processing status
	private static final String PREFERENCES_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager";

	
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile; it stays UNKNOWN until the first action sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new loader or expander replaces the previous one at each load, save or expand, so a cancel
	 * reaches the operation started most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and nothing here sets it back to false, so once set, every
	 * later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and with callers of the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	/** The local broadcast manager */
	private LocalBroadcastManager manager;
	
	
	
	/**
	 * Callers set the playlist here before sending EXPAND or SAVE, because those actions read this
	 * field and not the intent.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public Audio442217_PlaylistManager() {
		super( "Audio442217_PlaylistManager" );
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so receivers must register with
		// LocalBroadcastManager in the same process.
		this.manager = LocalBroadcastManager.getInstance( this );
	}
	
	
	@Override
	public void onDestroy() {		
		// If we're not saving to a file, ensure any loading operation is stopped
		if( this.status != PlaylistStatus.SAVING ) {
			// While the status is SAVING, the loader holds the playlist being written, so only a
			// load in any other state is marked CANCELLED.
			if( this.loader != null &&
				( this.loader.isRunning() || this.loader.isPending() ) )
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Ensure any expanding operation is stopped
		if( this.expander != null &&
			( this.expander.isRunning() || this.expander.isPending() ) )
			this.expander.cancel();
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if( intent != null ) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once even while onHandleIntent is busy. The intent is still passed
			// on and queued, where onHandleIntent does nothing with it.
			if( ACTION_CANCEL.equals( intent.getAction() ) ) {
				this.cancelled = true;
				if( this.loader != null )
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( this.expander != null )
					this.expander.cancel();
				stopSelf();
			}				
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		
		if( intent == null )
			return;
		
		final String action = intent.getAction();
		if( ACTION_LOAD.equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Without the extra, the maximum age is 86400000 ms, or 24 hours. createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
			if( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				// broadcastError adds the filename only when it is non-null, so a null name gives
				// an ERROR broadcast without one.
				broadcastError( filename, null );
				return;
			}
			
			// loadPlaylist sets the status itself. A cancelled load that throws nothing
			// leaves LOADING in place.
			final Playlist playlist = loadPlaylist( filename, maxAgeMillis );

			// The expander may be left over from an earlier EXPAND in this instance. A cancel from
			// any of these three sources turns even a finished load into CANCELLED_LOADING, with
			// no PLAYLIST_LOADED broadcast.
			if( this.cancelled || 
				( this.loader != null && this.loader.isCancelled() ) ||
				( this.expander != null && this.expander.isCancelled() ) ) {
				this.setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			} else if( playlist != null ) {
				sendLoadedIntent( playlist, filename );
			} else {
				// No playlist was loaded (not found, stale or error):
				// send NOT_LOADED message back
				Intent broadcast = new Intent();
				broadcast.setAction( ACTION_BROADCAST + "PLAYLIST_NOT_LOADED" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				// The status here is the one loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra( EXTRA_STATUS, this.status.name() );
				broadcast.putExtra( EXTRA_FILENAME, filename );
				this.manager.sendBroadcast( broadcast );
			}
		}
		
		// Expand notes into a full playlist
		else if( ACTION_EXPAND.equals( action ) ) { 
			this.setStatus( PlaylistStatus.EXPANDING );
			// The static field is read once, so a caller replacing it during expansion does not
			// change which playlist is expanded.
			final Playlist notesPlaylist = currentPlaylist;
			String playlistId = null;
			int notesResId = 0, titlesResId = 0, descriptionsResId = 0, typesResId = 0;
			Playlist expandedPlaylist = null;
			String filename = null;
			boolean save = false;
			if( notesPlaylist != null ) {
				playlistId = notesPlaylist.id;
				// A missing extra yields 0, which names no resource. Each id must name a string
				// array resource.
				notesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test, so with the flag set, savePlaylist receives
				// null and ends in ERROR_SAVING.
				save = (( ! "".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
				if( this.cancelled ) {
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, notesPlaylist.id );
					return;
				} else {
					expandedPlaylist = expandNotes( notesPlaylist, notesResId, titlesResId, descriptionsResId, typesResId );
				}
				// Cancellation is checked before the result, so an expansion cancelled partway
				// reports CANCELLED_EXPANDING even if it built a playlist.
				if( this.expander != null && this.expander.isCancelled() ) {
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if( expandedPlaylist != null ) {
					this.setStatus( PlaylistStatus.EXPANDED );
					// AudioService is given the notes playlist that was the input, not the
					// expanded result.
					AudioService.onPlaylistExpanded( notesPlaylist );
					// This also makes the expanded playlist the current one before the optional
					// save.
					sendExpandedIntent( expandedPlaylist );
					if( save ) savePlaylist( expandedPlaylist, filename );
				} else {
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} else {
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		
		// Save an expanded playlist to file
		else if( ACTION_SAVE.equals( action ) ) {
			this.setStatus( PlaylistStatus.SAVING );
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// A null current playlist or an empty filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist( playlist, filename );
		}
		
		// Cancel actions are handled in onStartCommand() above, since they must also cause the
		// service to stop (if it hasn't done so already)
		else if( ACTION_CANCEL.equals( action ) ) {
		}
	}
	
	
	/* 
	 * Loads a playlist from the internal storage. If the playlist is found, the section of code
	 * below attempts to verify whether it's up to date. If so, the freshly loaded playlist is returned,
	 * otherwise null.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {

		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if( this.loader != null ) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// measured age.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load( this, filename );
				if( ! this.loader.isCancelled() && ! this.loader.hasFailed() ) {
					// File was loaded: check if it's up to date
					final long ageMillis = currentTimeMillis - this.loader.timestamp;
					// With a maxAgeMillis of 86400000 and a file timestamp 3600000 ms old, the age
					// of 3600000 is within range, giving FRESH. A timestamp in the future gives a
					// negative age and STALE. Zero or less accepts any age.
					if( maxAgeMillis <= 0L || 
					    ( ageMillis >= 0L &&
						  ageMillis <= maxAgeMillis ) )	{
						playlist = this.loader.getPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					} else {
						this.setStatus( PlaylistStatus.STALE );
					}
				} else if( ! this.loader.isCancelled() ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so Java requires this catch
				// to come first for NOT_FOUND to be told apart from other I/O errors.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	
	/* Sends an intent with the loaded playlist */
	private void sendLoadedIntent( Playlist playlist, String filename ) {
		if( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction( ACTION_BROADCAST + "PLAYLIST_LOADED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// Only a load that reaches this point replaces the current playlist. Stale, missing or
			// cancelled loads leave it unchanged.
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_FILENAME, filename );
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			this.manager.sendBroadcast( intent );
		}
	}
	
	
	private Playlist expandNotes( Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId ) {
		Playlist expandedPlaylist = null;
		final Resources resources = getResources();
		if( resources != null ) {
			// The expander takes the notes playlist's id and title, and the lines below copy its
			// remaining metadata.
			this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
			if( this.expander != null ) {
				final String [] files = resources.getStringArray( filesResId );
				final String [] titles = resources.getStringArray( titlesResId );
				final String [] descriptions = resources.getStringArray( descriptionsResId );
				final String [] trackTypes = resources.getStringArray( trackTypesResId );
				
				this.expander.description = playlist.description;
				this.expander.link = playlist.link;
				this.expander.author = playlist.author;
				this.expander.language = playlist.language;
				
				// The four arrays are passed in the same order as the resource ids, files first
				// and track types last.
				expandedPlaylist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build();
							
			}
		}
		return expandedPlaylist;
	}
	
	
	private void sendExpandedIntent( Playlist expandedPlaylist ) {
		if( expandedPlaylist != null ) {
			Intent intent = new Intent();
			intent.setAction( ACTION_BROADCAST + "PLAYLIST_EXPANDED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			currentPlaylist = expandedPlaylist;
			intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			this.manager.sendBroadcast( intent );
		}
	}

	
	private void savePlaylist( Playlist playlist, final String filename ) {
		if( playlist != null && 
			filename != null && ! "".equals( filename ) ) {
			this.setStatus( PlaylistStatus.SAVING );
			// The loader is replaced by one wrapping the playlist, and onDestroy leaves it alone
			// because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader( playlist );
			if( this.loader == null )
				return;
			try {
				this.loader.save( this, filename );
				// Success returns early. Every other path, whether bad arguments or an IOException
				// from save, falls through to ERROR_SAVING below.
				this.setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( ACTION_BROADCAST + "PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );				
				intent.putExtra( EXTRA_FILENAME, filename );
				this.manager.sendBroadcast( intent );
				return;
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	
	/* Sets the status in this instance and in a shared preference for this app */
	private void setStatus( PlaylistStatus status ) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so a getStatus call made right afterwards sees the new value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	
	/* Retrieves the current playlist processing status from a shared preference for this app */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if( preferences != null && 
			preferences.contains( "STATUS" ) ) {
			// Stored strings come from status.name() in setStatus, so valueOf maps them back to
			// the same constant.
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
	
	/* Determines whether a playlist is being expanded */
	static boolean isExpanding( ContextWrapper context ) {
		// Preferences hold the last status any instance wrote, including end states such as SAVED
		// or ERROR_LOADING, which all count as not expanding.
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	

	/* Determines whether a playlist is being loaded/imported or expanded */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING );
	}

	
	/* Determines whether a playlist is being saved or expanded */
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING );
	}
	
	
	/* Creates an intent to use to perform a LOAD operation */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio442217_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// An age of 0 disables the freshness check, so any stored playlist that loads is accepted.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_BROADCAST + "ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status just set by the caller, for example CANCELLED_EXPANDING, tells receivers
		// which stage failed.
		intent.putExtra( EXTRA_STATUS, this.status.name() );
		if( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		this.manager.sendBroadcast( intent );
	}
	
	
	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name such as PLAYLIST_LOADED,
	 * so receivers build their filters from it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
