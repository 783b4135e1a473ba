/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A load reads a file through
 * PlaylistLoader, turns it away if it is older than the allowed age, and stores the result in the
 * static current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources, and it can chain straight into saving that result. Each stage records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through the static helpers. A cancel intent is handled on the main thread and flags the
 * running loader or expander.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistExpander;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistLoader;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to onHandleIntent one after another on a single worker
 * thread, so a load, an expand and a save never overlap. The volatile fields are the ones also
 * touched from the main thread.
 */
public class Audio442288_PlaylistManager extends IntentService {
	
    /**
     * PREFS_NAME names the shared preferences file in which setStatus persists the status, so the
     * static helpers can read it without a service instance.
     */
    private static final String 
    TAG = "Audio442288_PlaylistManager", 
    
    PACKAGE_NAME = 
    		"com.torbetix.nadadering.mobilelegendslengkap",
    		
   	ACTION_PREFIX = 
		PACKAGE_NAME + ".Audio442288.PlaylistManager.",
		
	PREFS_NAME = 
		PACKAGE_NAME + ".Audio442288.PlaylistManager";
   	
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Intent actions routed in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String 
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD", 
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND", 
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE", 
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL", 
    
    EXTRA_PREFIX = 
		PACKAGE_NAME + ".PlaylistManager.";

    public static final String

    //... extras keyed by above actions ...
    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",  
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID", //resource id of file strings
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID", //resource id of title strings
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 
    
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", 
    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; 
    
   /**
    * Used only when a LOAD intent carries no max-age extra: 24 x 60 x 60 x 1000 = 86400000.
    * createLoadIntent always supplies 0 instead, which turns the age check off.
    */
   static final long 
    
   DEFAULT_MAX_AGE_MILLISECS = 86400000L; //24 hours
   
    //... actions used in broadcasting (which implies receiver actions) ...
    static final String 
    BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.", 
    
    BROADCAST_PLAYLIST_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_LOADED", 
    
    BROADCAST_PLAYLIST_NOT_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED", 
    
    BROADCAST_PLAYLIST_EXPANDED = 
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED", 
    
    BROADCAST_PLAYLIST_SAVED = 
      BROADCAST_PREFIX + "PLAYLIST_SAVED",

    //... error constants ...
    BROADCAST_ERROR_PREFIX = 
    BROADCAST_PREFIX + "ERROR", 
    
    BROADCAST_ERROR = BROADCAST_ERROR_PREFIX;

    /**
     * Static, so it outlives each service instance. A successful load or expand sets it, as does
     * setCurrentPlaylist, and expand and save read it, so a playlist must be placed here before
     * either of them.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Mirrors the last value passed to setStatus. Broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Replaced with a new instance by every load and every save, so a cancel only reaches the most
     * recent one.
     */
    private volatile PlaylistLoader playlistLoader;
    
    private volatile PlaylistExpander playlistBuilder;
    
    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    
    /**
	 * Sets the static current playlist.
	 * 
	 * @param playlist Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
	 * @return The static current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio442288_PlaylistManager() {
        super(TAG);
    }
    
    @Override 
    public void onCreate() {
    	super.onCreate();
    	// Obtained here because onCreate runs before any intent reaches onHandleIntent, and every
    	// broadcast below goes through it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {

    	//Cancel loader in progress
    	if(this.status != PlaylistStatus.SAVING){

    		if(this.playlistLoader != null && 
    				(this.playlistLoader.isRunning() || this.playlistLoader.isPending())){
    			this.playlistLoader.state = LoaderState.CANCELLED;
    		}
    	}
    	
    	//Cancel builder in progress
    	if(this.playlistBuilder != null && (this.playlistBuilder.isRunning() 
    			|| this.playlistBuilder.isPending())){
    		this.playlistBuilder.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker. A
		// cancel handled here therefore takes effect during the current request instead of waiting
		// in the queue.
		if(intent != null){
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				
				if(this.playlistLoader != null){
					this.playlistLoader.state = LoaderState.CANCELLED;
				}
				
				if(this.playlistBuilder != null){
					this.playlistBuilder.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the cancellation of anything still
				// running or pending.
				this.stopSelf();
			}
		}
		
		// Every intent, a cancel included, is still passed on and queued for onHandleIntent, where
		// the cancel action does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null){
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	// Set before any check, so broadcasts and pollers see LOADING for the whole
	        	// request and isLoadingOrExpanding reports true.
	        	this.setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);

	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        			DEFAULT_MAX_AGE_MILLISECS);

	        	Playlist playlist = null;

	        	// A null or empty filename fails at once with ERROR_LOADING; when the name is
	        	// null, the error broadcast carries no filename extra.
	        	if(filename == null || "".equals(filename)){
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        		this.broadcastError(filename, null);
	        		return;
	        	}
	        		
       			// Returns null for a missing, stale, failed or cancelled file; the status it sets
       			// tells these cases apart.
       			playlist = this.loadPlaylist(filename, maxAgeMillis);
	        		
	        	// Checked after loading because a cancel can arrive from the main thread while the
	        	// loader runs. It overrides any result, even a loaded playlist.
	        	if(this.cancelled
	        		|| (this.playlistLoader != null && this.playlistLoader.isCancelled()) 
	        		|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())){
	        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			this.broadcastError(filename, null);
	        			return;
	        	}
	        	
	    		// The not-loaded broadcast carries the status set inside loadPlaylist, such as
	    		// STALE or NOT_FOUND, so receivers can tell why.
	    		if(playlist == null){
	        		this.broadcastPlaylistNotLoaded(filename);
	    		}
	    		else {

	    			//************
	    			//PLAYLIST OK
	    			//************
	    			
	    			if(playlist != null){
	    	    		// The loaded playlist becomes current before the broadcast is sent, so
	    	    		// receivers that call getCurrentPlaylist see it.
	    	    		Intent loadedIntent = new Intent();
	    	        	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		
	    	    		//Should this be done by the broadcastReceiver?
	    	    		currentPlaylist = playlist;
	    	    		
	    	    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    	    		// Receivers get only the filename and id; they reach the playlist itself
	    	    		// through the static current playlist.
	    	    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	    		
	    	    		//Broadcast the playlist loaded.
	    	    		this.broadcastManager.sendBroadcast(loadedIntent);
	    			}
	    		}
	        } /*END OF ACTION_LOAD*/
	        else if (ACTION_EXPAND.equals(action)) {

        		this.setStatus(PlaylistStatus.EXPANDING);
        		
	        	int filesResId;
	        	int titlesResId;
	        	int descriptionsResId;
	        	int trackTypesResId;
	        	boolean saveAfterExpanding;
	        	
		    	// Expansion starts from the current playlist. Without one it fails with
		    	// ERROR_EXPANDING, and the broadcast carries no filename or id.
		    	Playlist playlist = currentPlaylist;
		    	Playlist newPlaylist = null;
		    	
		    	String id = null;
		    	
		    	if(playlist != null){
		    		id = playlist.id;
		    	}
		    	else {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, (String)null);
		    		return;
		    	}
		    	
            	// A missing resource-id extra becomes 0, which getStringArray rejects, so callers
            	// must supply all four ids.
            	filesResId = intent.getIntExtra(
        				EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(
        				EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = intent.getIntExtra(
        				EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = intent.getIntExtra(
        				EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
            			false);

            	// An empty filename turns off the chained save. A null one does not, and
            	// savePlaylist then reports ERROR_SAVING.
            	if("".equals(filename)){
            		saveAfterExpanding = false;
            	}
            				
				// A cancel received before expansion begins ends the request without reading any
				// resources.
				if(this.cancelled){
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, id);
        			return;
				}
				else if(playlist != null){

					Resources resources = this.getResources();
					
					if(resources != null){
						
						//Create a new expander.
						this.playlistBuilder = new PlaylistExpander(
								playlist.id, playlist.name);
						
						if (playlistBuilder != null) {
							
							//Get the string arrays identified by the 
							//resource ids of the intent.
							String[] urlStrings = 
									resources.getStringArray(filesResId);
							
					    	String[] titleStrings = 
					    			resources.getStringArray(titlesResId);
					    	
					    	String[] descriptionStrings = 
					    			resources.getStringArray(descriptionsResId);
					    	
					    	String[] trackTypeStrings = 
					    			resources.getStringArray(trackTypesResId);
					    	
					    	//Copy properties of the current playlist to the 
					    	//expander.
					    	playlistBuilder.connectionType = playlist.connectionType;
					    	// The expander is built from id and name only, so these connection
					    	// settings must be copied before addTracks() to carry over.
					    	playlistBuilder.readTimeout = playlist.readTimeout;
					    	playlistBuilder.connectTimeout = playlist.connectTimeout;
					    	playlistBuilder.retryCount = playlist.retryCount;

					    	//Expand the new playlist using the PlaylistExpander.
							newPlaylist = playlistBuilder.addTracks(
									urlStrings, titleStrings, 
									descriptionStrings, 
									trackTypeStrings).build();
						}
					}
		        }
		        
				// A cancel during addTracks() wins over any result it returned.
				if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()){
        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, id);
        			return;
				}
		        
	        	// A null result, whether build returned it or the resources were unavailable,
	        	// falls to ERROR_EXPANDING.
	        	if(newPlaylist != null){

		    		this.setStatus(PlaylistStatus.EXPANDED);
		    		
		    		AudioService.onPlaylistExpanded(playlist);

		    		if(newPlaylist != null){
		        		Intent expandedIntent = new Intent();
		        		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
			        	//Should this be done by the broadcastReceiver?
			    		currentPlaylist = newPlaylist;
			    		
			    		// Only the id travels in the broadcast. newPlaylist has already replaced
			    		// the current playlist, so a later SAVE intent writes the expanded
			    		// version.
			    		expandedIntent.putExtra(
			    				EXTRA_PLAYLIST_ID, newPlaylist.id);
			    		
			    		//Broadcast the playlist expanded.
			    		this.broadcastManager.sendBroadcast(expandedIntent);
		    		}
		    		
		    		// The chained save runs within this same worker call, so SAVING and then SAVED
		    		// or ERROR_SAVING follow EXPANDED before the next queued intent starts.
		    		if (saveAfterExpanding) {
						
		    			//********************
		    			//CHAIN TO SAVE
			    		//********************
		    			this.savePlaylist(newPlaylist, filename);
					}
		        }
		        else {
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	this.broadcastError(null, id);
		        }
        		
	        } /*END OF ACTION_EXPAND*/
	        else if (ACTION_SAVE.equals(action)) {
        		
        		// SAVE writes whatever playlist is current when the intent is handled, so a save
        		// queued after a load or expand sees their result.
        		this.setStatus(PlaylistStatus.SAVING);
        		
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	Playlist playlist = currentPlaylist;
	        	
	        	// savePlaylist sets SAVING again. It broadcasts ERROR with ERROR_SAVING when the
	        	// playlist is null or the filename is null or empty.
	        	savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        }
    	}
    }
    
    /**
     * @param filename
     * @param maxAgeMillis
     * @return A playlist to supply its items and other attributes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

		// A fresh loader for each call, kept in the field so that a cancel or onDestroy can flag
		// it while load runs.
		this.playlistLoader = new PlaylistLoader(); 
		
		if(this.playlistLoader != null){

			try {
				// The clock is read before load, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				// A cancelled or failed load leaves the status at LOADING and returns null, which
				// the caller reports as cancelled or not loaded.
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()){
				
					long age = now - this.playlistLoader.timestamp;
					
					// A maxAgeMillis of 0 or less accepts any age. Otherwise the age must lie in
					// [0, max]. With the default 86400000, a file stamped 3600000 ms before now is
					// FRESH and one stamped 90000000 ms before is STALE. A timestamp after now
					// gives a negative age and is STALE too.
					if(maxAgeMillis <= 0 || 
							(age >= 0 && age <= maxAgeMillis)){
						
						// The playlist is built only for a fresh file, and it is handed to
						// AudioService before the caller broadcasts it.
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is told apart as NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null unless the FRESH branch ran.
		return playlist;
	}

    /**
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename){
    	
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
		// broadcast at the end.
		if(playlist != null && filename != null && !"".equals(filename)){

	    	this.setStatus(PlaylistStatus.SAVING);
	        // A loader built around the playlist does the writing. Keeping it in the field lets
	        // onDestroy see it, though onDestroy leaves it running while the status is SAVING.
	        this.playlistLoader = new PlaylistLoader(playlist);

        	if(this.playlistLoader == null){
        		return;
        	}
        	
			try {
				//Write the playlist to the file.
				this.playlistLoader.save(this, filename);
				
    	    	// SAVED is set only after save returns without an IOException.
    	    	this.setStatus(PlaylistStatus.SAVED);
    	    	
	    		Intent expandAndSaveIntent = 
	    				new Intent();

	    		expandAndSaveIntent.setAction(
	    				BROADCAST_PLAYLIST_SAVED);

	    		expandAndSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);	        	
	        	expandAndSaveIntent.putExtra(EXTRA_FILENAME, filename);
	        	
	    		//Broadcast the playlist saved.
	    		this.broadcastManager.sendBroadcast(expandAndSaveIntent);
	    		
				// This return keeps a successful save from falling through to the error broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or an IOException. The status must be set before
		// broadcastError, which copies it into the intent.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

    	// The field is updated first and then persisted, so broadcasts from this thread and
    	// pollers in other components agree.
    	this.status = status;
    	
    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences sharedPrefs = 
    			this.getSharedPreferences(PREFS_NAME, 0);
    	
    	if(sharedPrefs != null){
    		
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		
    		if(editor != null){
        		editor.putString(STATUS, status.name());
        		// commit writes synchronously, so the new status is stored before the next step
        		// runs; the write blocks the worker thread.
        		editor.commit();
    		}
    	}
	}
    
    /**
     * Reads the persisted status, so it works from any component and reflects the last state
     * written even after the service has stopped. A missing key means UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = 
    			context.getSharedPreferences(PREFS_NAME, 0);
    	
    	if(sharedPreferences != null && sharedPreferences.contains(STATUS)){
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// name.
    		status = PlaylistStatus.valueOf(sharedPreferences.getString(
    				STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	/**
	 * This and the two checks below read the persisted value through getStatus, so they report the
	 * last status written, not whether the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		if(status == PlaylistStatus.EXPANDING){
			return true;
		}
		
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		if(status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING){
			return true;
		}
		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		if(status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING){
			return true;
		}
		
		return false;
	}

	/**
	 * Key under which setStatus stores the status name in PREFS_NAME.
	 */
	private static final String 
	STATUS = "STATUS";

	/**
	 * @param context
	 * @param filename Unique identifier for the playlist.
	 * @return An intent which can be used to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename){
		// An explicit intent naming this service, so startService delivers it here.
		Intent intent = 
				new Intent(ACTION_LOAD, null, 
						context, Audio442288_PlaylistManager.class);
		
        intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the freshness check in loadPlaylist, so intents built here load
    	// the file however old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0L);
    	
    	return intent;
	}
	
	/**
	 * @param filename Unique identifier of the playlist.
	 * @param id The id of the playlist.
	 * 
	 * Broadcast an ERROR message.
	 */
	private void broadcastError(String filename, String id){

    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The status is read from the field, so callers must set it first. A null filename or id
    	// simply leaves that extra out.
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	
    	if(filename != null){
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if(id != null){
    		intent.putExtra(EXTRA_PLAYLIST_ID, id);
    	}
    	
    	this.broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * 
	 * @param filename The name of the file where the playlist is saved.
	 * 
	 * Broadcast a playlist not loaded message.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike broadcastError, this puts the filename extra every time, even when it is null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
}
