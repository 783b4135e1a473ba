/*
 * Runs an audio player screen that lists tracks and drives a bound playback service, a bound cache
 * service and a playlist manager service. The list is built straight from array resources, or,
 * when its tracks need expanding, is loaded, expanded and saved as JSON by the playlist manager,
 * whose local broadcasts PlaylistManagerReceiver turns into the current playlist. onStart binds
 * both services and registers three receivers, and onStop undoes both, so service callbacks and
 * cached views are live only between them. Shuffle and repeat modes live in a named preferences
 * file and are pushed to both the on-screen and the service playlists.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.nadadering.mobilelegendslengkap.AudioService.PlaybackState;
import com.torbetix.nadadering.mobilelegendslengkap.CacheItem.CacheState;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.AdvanceReason;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.AutoMode;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.PlaylistExpander;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.RepeatMode;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
* 
* Audio player. 
* 
* This activity accepts the following Intent 
* parameter (optional):
* 
* "AutoPlayTrack" (int) - index of a track to start playing
* as soon as the audio service is connected.
* 
*/

@SuppressWarnings(value = "unused")
public class Audio442486 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Delegates to the static ParentResolver shared by every instance of this activity, passing
     * this activity and the fixed key "material"; the answer comes entirely from that resolver.
     */
    @Override
    protected boolean isParentReachable(){ return Audio442486.sSharedState.isReachable(this, "material"); }

    /**
     * Parent class names come from a string-array resource, so changing the navigation parents
     * means editing that array rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray(){ return this.getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Uses the same string resource as the toolbar title set in onCreate, so renaming the screen
     * changes both at once.
     */
    @Override
    protected String getActivityTitleForAnalytics(){ return getString(R.string.Audio442486_activity_title); }
    
    /**
     * -1 marks "not resolved yet"; onCreate fills it once from AppUtils.getStationId, and the
     * share paths later pass it to AppUtils.getAppName when no track text is available.
     */
    int appNameRes = -1;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one resolver is shared by every instance of this activity and outlives each
     * activity object for as long as the process runs.
     */
    private static ParentResolver sSharedState = new ParentResolver();
    /**
     * Overwritten from PodcastPreferences at the start of every onStart, so the value seen by
     * later code is the one read on the most recent start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing a second one behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyToolbarColors overwrites both, primary from the theme or
     * the palette and secondary derived from primary. The shuffle and repeat indicators use
     * secondary for the off state and primary for the on state.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    
    /**
     * Set only in playerConnection.onServiceConnected and cleared on disconnect or in onStop; it
     * guards the unbind in onStop so unbindService is never called without a binding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Covers the gap between bindService and the connection callback, so a second onStart, or
     * playTrackAt, does not bind again while the first request is still pending; onStop clears it
     * together with serviceBound.
     */
    private boolean bindingInProgress = false;
    /**
     * Obtained in onCreate and used for every register and unregister call, so the receivers only
     * see broadcasts sent through the same in-process manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until playerConnection receives its binder and cleared again in onDestroy; because
     * binding is asynchronous, almost every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; until then the download and delete actions fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field doubles as its "registered" flag: onStart creates and registers one only
     * when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private ActionTask cacheServiceRef;
    /**
     * Holds the sync started when the cache service connects; onStop cancels it so the background
     * pass stops walking the playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {
        // The layout must provide the recycler view, because onCreate dereferences R.id.recycler
        // without a null check, and the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio442486_activity_title);
        
        // The controls are a ViewStub so their layout is chosen here; passing -1 (View.NO_ID) to
        // setInflatedId leaves the inflated root with the id from its own layout, and
        // onToolbarSwatchReady later finds that root by R.id.music_controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
           
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        // playButton and pauseButton are cached in fields because setPlayPauseVisibility toggles
        // them repeatedly; the other buttons are only looked up here to attach this activity,
        // whose onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
        
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }
        
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so frequent notifyDataSetChanged calls from the receivers and the cache sync skip a full
        // re-measure.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The -1 check makes the station id lookup happen once per activity object, even if
        // onCreate logic is extended to run more than once.
        if (appNameRes == -1) {
            appNameRes = AppUtils.getStationId(this);
        }
        
        // true while the track info is shown or being fetched
        boolean trackInfoActive;
        
        //
        // Restore previous state
        //
        if (savedInstanceState != null) {
            // Keys read here mirror those written by onSaveInstanceState; a pending track-info
            // item counts as active even when its dialog was not yet showing, which later drops
            // the accepted playlist age to 0.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
            // Restoring the title through setTrackTitle also puts statusText back, which
            // updateNowPlayingUi and the Stopped handling compare with the "no track" string.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // These flags restore the refresh-action state: whether progress must be replayed once
            // the menu exists, whether the refresh item is kept, and whether the playlist is
            // expandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        
        //
        // See if there's an intent that tells us to
        // auto-play a track
        //
        Intent intent = getIntent();
        
        // Only a fresh launch reads AutoPlayTrack; on recreation the field keeps its -1 default,
        // so rotating the screen does not start the requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the manager already has a load running, this branch is skipped and the receiver
        // adopts that load's result; otherwise a load or a direct build starts here.
        if (!Audio442486_PlaylistManager.isLoading(this)) {
            //
            // If it's expandable (contains JSON tracks),
            // request the saved playlist from file; accept
            // an older copy only if the track info is not
            // being shown or fetched
            //
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio442486_track_types,
               R.array.Audio442486_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // The accepted age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int
                // product stays well below Integer.MAX_VALUE (2,147,483,647) before it is widened
                // to long, so no overflow occurs.
                long maxAge = 0;
                if (showingTrackInfo || trackInfoActive) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                this.requestPlaylistLoad(maxAge);
            } else {
                //
                // Otherwise just use the array resource
                //
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio442486/playlist_867437_245788_442486";
                expander = expander.addTracks(this, 
                 R.array.Audio442486_track_files,
                 R.array.Audio442486_track_titles,
                 R.array.Audio442486_track_descriptions,
                 R.array.Audio442486_track_types);
                expander.autoMode = AutoMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                
                // Creates the adapter for the resource-built list; the autoplay checks inside
                // refreshPlaylistAdapter do nothing yet if audioService has not been bound.
                this.refreshPlaylistAdapter();
            }
        } else {
             //
             // The playlist manager is still working; without
             // saved state, check again whether the playlist
             // is expandable
             //
             if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the flags restored from the
                // bundle stand. On a fresh launch with the manager busy, the refresh action simply
                // follows expandability.
                playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio442486_track_types,
                 R.array.Audio442486_track_files);
                 needRefreshAction = playlistExpandable;
             }
             
             // If it's expanding a JSON playlist, show
             // the progress on the "refresh" action
             if (Audio442486_PlaylistManager.isExpanding(this)) {
                 // If the menu has not been created yet, showRefreshItem only records
                 // startProgressWhenReady, and onCreateOptionsMenu starts the progress once the
                 // refresh item exists.
                 this.showRefreshItem();
             }
        }
        
        //
        // Volume keys control the music stream
        //
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        //
        // Load and show the content ad
        //
        AdManager.loadAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
        
        //
        // Remember the display rotation
        //
        final Display display = ((WindowManager)this.getSystemService(
         Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff is the "no colour" sentinel of applyToolbarColors, so this first pass takes
        // colours from the toolbar theme; onToolbarSwatchReady repaints later with palette
        // colours.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Background colour of the controls bar, kept only once a non-white swatch has arrived.
     */
    private int toolbarSwatchColor;
    
    /**
     * White (0xffffffff) means "use the theme": primary then comes from the toolbar theme when
     * R.attr.toolbar_theme resolves, and otherwise keeps its previous value. Secondary starts as a
     * copy of primary and is derived from it through the theme on every call. Transport buttons,
     * title and both time labels take primary; the shuffle and repeat tints set here are replaced
     * by updateShuffleButton and updateRepeatButton whenever a mode is applied.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xffffffff) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        
        secondaryColor = primaryColor;
        // Looked up again because the first lookup only happens for the white sentinel; the
        // secondary colour is derived in both cases.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        // A white swatch means none arrived, so the controls keep their background; the vibrant
        // colour still reaches applyToolbarColors, which falls back to the theme when it too is
        // white.
        if (swatchColor != 0xffffffff) {
            toolbarSwatchColor = swatchColor;
            // The cast assumes the inflated controls root is a LinearLayout carrying the
            // music_controls id.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }
    
    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Refreshed on each start so the stored player type read from PodcastPreferences is
        // current whenever the screen becomes visible again.
        playerType = PodcastPreferences.getPlayerType(this);
        
        //
        // Start or attach to audio service
        //
        if (!serviceBound && !bindingInProgress) {
            // The flag is raised before bindService so that a repeated start, or playTrackAt, sees
            // a binding already under way.
            bindingInProgress = true;
            
            // BIND_AUTO_CREATE creates AudioService if it is not running and keeps it alive for as
            // long as this binding lasts; the START action and player type 0 travel with the
            // binding intent.
            Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null,
             this, AudioService.class);
            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(
             playIntent, 
             playerConnection,
             Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Binding leads to cacheConnection.onServiceConnected, which opens the cache store,
            // merges the saved state and starts a CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        //
        // Set up broadcast receivers, if not already active
        //
        if (audioServiceReceiver == null) {
            // Only actions added to this filter reach AudioServiceReceiver, so a new service
            // broadcast also needs its action added here before the receiver can handle it.
            IntentFilter filter = new IntentFilter(
             "com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                 audioServiceReceiver, filter);
            }
        }
        
        // Receives the success and error broadcasts of SetRingtoneService, which startSetRingtone
        // starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
             "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                 setRingtoneReceiver, filter);
            }
        }
        
        // Covers the five manager results PlaylistManagerReceiver distinguishes: loaded, not
        // loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
             "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                 playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held right now;
        // playerConnection repeats the call once the binding completes.
        updateNowPlayingUi();
    }
    /**
     * True while the track-info dialog is open; cleared by its OK button and its cancel listener,
     * saved across recreation, and checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track-info paths use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept and null otherwise;
     * showRefreshItem treats null as "menu not ready" and defers the progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress should appear on the refresh item once it exists; saved in the
     * instance state so a recreated activity still shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the menu; saved across
     * recreation.
     */
    private boolean needRefreshAction;
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-read on restart; a list built from resources needs no
        // reload.
        if (this.playlistExpandable) {
            AdManager.refresh();
            
            // The status is the one the manager last recorded: EXPANDED reruns the expansion and
            // returns, SAVED loads the JSON file accepting a copy up to one day (86,400,000 ms)
            // old, and any other status keeps the current list.
            final PlaylistStatus status = Audio442486_PlaylistManager.readStatus(this);
            // if the playlist was expanded, expand it again
            if (status == PlaylistStatus.EXPANDED) {
                this.openExpandedPlaylist();
                return;
            }
            // if it's just saved, reload it
            if (status == PlaylistStatus.SAVED) {
                final long maxAge = 1000 * 60 * 60 * 24;
                requestPlaylistLoad(maxAge);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private int displayRotation = -1;
    
    @Override
    protected void onPause() {
        super.onPause();
        
        //
        // Try to save progress
        //
        savePlaylistPosition();
        
        // Cleared on each pause after onRetainCustomNonConfigurationInstance may have set it.
        this.retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        stopTitleBlink();
        // The save is requested only when the manager is not already saving, so quick stop and
        // start cycles do not queue duplicate writes of the same file.
        if (this.playlistExpandable &&
          !Audio442486_PlaylistManager.isSaving(this)) {
            requestPlaylistSave();
        }
        
        //
        // Detach from service and stop updating views
        //
        if (cacheSyncTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no adapter
            // refresh follows for a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding releases this activity's binding; the audioService field itself stays set
        // until onDestroy clears it.
        if (serviceBound) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregistering here pairs with the registration in onStart; leaving any receiver
        // registered would keep delivering broadcasts into a stopped activity.
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
             audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
             setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
             playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached title and seek bar forces setTrackTitle and updateNowPlayingUi to
        // look them up again on the next start, and progressUpdater returns early on a null seek
        // bar, which ends its one-second loop.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgressWhenReady, because any expansion
        // result arriving now can no longer reach the unregistered receiver.
        hideRefreshItem();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any track-info lookup still running and forgets its item before the service
        // reference is dropped and the base class finishes destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // SharedPreferences keys
    //
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the activity's own getPreferences file, written by savePlaylistPosition; only the
     * list index is read back here, by refreshPlaylistAdapter.
     */
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * Keys in the named file returned by getPrefs, holding ShuffleMode and RepeatMode constant
     * names; a stored string that is not a constant of its enum makes valueOf throw
     * IllegalArgumentException in the load methods.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    
    // Cached stream HTML
    volatile String lastHtml;

    @Override
    public void onSaveInstanceState( Bundle outState) {
        // Every key written here has a matching read in onCreate; adding a field means adding both
        // sides.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed and saved only while the dialog is showing; otherwise no
        // offset is written and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The playlist handed over through setLastPlaylist carries the path, modes and owner class; it
     * is stored before startService so it is in place when the EXPAND intent is handled, and the
     * extras name the four array resources and the JSON file.
     */
    private void openExpandedPlaylist() {
        //
        // Ask the playlist manager to expand the
        // playlist and save it afterwards
        //
        final Intent intent = new Intent(
          "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio442486_PlaylistManager.class);
       
       PlaylistExpander expander = new PlaylistExpander(this);
       expander.path = "Audio442486/playlist_867437_245788_442486";
       expander.autoMode = AutoMode.AUTOMATIC;
       expander.shuffleMode = loadShuffleMode();
       expander.repeatMode = loadRepeatMode();
       expander.ownerClassName = this.getClass().getName();
       Audio442486_PlaylistManager.setLastPlaylist(expander.build());
       
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio442486_track_files);
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio442486_track_titles);
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio442486_track_descriptions);
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio442486_track_types);
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
        "Audio442486_playlist.json");
       intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
       startService(intent);
       // The refresh progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or
       // onStop calls hideRefreshItem.
       showRefreshItem();
    }
    
    /**
     * Preferences win: whenever getPrefs returns a file, the stored name or the OFF default is
     * parsed, so the fallbacks to the playlist's or the service's mode apply only when no
     * preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_REPEAT_MODE,
            RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }
        
        if (mode == null) {
            //
            // Default to the mode of the current playlist, or of the
            // service if there is no playlist
            //
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same scheme as loadRepeatMode with SEQUENTIAL as the default name, so the playlist and
     * service fallbacks apply only without a preferences object.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_KEY_PLAYLIST_MODE,
            ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }
        
        if (mode == null) {
            //
            // Default to the mode of the current playlist, or of the
            // service if there is no playlist
            //
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
    * Save state to the preferences: the position
    * in the list, the player state and the current
    * track.
    */
    private void savePlaylistPosition() {
        // Before onCreate has created the layout manager there is no list position to record.
        if (layoutManager == null) {
            return;
        }
        
        // The first completely visible row is stored; when no row is fully visible, NO_POSITION
        // (-1) is returned, for example with one row taller than the screen, and index 0 is stored
        // instead.
        int pos = 0;
        int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visible != RecyclerView.NO_POSITION) {
            pos = visible;
        }
        
        // getPreferences is private to this activity class and separate from the getPrefs file;
        // refreshPlaylistAdapter reads the index back from this same file.
        SharedPreferences prefs = this.getPreferences(
         Context.MODE_PRIVATE);
       
       if (prefs != null) {
           SharedPreferences.Editor edit = prefs.edit();
           
           if (edit != null) {
               edit.putInt(PREF_KEY_LIST_INDEX, pos);
               
               // Without a playlist only the list index is written, leaving any earlier player
               // state and track value untouched.
               if (playlist != null) {
                   edit.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                   edit.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               
               // commit writes synchronously, so the values are on disk before onPause returns
               // rather than on a later background write.
               edit.commit();
           }
       }
    }
    
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created once.
     */
    private View trackInfoView;
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        //
        // Show the "share" item as an action if enabled
        //
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu) {
        // Runs each time the menu opens, so the checked sub-items follow the stored modes:
        // SEQUENTIAL checks "off" and any other shuffle mode "on"; ONE_TRACK and ALL_TRACKS check
        // their own items and every other repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                 loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
                 R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = loadRepeatMode();
                
                int id = R.id.repeat_mode_off;
                
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        // consumed decides whether the base class also sees the item: the shuffle choices report
        // false and therefore also reach super, and the repeat choices report false when no
        // playlist exists.
        String shareText = null;
        boolean consumed = false;
        
        final int id = item.getItemId();
        switch (id) {
           case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
           }
           case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
           }
           case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
           }
           case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
           }
           case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
           }
           case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
           }
           // Stop is sent through startService with the service's own stop action, the same path
           // the pause and stop controls use, and is reported as consumed even without a service.
           case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
           }
           // Share text preference order: the service's now-playing text plus the shareable URI of
           // its current item; otherwise buildShareText of the playlist's current item; if still
           // empty, listening_to filled with the app name. Now-playing text equal to the "no
           // track" string is left out.
           case R.id.share: {
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                      !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                
                if (shareText.length() == 0) {
                    String repl = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                    shareText = repl;
                }
                
                // ACTION_SEND with type text/plain lets the user pick any installed app that
                // accepts plain text.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                consumed = true;
                break;
                
           }
           //
           // Save the list position and expand
           // the JSON playlist again
           //
           case R.id.refresh: {
                // The position is saved first because expansion replaces the list, and
                // refreshPlaylistAdapter scrolls back to the stored index afterwards.
                savePlaylistPosition();
                openExpandedPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
                
           }
           default: {
                consumed = false;
                break;
           }
        }
        
        return consumed || super.onOptionsItemSelected( item );
    }
    
    /**
     * The on-screen playlist is reshuffled on every switch to SHUFFLE, while a switch to
     * SEQUENTIAL only changes its mode field in this method. The service's playlist gets the same
     * mode and is reshuffled unless hasSameOrder reports it already matches the on-screen order.
     * The button and the stored preference are updated even when neither playlist exists, so the
     * choice still applies to the next list built.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist too, unless it
                // already shares the order of the track list
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleButton(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        
        if (msg != null && msg.length() > 0) { showToast(msg); }
    }
    
    /**
     * The service receives the mode through its setter while the on-screen playlist has its field
     * set directly; the button and the stored preference are updated too, so the next
     * loadRepeatMode returns the same value.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatButton(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        
        if (msg != null && msg.length() > 0) { showToast(msg); }
    }
    
    /**
     * A named file, unlike getPreferences, so any activity class opening this name reads the same
     * shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
    * Returns true if the playlist in the
    * player matches the current playlist.
    */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever either side is missing; otherwise Playlist.matches decides, so broadcast
        // handling and control updates stop here when the service is playing some other list.
        boolean result = (audioService != null && playlist != null);
        if (result) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }
        
        return result;
    }
    /**
     * Replaced wholesale by the manager broadcasts and by playerConnection, which can swap in the
     * service's own instance; code here keeps no second reference, so it reads the list through
     * this field each time.
     */
    private Playlist playlist;
    
    /***************************************************************************
      Recycler view
    ***************************************************************************/
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_RESET_CACHE_ITEM = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    
    /**
     * Further group ids handled by onContextItemSelected for pausing, stopping, rewinding and
     * clearing a cached file.
     */
    private static final int CONTEXT_MENU_CONTROL_PAUSE = 16;
    private static final int CONTEXT_MENU_CONTROL_STOP = 17;
    private static final int CONTEXT_MENU_CONTROL_REWIND = 18;
    private static final int CONTEXT_MENU_CONTROL_CLEAR_CACHE = 19;
    
    /**
     * Request code for the system write-settings screen, kept apart from the group ids 1 to 19 so
     * onActivityResult can recognise its own result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Decides whether onRestart reloads, onStop saves and the refresh action appears; saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Track whose info is being fetched; saved as a Parcelable so the progress dialog, if prepared
     * again after recreation, still finds an item to look up.
     */
    AudioItem pendingItem;
    
    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state on a background thread, then refreshes the list when anything changed. It
     * reads the activity through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442486 activity;
        
        @Override
        final protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds; the cancel check
            // follows because a cancelled pass has no list to refresh.
            Boolean changed = (Boolean)result;
            if (isCancelled()) { return; }
            
            // Only a reported change triggers notifyDataSetChanged, so a pass that finds every
            // record consistent leaves the list untouched.
            if (changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        final protected void onCancelled() { }
        
        @Override
        final protected Object doInBackground(Object[] values) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist == null ||
              activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                
                return new Boolean(changed);
            }
            
            // CacheSettings.isAvailable gates every file check: when it is false, locallyCached is
            // false for every track, so flagged entries are unflagged and DOWNLOADED ones drop
            // back to NONE.
            boolean canEnforceLimit = CacheSettings.isAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            
            // With the service present, only its current track is
            // treated as playing when its playlist matches the
            // on-screen playlist
            if (activity.audioService != null) {
                // testMatch decides whether the service's current item counts at all; when the
                // service plays another list, currentItem becomes AudioItem.empty(), and isMatch
                // compares every row against that instead.
                boolean testMatch = activity.playlist.matches(
                 activity.audioService.getPlaylist());
                AudioItem currentItem = testMatch ?
                 activity.audioService.getCurrentItem() : AudioItem.empty();
                
                int trackCount = activity.playlist.size();
                // The loop also checks isCancelled, so a cancel from onStop ends the walk early
                // instead of finishing every track.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem != null) { 
                        String trackUri = trackItem.uri;
                        boolean isMatch = trackItem.isSameTrack(currentItem);
                        
                        //
                        // Update the cache state of
                        // tracked items
                        //
                        if (activity.audioCacheService.isTracked(trackUri)) {
                            final CacheItem cache = activity.audioCacheService.getItem(trackUri);
                            // Flagged entries are rechecked against the disk: a missing file
                            // clears the flag and marks a change, while a present file needs
                            // nothing.
                            if (cache.flagged) {
                                final boolean locallyCached = canEnforceLimit &&
                                activity.audioCacheService != null &&
                                cache.fileName != null &&
                                cache.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getPath(
                                 cache.fileName)).exists();
                                 
                                if (!locallyCached) {
                                    activity.audioCacheService.setFlagged(
                                     trackUri, false);
                                     changed = true;
                                }
                            } else if (cache.state == CacheState.DOWNLOADED) {
                                final boolean locallyCached = canEnforceLimit &&
                                 activity.audioCacheService != null &&
                                 cache.fileName != null &&
                                 cache.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getPath(
                                 cache.fileName)).exists();
                                if (locallyCached) {
                                    activity.audioCacheService.setFlagged(
                                     trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                     trackUri, CacheState.NONE);
                                }
                                
                                changed = true;
                            }
                            
                            final CacheState track_status = cache.state;
                           
                            //
                            // Download queued tracks if
                            // auto-download is enabled
                            //
                            if (autoDownload && track_status == CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(
                                     trackItem.uri);
                                }
                            } else if (track_status == CacheState.PLAYING ||
                              track_status == CacheState.STREAMING) {
                                //
                                // Mark it stopped if this is not
                                // the current track
                                //
                                if (!testMatch || !isMatch) {
                                    activity.audioCacheService.setStatus(
                                     trackUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        //
                        // If this track is the current one set the cache
                        // status from the player state
                        //
                        if (testMatch && isMatch) {
                            // The current row mirrors the player: playing maps to STREAMING or
                            // PLAYING by isStreaming, paused maps to PAUSED, and any other state
                            // takes continue, which leaves changed as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                     trackUri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(
                                     trackUri, CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                 trackUri, CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            
                            changed = true;
                        }                            
                    } // trackItem
                } // for
            }
            //
            // No audio service instance, only
            // check the downloaded files
            //
            else {
                // Without the service the same disk checks run, but playback statuses are left as
                // they are and queued tracks are not downloaded.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem trackItem = activity.playlist.getItem(i);
                    if (trackItem != null) {
                        String trackUri = trackItem.uri;
                        if (activity.audioCacheService.isTracked(trackUri)) {
                           final CacheItem cache = activity.audioCacheService.getItem(trackUri);
                            if (cache.flagged) {
                                boolean locallyCached = canEnforceLimit &&
                                 activity.audioCacheService != null &&
                                 cache.fileName != null &&
                                 cache.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getPath(
                                 cache.fileName)).exists();
                                if (locallyCached) {
                                    // A flagged entry whose file is present skips to the next
                                    // track without marking a change.
                                    continue;
                                }
                                
                                activity.audioCacheService.setFlagged(
                                 trackUri, false);
                            } else if (cache.state == CacheState.DOWNLOADED) {
                                final boolean locallyCached = canEnforceLimit &&
                                 activity.audioCacheService != null &&
                                 cache.fileName != null &&
                                 cache.fileName.length() > 0 &&
                                 new File(activity.audioCacheService.getPath(
                                 cache.fileName)).exists();
                                
                                if (locallyCached) {
                                    activity.audioCacheService.setFlagged(
                                     trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                     trackUri, CacheState.NONE);
                                }
                            } else {
                                // Entries that are neither flagged nor DOWNLOADED are skipped, so
                                // they never set changed in this branch.
                                continue;
                            }
                            
                            changed = true;
                        }
                    }
                }
            }
            
            return new Boolean(changed);
        }
    }
    
    @Override
    final public void onCreateItemContextMenu( ContextMenu menu,  int position) {
        // Every entry uses the row position as its item id and a group constant as its group id,
        // which onContextItemSelected reads back. Ringtone needs telephony too; cache entries
        // appear only for cacheable items: delete when stored, cancel when QUEUED or DOWNLOADING,
        // otherwise download and download-and-play.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
                
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (item != null && item.isCacheable()) {
                // Untracked URIs get CacheItem.empty(), whose state then decides between the
                // cancel and the download entries.
                CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (audioCacheService != null && audioCacheService.isStored(item.uri)) {
                    menu.add(CONTEXT_MENU_CONTROL_CLEAR_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_RESET_CACHE_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    /**
     * requestCode is one of the ringtone, notification or alarm group ids and itemId a playlist
     * position; both are stored so the permission callbacks can resume. With
     * WRITE_EXTERNAL_STORAGE already granted, startSetRingtone runs at once and both fields reset
     * to -1; otherwise a rationale dialog or the system prompt takes over and
     * onRequestPermissionsResult finishes the job.
     */
    private void startStoragePermissionRequest( int requestCode,
     int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If we should show a rationale, present it, otherwise
            // request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog,  int which) {
                       switch (which) {
                          case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                 Audio442486.this,
                                 new String[] {
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                 },
                                 permissionRequestCode);
                                break;
                          }
                          // The empty negative case falls through into default, so Cancel clears
                          // the pending request the same way as any other button value.
                          case DialogInterface.BUTTON_NEGATIVE: {
                          }
                          default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                          }
                       }
                    }
                 },
                 new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel( DialogInterface dialog) {
                       permissionRequestCode = -1;
                       permissionItemId = -1;
                    }
                 });
                // Returning leaves the stored code and item in place for
                // onRequestPermissionsResult to use.
                return;
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[] {
                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                           requestCode);
                return;
            }
        } else {
            switch (requestCode) {
              case CONTEXT_MENU_GROUP_RINGTONE: {
                    startSetRingtone(itemId, 
                     RingtoneManager.TYPE_RINGTONE);
                    break;
              }
              case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    startSetRingtone(itemId, 
                     RingtoneManager.TYPE_NOTIFICATION);
                    break;
              }              
              case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    startSetRingtone(itemId, 
                     RingtoneManager.TYPE_ALARM);
                    break;
              }
              default: {
                    break;
              }
            }
            
            //
            // Reset
            //
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }
    
    /**
     * One listener serves both buttons, which pass BUTTON_POSITIVE or BUTTON_NEGATIVE as which;
     * dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog( String msg,
     DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
         new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * The request code selects the tone type and the stored permissionItemId the track; an empty
     * grant array, as for an interrupted prompt, does nothing. Both stored fields reset to -1 on
     * every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
      String[] permissions,
       int[] grantResults) {
        switch (requestCode) {
          case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(permissionItemId, 
                     RingtoneManager.TYPE_RINGTONE);
                }
                break;
          }
          
          case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(permissionItemId, 
                     RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
          }
          
          case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(permissionItemId, 
                     RingtoneManager.TYPE_ALARM);
                }
                break;
          }
          default: {
                super.onRequestPermissionsResult(requestCode,
                 permissions, grantResults);
                break;
          }
        }
        
        //
        // Reset
        //
        permissionRequestCode = -1;
        permissionItemId = -1;
    }
    
    /**
     * The item id carries the playlist position set in onCreateItemContextMenu, and the group id
     * selects the action. An id of -1 is not a track row and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem) {
        // Starts true, so each handled group reports the item as consumed even when its action did
        // nothing, for example a disabled menu flag or a missing playlist.
        boolean result = true;
        
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        
        switch (group) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Setting a tone needs write-settings first; without it the user is sent to
                    // the system screen, and onActivityResult resumes at the storage-permission
                    // step with the same code and position.
                    if (canWriteSettings()) {
                        this.startStoragePermissionRequest(
                         CONTEXT_MENU_GROUP_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(
                         CONTEXT_MENU_GROUP_RINGTONE, index);
                    }
                 }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.startStoragePermissionRequest(
                         CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(
                         CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.startStoragePermissionRequest(
                         CONTEXT_MENU_GROUP_ALARM_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(
                         CONTEXT_MENU_GROUP_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent share = null;
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildShareText(item);
                            // Same fallback as the toolbar share action: the app name fills the
                            // listening_to pattern when the built text is empty.
                            if (shareText.length() == 0) {
                                 String repl = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                                 shareText = repl;
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                //
                // Remember the item and show the progress
                // dialog, which starts fetching the track info
                //
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with the same code and an equal intent are matched by the
                        // system, which would hand back an earlier one with its old extras.
                        int requestCode = IdGenerator.next();
                       
                       //
                       // The cache service sends the play intent
                       // once the track is downloaded
                       //
                       Playlist currentPlaylist = playlist;
                       final String title = item.title;
                       Intent playIntent = new Intent(
                       "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null,
                       Audio442486.this, AudioService.class);
                       // The play intent carries the track index, player type 0, the playlist id,
                       // the manager prefix and an optional title, so the service receives the
                       // playlist context along with the index.
                       playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
                       index);
                       playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
                       0);
                       if (currentPlaylist != null) {
                           playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                       }
                       playIntent.putExtra(
                        "com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio442486_PlaylistManager.getPrefix());
                       
                       if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                       }
                       
                       Intent loadIntent = Audio442486_PlaylistManager.createLoadIntent(
                        Audio442486.this, "Audio442486_playlist.json");
                       // The nested PendingIntent targets the playlist manager with a load intent
                       // for the saved JSON file, under its own fresh request code.
                       playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                         Audio442486.this,
                         IdGenerator.next(),
                         loadIntent, 0));
                       
                       final PendingIntent actionIntent = PendingIntent.getService(
                        Audio442486.this, requestCode, playIntent, 0);
                        
                       // Without a PendingIntent a toast reports the failure and the download is
                       // not queued at all.
                       if (actionIntent == null) {
                           Toast.makeText(Audio442486.this, R.string.error_unable_to_start_audio_service, 
                            Toast.LENGTH_LONG).show();
                            break;
                       }
                       
                        // With the cache service bound the download is queued directly; otherwise
                        // an explicit DOWNLOAD intent with AUTOPLAY true carries the same
                        // PendingIntent to the started service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri, false, true,
                            actionIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", actionIntent);
                            this.startService(cacheIntent);
                        }
                       getEventName();
                       getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download sends no play intent, and AUTOPLAY is false on the
                            // intent path.
                            audioCacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            
            case CONTEXT_MENU_GROUP_RESET_CACHE_ITEM: {
                // Cancelling needs the bound service; with no binding nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            
            // Both play groups go through playTrackAt and behave the same.
            case CONTEXT_MENU_GROUP_PLAY_NOW: {
                //
                // Play the item
                //
                this.playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case CONTEXT_MENU_GROUP_PLAY: {
                //
                // Play the item
                //
                this.playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case CONTEXT_MENU_CONTROL_PAUSE: {
                // Pause acts only when the row is the service's current track in a matching
                // playlist; startPosition and autoplay are cleared before the pause action is
                // sent.
                if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            
            case CONTEXT_MENU_CONTROL_STOP: {
                // Same guard as pause: only the service's current track on a matching playlist can
                // be stopped from its row.
                if (audioService != null && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            
            case CONTEXT_MENU_CONTROL_REWIND: {
                // Rewind seeks the player to 0 when the row is the current track, and in either
                // case resets the cache's stored progress for that URI to 0 when the cache service
                // is bound; the list is refreshed only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                      playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                             playlist.uriAt(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                         playlist.uriAt(index), 0);
                        changed = true;
                    }
                    
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            
            case CONTEXT_MENU_CONTROL_CLEAR_CACHE: {
                // The cached file is deleted through the bound service, or by starting the service
                // with a DELETE intent naming the URI.
                AudioItem clearMe = null;
                
                if (playlist != null) {
                    clearMe = playlist.getItem(index);
                }
                
                if (clearMe != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(clearMe.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", clearMe.uri);
                            this.startService(cacheIntent);
                    }
                }
                break;
            }
            
            default: {
                result = super.onContextItemSelected(menuItem);
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS; onActivityResult checks again and continues with
     * startStoragePermissionRequest. Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission( int requestCode,
     int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog,  int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                  }
                  // Falls through into default, so the negative button clears the pending request
                  // like dismissal does.
                  case DialogInterface.BUTTON_NEGATIVE: {
                  }
                  default: {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel( DialogInterface dialog) {
               permissionRequestCode = -1;
               permissionItemId = -1;
            }
         });
    }
    
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so true is returned there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * -1 means no pending request; set by the two permission request methods and reset by each
     * completion, refusal or cancel path.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    
    /**
     * The running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; cleared when results arrive.
     */
    MetadataTask pendingTask;
    
    /**
     * False for a null URL and for the URL stored in lastHtml, so only a different stream triggers
     * a new statistics query.
     */
    private boolean isNewStreamHtml( String url) {
        return url != null && !url.equals(lastHtml);
    }
        
    /**
     * Clears the pending fields at once, then posts the dialog work to the main-thread handler.
     * With statistics, the stream's song title follows the track title after two line separators,
     * and a five-line block lists online status, current and unique listeners, peak, maximum and
     * bitrate; without them the title is the track's own and the block is empty. Artist, album and
     * year are blanked.
     */
    private void onTrackInfoLoaded(final AudioItem item,
     final TrackInfo2 stats) {
        pendingTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable(){
               @Override
               public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    //
                    // Fill in the track info
                    //
                    if (stats != null && stats != TrackInfo2.empty()) {
                        // The platform line separator splits the title and the statistics block
                        // into lines inside the dialog text.
                        final String cr = System.getProperty("line.separator");
                        
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = new StringBuilder()
                         .append(getString(stats.status != 0 ?
                          R.string.metadata_status_online :
                          R.string.metadata_status_offline))
                         .append(cr)
                         .append(getString(R.string.metadata_current_listeners,
                          Integer.valueOf(stats.currentListeners),
                          Integer.valueOf(stats.uniqueListeners)))
                         .append(cr)
                         .append(getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(stats.peakListeners)))
                         .append(cr)
                         .append(getString(R.string.metadata_max_listeners,
                          Integer.valueOf(stats.maxListeners)))
                         .append(cr)
                         .append(getString(R.string.metadata_bitrate,
                          Integer.valueOf(stats.bitrate)))
                         .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    //
                    // Display track info dialog
                    //
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamHtml(item.uri);
               }
            });
        }
    }
    
    /**
     * Tags read from an asset or remote file (null when none could be read): the dialog shows the
     * artist, album and year with the item's own title and description.
     */
    private void onTrackInfoLoaded(AudioItem item, TrackInfo tags) {
        // Touches dialogs directly with no handler post, so it must run on the main thread; the
        // asset error path reaches it through a handler post.
        pendingTask = null;
        pendingItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTitle = item.title;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * On connect it stores the service, refreshes the controls, starts blinking when the service
     * is paused on this playlist, reconciles the playlists, handles autoplay, and repaints both
     * mode indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected( ComponentName className,
       IBinder binder) {
            // The audioService checks below allow for a null result from serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            
            if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            
            if (playlist != null && audioService != null) {
                
                // Use the service's playlist if it matches ours,
                // otherwise hand ours to the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty and matches ours replaces ours, so both
                // sides share one object and its current index; a non-matching one is left alone
                // and the service keeps it. A missing or empty service playlist receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                
                // The track requested by the launch intent is played once and reset to -1, so
                // later reconnects do not play it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            updateShuffleButton(loadShuffleMode());
            updateRepeatButton(loadRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected( ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
      @Override
      public void onServiceConnected( ComponentName className,
       IBinder binder) {
            // Switching and merging run on every connect and before the sync task starts, so the
            // task reads the merged cache state.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            
            //
            // Attach to the default cache store
            //
            audioCacheService.switchTo("audio_cache.dat");
            
            //
            // Load any saved state into the cache DB
            //
            audioCacheService.loadAndMerge("Audio442486_cache.dat");
            
            // The task reads this activity through its activity field, which is set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio442486.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected( ComponentName arg0) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };
        
    /**
    * Updates the seek bar and the current
    * time every second while playing.
    */
    private Runnable progressUpdater = new Runnable(){
      @Override
      public void run() {
            if (audioService == null) { return; }
            else if (seekBar == null) { return; }
            
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the five service broadcasts registered in onStart; every one is ignored unless the
     * service is playing the on-screen playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) { return; }
            
            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf to succeed.
                PlaybackState audioState = PlaybackState.valueOf(state);
                
                switch (audioState) {
                  case Preparing: {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink and resets the seek bar and current time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;
                  }
                  case Playing: {
                        updateNowPlayingUi();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                  }
                  case Paused: {
                        // Paused shows the play button and starts blinking the current time
                        // through titleBlinker.
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                  }
                  case Stopped: {
                        // Stopped re-finds the seek bar because onStop nulls the field, resets
                        // time and buttons, and blanks the title unless it already reads "no
                        // track".
                        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                  }
                  default: {
                        break;
                  }
                }
                
                // Every state change refreshes the rows so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
                return;
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent and is formatted with TimeFormatter
                    // for the current-time label.
                    final int pos = intent.getIntExtra(
                     "com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    final String current = TimeFormatter.format(pos);
                    setCurrentTime(current);
                }
                return;
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                
                // A missing or empty text becomes the "no track" string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    //
                    // While the player is stopped, clear the
                    // title unless it shows "no track"
                    //
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                
                return;
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
                
                // TRACK_CHANGED is consumed here without changing any view.
                return;
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                // Errors replace the title line with the service's message; a missing message
                // leaves the title as it is.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {
            final String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }

    /**
     * Turns the manager's results into the on-screen playlist: LOADED and EXPANDED adopt
     * getLastPlaylist with the stored modes, NOT_LOADED starts an expansion, and ERROR hides the
     * refresh progress after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context,  Intent intent) {
            final String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
              (action)) {
                boolean resetService = true;
                
                // && binds tighter than ||, so resetService becomes false with no service, or when
                // the service holds a playlist that does not match the current one; a service with
                // no playlist or a matching one gets the new list below.
                if (audioService == null || audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().matches(playlist)) {
                    resetService = false;
                }
                
                //
                // The playlist was loaded into the
                // manager, read it immediately
                //
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadShuffleMode();
                
                // The manager hands the result over through its static last-playlist slot; null
                // there means nothing to adopt, and the handler stops.
                Playlist testPlaylist = Audio442486_PlaylistManager.getLastPlaylist();
                
                if (testPlaylist == null) {
                    return;
                }
                
                playlist = testPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = playlistMode;
                // Runs before the adapter refresh so the new list already carries the service's
                // current index and player state when its rows are bound.
                updatePlaylistFromManager(playlist);
                
                //
                // Update the list, the shuffle and repeat buttons
                //
                refreshPlaylistAdapter();
                updateShuffleButton(loadShuffleMode());
                updateRepeatButton(loadRepeatMode());
                
                // The adopted list, now carrying the stored modes, is handed back to the manager
                // to be written to the JSON file.
                requestPlaylistSave();
                
                // resetService was computed against the previous playlist, before the field was
                // replaced.
                if (resetService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                
                updateNowPlayingUi();
                if (audioService != null && isPlayingCurrentPlaylist() &&
                 audioService.getState() == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
             (action)) {
                // When the manager reports no loaded playlist, an expansion from the array
                // resources is started instead.
                openExpandedPlaylist();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
             (action)) {
                // Same reset test as for PLAYLIST_LOADED; no save is requested here because
                // openExpandedPlaylist already sets SAVE_AFTER_EXPANDING.
                boolean resetService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().matches(playlist)) {
                    resetService = false;
                }
                
                //
                // The playlist was expanded into the
                // manager, read it immediately
                //
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode playlistMode = loadShuffleMode();
                
                Playlist testPlaylist = Audio442486_PlaylistManager.getLastPlaylist();
                
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updatePlaylistFromManager(playlist);
                    
                    //
                    // Update the list, the shuffle and repeat buttons
                    //
                    refreshPlaylistAdapter();
                    updateShuffleButton(loadShuffleMode());
                    updateRepeatButton(loadRepeatMode());
                    
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // The progress is hidden even when getLastPlaylist returned null.
                hideRefreshItem();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
             (action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf to succeed.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                      // Load and save errors leave the screen as it is; only an expansion error
                      // has visible progress to clear.
                      case ERROR_LOADING: {
                            return;
                      }
                      case ERROR_SAVING: {
                            //
                            // Ignore
                            //
                            return;
                      }
                      case ERROR_EXPANDING: {
                            //
                            // Hide the progress on the refresh item
                            //
                            hideRefreshItem();
                            break;
                      }
                      default: {
                            break;
                      }
                    }
                }
            }
        }
    }
    
    /**
     * Each run flips currentTimeView between visible and invisible, so the current-time label
     * blinks while paused; stopTitleBlink ends it and leaves the label visible. Timing is up to
     * Blinker.
     */
    private Blinker titleBlinker = new Blinker(new Runnable(){
      @Override
      public void run() {
            if (currentTimeView == null) { return; }
            
            if (titleBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            
            titleBlinkVisible = !titleBlinkVisible;
        }
    });
    
    private boolean autoPlayPending;
    
    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and swaps the playlist in afterwards. It then scrolls to the saved list index, and
     * with a bound service plays autoPlayTrack when the service is stopped, or paused on another
     * playlist; a service playing, or paused on this playlist, is not interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }
        
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
             this, this, this, playlist,
             R.layout.audio_list_row_audio442486);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
               boolean prevPlaying = playlist.matches(audioService.getPlaylist());
               
               // && binds tighter than ||: the track starts if the service is stopped, or if it is
               // paused while holding a different playlist.
               if (audioService.isStopped() || 
                 audioService.isPaused() && !prevPlaying) {
                  playTrackAt(autoPlayTrack);
               }
               
               // Reset whether or not the track was started, so the request is used at most once.
               autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns here, before the final reset.
                if (!autoPlayPending) {
                    return;
                }
                
                boolean prevPlaying = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped() || 
                 audioService.isPaused() && !prevPlaying) {
                    playTrackAt(0);
                }
            }
            
            autoPlayPending = false;
         }
    }
    
    /**
     * -1 means no track to autoplay; set from the launch intent and reset once used.
     */
    private int autoPlayTrack = -1;
    
    @Override
    final public void onItemClick( int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) { return; }
        
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Sets the index on the playlist first, then reads the item back through the adapter; without
     * an adapter item or a service nothing is sent. The whole playlist goes to the service with
     * startPosition 0 and autoplay off, and the play action carries only the index.
     */
    private void playTrackAt( int index) {
        if (playlist != null) { playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        
        // hand the current playlist to the service before
        // asking it to play the track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
             null, this, audioService.getClass());
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
             index);
            startService(intent);
            // Clearing titleView makes the next updateNowPlayingUi treat the title as stale and
            // fetch the now-playing text again.
            titleView = null;
            // When not bound, the same play intent also serves as the binding intent, and
            // playerConnection refreshes the controls once connected.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(
                 intent, 
                 playerConnection,
                 Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
    
    /**
     * Track-info dialog contents, filled by the onTrackInfoLoaded overloads and saved across
     * recreation; onPrepareDialog hides each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    @Override
    protected Dialog onCreateDialog( int id) {
        switch (id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(Audio442486.this);
            trackInfoView = inflater.inflate(
             R.layout.audio_track_info, null);
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Audio442486.this)
             .setTitle(R.string.track_info_dialog_title)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick( DialogInterface dialog,  int which) {
                     showingTrackInfo = false;
                }
             })
             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog) {
                    showingTrackInfo = false;
                }
             })
             .create();
             return dialog;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(Audio442486.this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running lookup and removes the dialog; with
            // no task running, the dialog just closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            
            return progress;
         }
         default: {
                break;
         }
        }

        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog( int id,  Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
         case DIALOG_TRACK_INFO: {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) { return; }
            TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  text.setText(trackInfoTitle);
                } else {
                  // An empty title falls back to track_has_no_title.
                  text.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View view2 = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (view != null) { view.setVisibility(View.VISIBLE); }
               if (view2 != null) { view2.setVisibility(View.VISIBLE); }
               if (text != null) { text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE); }
            } else {
               if (view != null) { view.setVisibility(View.GONE); }
               if (view2 != null) { view2.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            view = trackInfoView.findViewById(R.id.album_heading);
            view2 = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (view != null) { view.setVisibility(View.VISIBLE); }
               if (view2 != null) { view2.setVisibility(View.VISIBLE); }
               if (text != null) { text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE); }
            } else {
               if (view != null) { view.setVisibility(View.GONE); }
               if (view2 != null) { view2.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            view = trackInfoView.findViewById(R.id.year_heading);
            view2 = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (view != null) { view.setVisibility(View.VISIBLE); }
               if (view2 != null) { view2.setVisibility(View.VISIBLE); }
               if (text != null) { text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE); }
            } else {
               if (view != null) { view.setVisibility(View.GONE); }
               if (view2 != null) { view2.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (view != null) { view.setVisibility(View.VISIBLE); }
               if (view2 != null) { view2.setVisibility(View.VISIBLE); }
               if (text != null) { text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE); }
            } else {
               if (view != null) { view.setVisibility(View.GONE); }
               if (view2 != null) { view2.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            view = trackInfoView.findViewById(R.id.description_heading);
            view2 = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (view != null) { view.setVisibility(View.VISIBLE); }
               if (view2 != null) { view2.setVisibility(View.VISIBLE); }
               if (text != null) { 
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    
                    //
                    // Restore the scroll position
                    //
                    final ScrollView scrollView = (ScrollView)
                     trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){
                          @Override
                          public void run(){
                             scrollView.scrollTo(0, trackInfoScrollY);
                          }
                       });
                    }
                }
            } else {
               if (view != null) { view.setVisibility(View.GONE); }
               if (view2 != null) { view2.setVisibility(View.GONE); }
               if (text != null) { text.setVisibility(View.GONE); }
            }
            
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            // removeDialog is posted rather than called here because this code runs while the same
            // dialog is being prepared.
            if (pendingItem == null) {
               if (handler != null) {
                  handler.post(new Runnable(){
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
               return;
            }
            if (pendingItem.type.isLiveStream()) {
               // A live stream is queried only when its URL differs from lastHtml; a repeat
               // request shows the info dialog at once with empty statistics.
               if (isNewStreamHtml(pendingItem.uri)) {
                  final AudioItem trackItem = pendingItem;
                  pendingItem = trackItem;
                  StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                     @Override
                     public void onResolved(TrackInfo2 stats) {
                        onTrackInfoLoaded(trackItem, stats);
                     }
                     @Override
                     public void onError(String url, int code) {
                        // A stream without statistics (-3, -1) is not queried again.
                        if (code == -3 || code == -1) { lastHtml = url; }
                     }
                  });
                  pendingTask = task;
                  // The task receives the stream URL as its single parameter.
                  task.execute(new String[] { trackItem.uri });
               } else {
                  onTrackInfoLoaded(pendingItem, TrackInfo2.empty());
               }
               return;
            }
            
            final AudioItem trackItem = pendingItem;
            pendingItem = trackItem;
            TrackInfoCallback listener = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo tags) {
                  onTrackInfoLoaded(trackItem, tags);
               }
            };
            // Asset items are opened from the package assets, prefixed with the playlist folder
            // when non-empty: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            if (trackItem.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               pendingTask = task;
               
               try {
                  AssetManager assetManager = getAssets();
                  AssetFileDescriptor descriptor = null;
                  String remotePath = trackItem.uri;
                  String assetDir = playlist != null ? playlist.folder : null;
                  if (assetDir != null && !"".equals(assetDir)) {
                     remotePath = assetDir + "/" + remotePath;
                  }
                  // openFd only works for assets stored uncompressed in the package; a compressed
                  // asset throws FileNotFoundException, an IOException, and lands in the catch.
                  descriptor = assetManager.openFd(remotePath);
                  
                  task.execute(new AssetFileDescriptor[] { descriptor });
               } catch (IOException e) {
                  // The failure path still shows the info dialog with a null tag set, so the title
                  // and description appear without artist, album or year.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable(){
                        @Override
                        public void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                           onTrackInfoLoaded(trackItem, (TrackInfo) null);
                        }
                     });
                  }
               } 
               return;
            }
            
            // Any other item is read from its URI by StreamInfoTask with the same callback.
            StreamInfoTask task2 = new StreamInfoTask(listener);
            pendingTask = task2;
            task2.execute(new String[] { trackItem.uri });
            
            break;
         }
         default: {
            break;
         }
        }
    }
    
    /**
     * Only the write-settings screen is handled; the permission is checked again on return, and
     * when granted with a request still stored, the storage-permission step follows.
     */
    @Override
    protected void onActivityResult( int requestCode,
     int resultCode,  Intent data) {
        switch (requestCode) {
          case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        startStoragePermissionRequest(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
          }
          default: {
                break;
          }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * True when the device reports any phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean result = false;
        
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
          telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Requires mounted external storage and a valid index; live streams are refused for every
     * type, and a ringtone, unlike a notification or alarm sound, also needs telephony. The item,
     * the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtone( int itemIndex,
     int ringtoneType) {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            AudioItem item = playlist.isValidIndex(itemIndex) ?
              playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            
            // a live stream cannot be set as a sound
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                 Toast.LENGTH_LONG).show();
                return;
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType) {
        switch (ringtoneType) {
          case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
          }
          case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
          }
          case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
          }
          default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
          }
        }
    }
    
    /**
     * Fills the listening_to pattern with a track description. With a title it reads "title
     * (artist, album, year)", dropping empty parts and the parentheses when all three are empty,
     * then appends the URI when hasShareableUri; without a title it uses the URI alone. Example:
     * title "Song", artist "Band", empty album and year give "Song (Band)".
     */
    private String buildShareText(AudioItem item) {
        int sharePatternResId = R.string.listening_to;
        
        String trackText = "";
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        String uri = null;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
               boolean hasArtist = false;
               boolean hasAlbum = false;
               boolean hasYear = false;
               
               artist = item.artist;
               album = item.album;
               year = item.year;
               
               if (artist != null && artist.length() > 0) {
                  hasArtist = true;
               }
               
               if (album != null && album.length() > 0) {
                  hasAlbum = true;
               }
               
               if (year != null && year.length() > 0) {
                  hasYear = true;
               }
               
               if (hasArtist || hasAlbum || hasYear) {
                  trackText = title + " (";
               } else {
                  trackText = title;
               }
               
               if (hasArtist) {
                  trackText += artist;
                  if (hasAlbum) {
                     trackText += ", " + album;
                  }
                  if (hasYear) {
                     trackText += ", " + year;
                  }
               } else if (hasAlbum) {
                  trackText += album;
                  if (hasYear) {
                     trackText += ", " + year;
                  }
               } else if (hasYear) {
                  trackText += year;
               }
               
               if (hasArtist || hasAlbum || hasYear) {
                  trackText += ")";
               }
               
               if (item.hasShareableUri()) {
                  if (trackText.length() > 0) {
                     trackText += " ";
                  }
                  
                  trackText += item.uri;
               }
            } else {
               uri = item.uri;
               if (uri != null && uri.length() > 0) {
                  trackText = item.uri;
               }
            }
         }

        // A null item, or one with neither title nor URI, fills the pattern with an empty string.
        return getString(sharePatternResId, trackText);
    }
    
    @Override
    public void onClick( View view) {
        if (view == null) { return; }
        
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) { return; }
            
            // Unlike playTrackAt, autoplay is left as the service has it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
             null, this, audioService.getClass());
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
             playlist != null ?
              playlist.getCurrentIndex() : 0);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
             0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService == null) { return; }
            
            Intent intent = new Intent(audioService.getPauseAction(),
             null, this, audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) { return; }

            Intent intent = new Intent(audioService.getStopAction(),
             null, this, audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.prev) {
            //
            // Go to the previous track, in the service if
            // it plays this playlist, else in the list
            //
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                 null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
        } else if (id == R.id.next) {
            //
            // Go to the next track, in the service if
            // it plays this playlist, else in the list
            //
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                 null, this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, msg);
                    return;
                }
                case ONE_TRACK: {
                    String msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, msg);
                    return;
                }
                case ALL_TRACKS: {
                    String msg = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, msg);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Expanding the action view shows the refresh progress; when the menu is not built yet the
     * request is stored and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * startProgressWhenReady is cleared in both cases so a later menu creation does not restart
     * the progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Re-finds the seek bar on each call; without one nothing updates. When the service plays this
     * playlist it sizes the bar to the duration, shows position and total time, rewrites the title
     * only when it is missing or "no track", starts the one-second progress loop while playing and
     * attaches a seek listener. Otherwise it resets everything to 0:00, "no track" and the play
     * button.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        if (audioService != null && isPlayingCurrentPlaylist()) {
            //
            // Prepare the seek bar
            //
            seekBar.setEnabled(true);
            final boolean hasTrack = audioService.hasTrack();
            
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    final String current = TimeFormatter.format(pos);
                    setCurrentTime(current);
                } else {
                    final int progress = 0;
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                
                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // The first progress update comes one second after this call, and
                    // progressUpdater keeps reposting itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            
            //
            // Seek when the user drags the seek bar
            //
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged( SeekBar seekBar,
                 int progress,  boolean fromUser) {
                    // Only user drags seek; the updater's own setProgress calls arrive with
                    // fromUser false, so they never feed back into seekTo.
                    if (fromUser) {
                        if (audioService == null) { return; }
                        
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        final String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                }
                
                @Override
                public void onStartTrackingTouch( SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch( SeekBar seekBar) { }
            });
            
            boolean isPlaying2 = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying2);
        } else {
            final int progress = 0;
            seekBar.setEnabled(false);
            seekBar.setProgress(progress);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The manager's answer arrives as a broadcast handled by PlaylistManagerReceiver; maxAgeMillis
     * travels as a long extra.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        //
        // Ask the playlist manager to load the saved playlist
        //
        Intent intent = new Intent(
         "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.LOAD", null, this,
         Audio442486_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
         "Audio442486_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
        startService(intent);
    }
    
    /**
     * The playlist is placed in the manager's static slot before startService, so the SAVE intent
     * itself carries only the file name.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent(
         "com.torbetix.nadadering.mobilelegendslengkap.Audio442486.PlaylistManager.action.SAVE", null, this,
         Audio442486_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
         "Audio442486_playlist.json");
        Audio442486_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The parameter shadows the field. When the service holds a different playlist object that
     * does not match the new one, the method returns and the service keeps its list. Otherwise the
     * new list's index is pointed at the service's current item, via indexOf then indexOfUri, the
     * player state is copied and the list goes to the service. Example: service index -1, current
     * uri "b" at position 3 of the new list, gives index 3.
     */
    private void updatePlaylistFromManager(Playlist playlist) {
        if (audioService == null || playlist == null) { return; }

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.validate();
            if (!currentPlaylist.isSameObject(this.playlist)) {
                if (!currentPlaylist.matches(playlist)) {
                    return;
                }
                
                //
                // Select the track that the service plays
                // in the new playlist
                //
                int index = currentPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                  audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                
                // An index of -1 or out of range leaves the new list's current index unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playerState = audioService.getState();
        }
        
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }
    
    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service plays
     * this playlist, play in every other case.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        boolean showPause = false;
        
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the existing drawable and tints it primary; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondary.
     */
    private void updateShuffleButton(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) { return; }
        switch (mode) {
          case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
          case SHUFFLE: {
                shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
          default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
        }
    }
         
    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; ALL_TRACKS and
     * ONE_TRACK tint primary and OFF secondary, so only the colour tells ALL_TRACKS from OFF.
     */
    private void updateRepeatButton(RepeatMode mode) {
        ImageView mRepeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (mRepeatButton == null) { return; }
        switch (mode) {
          case OFF: {
                mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                mRepeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
          case ONE_TRACK: {
                mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                mRepeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
          case ALL_TRACKS: {
                mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                mRepeatButton.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                // The second setColorFilter replaces the first, so primaryColor with SRC_IN is the
                // tint in effect.
                mRepeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
          default: {
                mRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                mRepeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
          }
        }
    }
    
    /**
     * Null or empty messages are dropped; otherwise the reused Toast's text is replaced and the
     * toast shown again.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The view is cached on first lookup; onStop does not clear the two time views, unlike
     * titleView and seekBar.
     */
    private void setTotalTime( String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    private void setCurrentTime( String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the "no track"
     * string to decide whether stopped and idle states blank the title.
     */
    private String statusText;
    
    private void setTrackTitle( final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Switches for the row context menu entries and the toolbar share action; all start true and
     * are read when the menus are built and in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    // stops the blinking of the current time and leaves it visible
    private void stopTitleBlink() {
        // Does nothing until setCurrentTime has looked up currentTimeView, since that view is the
        // only one the blinker toggles.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Visibility the blinker applies on its next run; flipped after each run.
     */
    private boolean titleBlinkVisible = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
}
