/*
 * Shows one screen's audio playlist, lets the user play it through a bound AudioService, and
 * offers per-track actions from a context menu: setting a ringtone, notification or alarm sound,
 * sharing, showing track info, and downloading to or deleting from the AudioCacheService cache.
 * The playlist is either built at once from four parallel resource arrays or obtained from
 * Audio442189_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts. onCreate builds views and the playlist, onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters, so the services and
 * receivers are only live between onStart and onStop. Playback state reaches the UI through
 * AudioServiceReceiver broadcasts and a progress runnable that reposts itself every second while
 * audio plays. Track-info dialog fields, refresh-spinner flags and the title text are kept in the
 * saved instance state so a recreated activity can rebuild the dialogs.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio442189 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //-- static fields
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Static, so its value is shared by every instance of this activity class rather than reset on
     * recreation.
     */
    private static boolean defaultFlag = true;

    //-- private fields
    int themeIndex = -1;
    /**
     * Remember a sound request across asynchronous steps (the write-settings screen, the storage
     * permission dialog). pendingSoundType uses this screen's own codes, 1 ringtone, 2
     * notification and 3 alarm, which are also the context-menu group ids and the permission
     * request codes; every outcome puts both back to -1.
     */
    private int pendingSoundType = -1;      // -1 for none
    private int pendingItemIndex = -1;      // -1 for none
    /**
     * Read from PodcastPreferences in each onStart, so a change made elsewhere takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Music controls
    private View trackInfoView;
    /**
     * Starting tints used until applyThemeColors reads the toolbar theme; primaryColor paints
     * play, pause, previous, next and the time and title texts, secondaryColor the shuffle and
     * repeat indicators while those modes are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set only from onToolbarSwatchReady when it receives a background color other than -1, then
     * painted onto the music controls bar.
     */
    private int toolbarBackgroundColor;

    /**
     * Cached after the first lookup; updatePlayPauseButtons keeps exactly one of these two
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each flag gates both the context-menu entry and the matching action in
     * onContextItemSelected, so turning one off removes the entry and ignores any stale menu
     * selection for it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the toolbar share item as an always-visible action and removing it
     * in onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;

    // Service
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and before the connection arrives, so onStart does not start
     * a second bind while one is in flight; serviceBound only turns true in onServiceConnected,
     * and onStop clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Null until the play service connects and set back to null in onDestroy; every caller checks
     * it first because actions can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * Set in the cache connection callback; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Handle to the cache service; when it is null, context-menu actions fall back to sending
     * intents that start the service instead.
     */
    private AudioCacheService audioCacheService;

    // Views
    private TextView trackTitleView;
    /**
     * Looked up again in every refreshPlaybackUi call and cleared in onStop, so it never outlives
     * the views of a stopped activity.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the elapsed-time blink; each run of blinkRunnable shows or hides the time text
     * according to it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the instance initializer further down; started when the service reports Paused
     * and stopped by stopTitleBlink.
     */
    private Blinker blinker;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();
    /**
     * Assigned in the instance initializer because it refers to itself when reposting; it
     * reschedules only while the service reports isPlaying.
     */
    private Runnable progressRunnable;

    // Menus
    private MenuItem refreshMenuItem;

    // Flags to keep track of whether to restore this state or not
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from showDialog(2) until the dialog's OK or cancel handler clears it; onPrepareDialog
     * fills nothing while it is false, and onSaveInstanceState records the dialog scroll only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Obtained first in onCreate because onStart registers all three receivers through it; only
     * broadcasts sent through this in-process manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart registers only null fields and
     * onStop unregisters and nulls them, so a start/stop pair never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    private Playlist playlist;
    /**
     * Must exist in the layout: it is used without a null check in onCreate and in several click
     * handlers.
     */
    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    // Misc
    private ActionTask backgroundTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * When true, the first service connection or refreshPlaylistView plays track 0 and clears the
     * flag; onCreate starts it at false.
     */
    private boolean resumePending;
    /**
     * True when the track resources call for expansion by the playlist manager; it selects the
     * load/expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the AutoPlayTrack extra on first creation, -1 meaning none; whichever
     * of onServiceConnected or refreshPlaylistView runs it first sets it back to -1, so it plays
     * at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate, -1 while no display could be read.
     */
    private int rotation = -1;          // -1 as unknown

    // Cache
    private CacheStateUpdateTask cacheUpdateTask;

	/**
	 * The parent check is delegated to the shared static resolver with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent classes come from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio442189_activity_title);
    }

	/**
	 * Supplies the layout; audio_main must hold the music_controls stub, the recycler and the
	 * contentAdLayout that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	@SuppressWarnings("ResourceType")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so the content view and toolbar exist before the lookups
		// below.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442189_activity_title);

        // The stub is found only on the first inflation; setInflatedId(View.NO_ID) leaves the
        // inflated root with the id declared in music_controls, and onToolbarSwatchReady finds the
        // bar by R.id.music_controls, so that root has to carry that id.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause report to this activity's onClick, which tells buttons apart by view id;
        // either may be missing from the layout.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are optional in the layout and share the same click
        // handler.
        ImageButton button = findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not change with its content, which lets RecyclerView skip
        // relayouts of the list itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Setup theme
        if(themeIndex == -1) {
            // themeIndex starts at -1 and is filled once here; the share actions pass it to
            // AppUtils.getAppName for their fallback text.
            themeIndex = AppUtils.getStationId(this);
        }

        // Becomes true when the saved state still holds an item whose track info was being
        // fetched, which steers the playlist load below.
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must stay identical on both sides or
        // the restored dialog shows empty fields.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means track info was being fetched when the state was saved
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcel means the progress dialog (id 3) was open; when the managed dialog
            // is prepared again, onPrepareDialog restarts the fetch for this item.
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Pick up the scroll position, which we restore after the dialog is created again
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is pushed back into the view straight away so the bar does not flash the
            // no-track text while the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read intent extras
        Intent intent = getIntent();
        // Extras are read only on first creation; after recreation autoPlayTrack stays -1, so a
        // rotation does not start the requested track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never resumes automatically; only code that sets resumePending true
        // would make the connect path play track 0.
        resumePending = false;

        // When the playlist manager is already loading or expanding, its result arrives later by
        // broadcast, so nothing is built here in that case.
        if(!Audio442189_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the track info dialog is being restored, load the saved playlist regardless of its age
            boolean loadTrackFiles = showingTrackInfo || gettingTrackInfo;

            // Check whether the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442189_track_types, R.array.Audio442189_track_files);
            // Expandable playlists come from the saved JSON file: max age 0 when a track-info
            // dialog is being restored, otherwise one day, which TimeUnit.DAYS.toMillis(1) gives
            // as 86,400,000 ms. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
            // PlaylistManagerReceiver, and the latter starts an expansion.
            if(playlistExpandable) {
                needRefreshAction = true;
                if(loadTrackFiles) {
                    loadPlaylistFromFile(0);
                }
                else {
                    loadPlaylistFromFile(TimeUnit.DAYS.toMillis(1));
                }
            }
            else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Tracks come from four parallel arrays (files, titles, descriptions, types) read
                // by addTracks; shuffle and repeat modes come from the saved preferences, and the
                // built playlist is shown at once by refreshPlaylistView.
                builder.path = "Audio442189/playlist_867437_245788_442189";
                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this,
                        R.array.Audio442189_track_files,
                        R.array.Audio442189_track_titles,
                        R.array.Audio442189_track_descriptions,
                        R.array.Audio442189_track_types);
                filledBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager already holds a playlist
            if(savedInstanceState == null) {
                // Only on a fresh start, since after recreation both values were already restored
                // from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442189_track_types, R.array.Audio442189_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested now; if the menu does not exist yet, showRefreshAction only
            // records startProgressPending and onCreateOptionsMenu shows it later.
            if(Audio442189_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // getDefaultDisplay can return null, in which case rotation keeps -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the control bar. primary == -1 means read the color from the toolbar theme; since
     * opaque white is also -1 as an int, passing it takes the theme path. The secondary color is
     * then derived from the primary one.
     */
    private void applyThemeColors(int primary) {
        if(primary == -1) {
            // A theme resource id of 0 means the toolbar_theme attribute is unset, and
            // primaryColor keeps its previous value.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = primary;
        }

        // Falls back to the primary color when no toolbar theme exists, so the indicators are
        // never left with a stale secondary tint.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // SRC_IN keeps only the icon's shape and fills it with the given color.
        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the secondary tint here whatever the mode is; the mode-dependent
        // tint comes from updateShuffleButton and updateRepeatButton.
        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primary) {
        // bgColor -1 means no swatch background, and the bar keeps its layout background; the
        // primary color is still applied, and -1 there falls back to the theme.
        if(bgColor != -1) {
            toolbarBackgroundColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(primary);
    }

    /**
     * Builds the key "audio_event" from "audio" plus "_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fixed answers to the base activity's configuration hooks: no custom window color, a toolbar,
     * and not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds both services and registers the three receivers. The closing refreshPlaybackUi usually
     * runs before the play service has connected and so shows the stopped state;
     * onServiceConnected repeats it with real data.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the play service
        if(!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart or playTrack issued before
            // the callback does not bind again.
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and playServiceConnection receives it.
            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been reported yet; its callback
        // loads the cache files and starts CacheStateUpdateTask.
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receivers
        if(audioServiceReceiver == null) {
            // The play service's five broadcasts: state, now-playing text, position, track change
            // and error.
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            // Matching intents may carry only categories the filter lists, so declaring DEFAULT
            // admits intents tagged with it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone service reports success or failure with these two actions.
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's five results: loaded, not loaded, saved, expanded and error.
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update with current progress, player info
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            // Re-expand or reload the playlist depending on the playlist manager's status
            AdManager.refresh();

            // The status belongs to the playlist manager, not to this activity, so it reflects any
            // work still running from before the activity stopped.
            PlaylistStatus playlistStatus = Audio442189_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                // Reload the saved file
                loadPlaylistFromFile(TimeUnit.DAYS.toMillis(1));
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

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the scroll position and current track survive even if the process
        // is killed while in the background.
        savePlaylistIndex();

        // Any configuration-retention mark from onRetainCustomNonConfigurationInstance ends with
        // this pause.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; once cast, audioService becomes the
            // handle for all playback calls on this screen.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Get info from service
            refreshPlaybackUi();

            // The blink only starts when the service is paused on this screen's playlist, since
            // isPlaylistPlaying compares the playlists rather than checking audio output.
            if(audioService != null) {
                // Start blinking the playing text
                if(isPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if(playbackState == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Sync the playlist between this activity and the service
            if(playlist != null && audioService != null) {
                // See if service has playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service receives this playlist without autoplay; a service
                // holding a matching playlist lends its instance so both share one current index
                // and order; any other service playlist is left alone, so controls here show the
                // stopped state.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If there is no playlist in the service then push ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service's playlist matches ours then use the service's one
                    if(playlist.matches(servicePlaylist)) {
                        // From here on, local changes such as setCurrentIndex act directly on the
                        // object the service plays from.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched too, otherwise the list would keep drawing the
                        // old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested track plays here once the service is available, and clearing
                // autoPlayTrack stops refreshPlaylistView from playing it again.
                if(autoPlayTrack >= 0) {
                    // If we're going straight to the player, then play the selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else {

                    if(resumePending) {
                        // A pending resume restarts from the first track, not from a saved
                        // position.
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }

            // UI
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The indicators follow the saved preferences, which getShuffleMode and getRepeatMode
            // read before falling back to the playlist or the service.
            updateShuffleButton(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatButton(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service goes away unexpectedly; only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Once cast, the cache service answers the context menu's cache queries and actions.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The shared store "audio_cache.dat" is selected before this screen's own file
            // "Audio442189_cache.dat" is merged into it.
            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio442189"+"_cache"+".dat");

            // The task reads its activity field on the background thread, so the reference is set
            // before execute; the connection callback runs on the main thread, as
            // AsyncTask.execute requires.
            cacheUpdateTask = new CacheStateUpdateTask();
            cacheUpdateTask.activity = Audio442189.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheServiceBound = false;
            backgroundTask = null;
        }
    };

    /**
     * Saved scroll offset of the track-info dialog; onPrepareDialog scrolls back to it after
     * layout, and a new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog (id 2), written by the two onMetadataReady overloads and
     * saved across recreation; an empty or null value hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching; set before showDialog(3), read in
     * onPrepareDialog, cleared on a result, a cancel or a failed asset open, and saved as the
     * "GettingTrackInfo" parcel.
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch task in flight, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it with interruption.
     */
    MetadataTask activeTask;
    /**
     * The last stream URL whose statistics fetch ended with code -3 or -1; hasNewHtml rejects it
     * so that stream goes straight to the title-only dialog. volatile makes a write from any
     * thread visible to the others.
     */
    volatile String lastHtml;
    /**
     * Mirror of the title text; several places compare it with the no_track string to decide
     * whether to overwrite or clear the title.
     */
    private String statusText;

    /**
     * Result of a live-stream statistics fetch. The dialog work is posted to the main-thread
     * handler, so the listener may call this from any thread. A title "Radio" with song "Tune"
     * becomes "Radio", two line separators, then "Tune"; the statistics text is five lines: online
     * or offline (status != 0), current and unique listeners, peak, maximum and bitrate.
     */
    private void onMetadataReady(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task is done
        activeTask = null;
        // Cleared before the dialog work runs, so a save that happens right now no longer records
        // a fetch in progress.
        pendingTrackItem = null;

        // Dismiss progress dialog
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // fresh progress dialog and prepares it again.
                    removeDialog(3);

                    // Null, or the very object TrackInfo2.empty() returns (compared by reference),
                    // gets the title-only result with no statistics section.
                    if(trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // No stream info, show the track title from the playlist
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // We have good info, format for display
                        String separator = System.getProperty("line.separator");

                        // An empty song title leaves the playlist title alone, without trailing
                        // separators.
                        String musicTitle = trackInfo.getSongTitle();
                        if(musicTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + musicTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // Status 0 selects the offline string and any other value the online
                        // string.
                        builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }

                    // Stream statistics carry no artist, album or year, so these are emptied and
                    // their rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Show the dialog
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields above into
                    // the dialog's views.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tags read from an asset or remote file (null when none could be read): the dialog shows the
     * artist, album and year with the item's own title and description.
     */
    private void onMetadataReady(final AudioItem item, final TrackInfo trackInfo) {
        // Unlike the stream overload, this one touches the dialogs directly without posting, so it
        // relies on TrackInfoCallback being invoked on the main thread.
        activeTask = null;
        pendingTrackItem = null;
        removeDialog(3);

        trackInfoTitle = item.title;
        // Without tags the three fields are empty strings, which hides their rows; title and
        // description always come from the playlist item.
        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;

        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * True only for a non-null URI that differs from lastHtml; with lastHtml equal to "s" and
     * fromUri "s" the result is false and the stream is not queried.
     */
    private boolean hasNewHtml(String fromUri)
    {
        return fromUri != null && !fromUri.equals(lastHtml);
    }

    /**
     * Builds the two managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * progress dialog shown while info is fetched; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:     {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later save does not record a
                // closed dialog as open.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            case 3:     {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or outside-touch cancels the fetch with interruption and removes the
                // dialog; with no task running, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default:    {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For id 2 it copies the saved
     * track-info fields into the views; for id 3 it starts the fetch that fits the pending item:
     * stream statistics, asset tags or remote file tags.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                // Skipped unless the dialog is meant to be open and its view exists, so fields
                // from an earlier track are not shown by a stray prepare.
                if(!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;

                // Title text
                textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // Null or empty titles show the track_has_no_title string instead of a blank
                    // line.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, stream statistics and description all follow one pattern:
                // heading, divider line and text become visible together for a non-empty value and
                // all GONE otherwise, so no empty heading remains.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so it runs after layout; a ScrollView clamps scrollTo to its
                            // child's height, so scrolling before measurement would land at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Start getting track info for the pending item
                final AudioItem audioItem = pendingTrackItem;
                // A null pending item means nothing is left to fetch, for example when the dialog
                // is restored after its task finished, and the progress dialog is removed.
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // A stream is queried only when its URL is not the one remembered in
                        // lastHtml; otherwise it takes the title-only result at once.
                        boolean obtainInfo = hasNewHtml(audioItem.uri);
                        if(obtainInfo) {
                            pendingTrackItem = audioItem;

                            // A result goes to the TrackInfo2 overload of onMetadataReady; on an
                            // error only codes -3 and -1 change lastHtml, so only those URLs stop
                            // being queried.
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onResolved(final TrackInfo2 trackInfo) {
                                    // Now process the metadata
                                    onMetadataReady(audioItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A stream without statistics (-3, -1) is not asked again
                                    if(code == -3 || code == -1) {
                                        lastHtml = url;
                                    }
                                }
                            };

                            // The task is stored in activeTask before execute, so a cancel on the
                            // progress dialog can always reach it.
                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(listener);

                            // Update member
                            activeTask = streamInfoTask2;

                            // Start the task
                            streamInfoTask2.execute(new String[] { audioItem.uri });
                        }
                        else {
                            onMetadataReady(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Non-stream items are read for tags, from assets when isAsset() is true
                        // and otherwise through StreamInfoTask.
                        pendingTrackItem = audioItem;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Now process the metadata
                                onMetadataReady(audioItem, trackInfo);
                            }
                        };

                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            activeTask = assetInfoTask;

                            try {
                                String fileName = audioItem.uri;
                                // The playlist folder prefixes the asset name: folder "tracks" and
                                // uri "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves
                                // the uri as it is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if(folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }

                                // openFd throws an IOException if the asset is missing or stored
                                // compressed, which leads to the catch branch below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // The fetch is forgotten at once, and the dialog removal and
                                // message are posted to the main thread.
                                activeTask = null;
                                this.pendingTrackItem = null;

                                // Dismiss the dialog
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog
                                            removeDialog(3);

                                            // Tell the user
                                            if(toast != null) {
                                                toast.cancel();
                                                toast = null;
                                            }
                                            // Any toast still showing is cancelled first so the
                                            // error does not wait in line behind it.
                                            toast = Toast.makeText(Audio442189.this, getString(R.string.error_getting_track_info, audioItem.title), Toast.LENGTH_SHORT);
                                            if(toast != null) {
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Remote files go to StreamInfoTask with the item's URI and report
                            // through the same TrackInfoCallback.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            activeTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    if(handler != null) {
                        // Dismiss progress dialog
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; a missing manager counts
     * as present. The result hides the ringtone entry and blocks setting a ringtone on devices
     * without a phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Both buttons report to positiveListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside-touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the remembered sound type (1, 2 or 3), because setRingtone
        // passes the type as the request code; it is mapped here to the matching RingtoneManager
        // constant.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted and is treated
                // like a denial: nothing is set.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any outcome, including request codes handled by the
        // base class.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app. Request code 50 brings
     * the answer back through onActivityResult, which repeats the remembered request if the
     * permission is now granted.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSoundType = type;        // remember for later
        pendingItemIndex = index;       // remember for later

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this app's own entry through a "package:"
                        // URI.
                        intent.setData(Uri.parse("package:" + "com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Call Settings.System.canWrite(this) to perform the check
    private boolean canWriteSettings() {
        // Below Android M (API 23) WRITE_SETTINGS is granted at install time, so the answer is
        // always true there.
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; every result still reaches the base class
        // afterwards.
        boolean retry = false;

        // Did we get write permissions?
        if(requestCode == 50) {
            // Permission is checked again instead of trusting resultCode, since the settings
            // screen does not report the user's choice as its result.
            if(canWriteSettings()) {
                // Is there a menu item we should redo
                if(pendingSoundType != -1 && pendingItemIndex != -1) {
                    retry = true;
                }
            }
            else {
                // Permission denied
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        // setRingtone runs the second stage, the external-storage permission check, with the
        // remembered type and index.
        if(retry) {
            setRingtone(pendingSoundType, pendingItemIndex);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of a sound request: with storage permission granted the sound is set right
     * away; otherwise the permission is requested, optionally after an explanation, and
     * onRequestPermissionsResult finishes the job. A soundType outside 1 to 3 sets nothing.
     */
    private void setRingtone(int soundType, int index) {
        pendingSoundType = soundType;        // remember for later
        pendingItemIndex = index;       // remember for later

        // Verify that we have permissions to write to external storage
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission missing the type and index stay stored, because the request finishes
        // asynchronously.
        if(rc != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The explanation is only shown when the system says one is due, typically after an
            // earlier denial.
            if(shouldShowRationale) {
                // Ok, show rationale
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission...
                                ActivityCompat.requestPermissions(Audio442189.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                // Positive requests the permission with the remembered type as request code, while
                // negative or cancel drop the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // Maps this screen's codes to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm.
            switch(soundType) {
                case 1: {
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after the synchronous path too, so onActivityResult cannot replay a request
            // that already ran.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

   @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu stores the playlist index as the item id and the action as the
        // group id; an id of -1 is not one of these entries.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Groups 1 to 3 first make sure settings may be written, then setRingtone checks
            // storage; a disabled feature makes the entry a no-op.
            case 1: {           // Set ringtone
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setRingtone(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2: {           // Set notification sound
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setRingtone(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }

                break;
            }

            case 3: {           // Set alarm sound
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setRingtone(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }

                break;
            }

            case 4: {           // Share
                if(shareEnabled) {
                    Intent intent = null;

                    // Get the item
                    if(playlist != null) {
                        // getItem may return null for an index the playlist no longer holds, which
                        // leads to the error toast.
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null) {
                            // buildShareText always wraps its text in the listening_to string, so
                            // subject is not empty here.
                            String subject = buildShareText(item2);

                            if(subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }

                            // A plain-text ACTION_SEND intent started directly, so the system
                            // offers its own chooser.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6: {           // Show track info
                if(playlist != null) {
                    // pendingTrackItem is set before showDialog(3), because onPrepareDialog reads
                    // it to start the fetch.
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Set this so we can use it from onCreateDialog and onPrepareDialog
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }

                break;
            }

            // Offline
            case 11: {          // Download
                // Download and play: only cacheable, non-stream items. A PLAY intent for the
                // service (track index, player type 0, playlist id, manager action prefix, title)
                // is wrapped in a PendingIntent that the cache service fires once the file is
                // stored.
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        /* Download and autoplay. We need to set up the intent here so we can create
                         * a PendingIntent for the autoplay extra.
                         */
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;

                        String title = audioItem.title;

                        // The extras record which track of which playlist to play, so the service
                        // can act after this activity is gone.
                        Intent audioServiceIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                        if(playlist != null) {
                            audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The action prefix lets the service address this screen's playlist
                        // manager.
                        audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap"+".extra.PLAYLIST_MANAGER_PREFIX", Audio442189_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                        }

                        String filename = "Audio442189"+"_"+"playlist"+".json";
                        // A load intent for the saved "Audio442189_playlist.json" travels along as
                        // its own PendingIntent, so the service can load that playlist file.
                        Intent loadPlaylistIntent = Audio442189_PlaylistManager.createLoadIntent(this, filename);

                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // with flags 0 a PendingIntent equal in request code and intent would be
                        // reused with its old extras.
                        audioServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0));

                        // Set up the intent that will start the service that plays the downloaded track
                        PendingIntent downloadIntent = PendingIntent.getService(this,
                                requestCode,
                                audioServiceIntent,
                                0);

                        // A bound cache service queues the download directly; otherwise an
                        // explicit DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                        // the service.
                        if(downloadIntent != null) {
                            // If there is no service, then we have to create an intent and start the service
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, downloadIntent);
                            }
                            else {
                                Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);

                                // Play the track when the download is done
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", downloadIntent);

                                startService(intent);
                            }

                            eventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {          // Cache later
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Download only: the same eligibility rule as above, but without the autoplay
                    // PendingIntent, and AUTOPLAY is false in the fallback intent.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);

                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 13: {          // Remove from queue
                // Cancelling needs the bound service; without it the selection does nothing.
                if(playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both go through playTrack; which file is used is left to the
            // service.
            case 14: {     // Play (stream) from menu
            	playTrack(index);
            	eventKey();
				getActivityTitleForAnalytics();
                break;
            }

            case 15: {     // Play (from cache) from menu
            	playTrack(index);
            	eventKey();
				getActivityTitleForAnalytics();
                break;
            }

            case 16: {     // Pause from menu
                // Pause, stop and reset only act on the track the service currently plays from
                // this same playlist; for any other track the selection is ignored.
                if(audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index));
                    if(playlistMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The action string comes from the service, and the intent is explicit to
                        // the service's own class.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {      // Stop from menu
                if(audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index));
                    if(playlistMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {       // Reset progress
                if(audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Resetting the current track also seeks the player to 0; for another track
                    // only the stored progress is cleared, and only while the cache service is
                    // bound.
                    boolean playlistMatches = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(index));
                    boolean updateUi = false;
                    if(playlistMatches) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(index), 0);
                        }

                        updateUi = true;
                    }
                    else {
                        // Not the current list, still reset the stored progress for that track
                        if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(index), 0);
                            updateUi = true;
                        }
                    }

                    if(updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting works without a bound cache service as well, through an explicit DELETE
            // intent carrying the URI.
            case 19: {      // Delete cached file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

    	// Every handled group reports the item as consumed; unknown groups returned super's answer
    	// earlier.
    	return true;
    }

    /**
     * Names RingtoneManager types (1 ringtone, 2 notification, 4 alarm), not this screen's 1-2-3
     * codes; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = null;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones, telephony; it then hands the item, folder and RingtoneManager type to
     * SetRingtoneService, whose reply comes back as RINGTONE_SET or ERROR.
     */
    private void setSoundFromItem(int index, int soundType) {
        // First make sure there's external storage
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // Do it
            if(playlist != null) {
                // An invalid index yields null and so the could-not-get-item toast rather than an
                // exception.
                AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if(audioItem != null) {
                    // Live streams have no file to copy, so setting one is refused with a message
                    // naming the sound type.
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still set on devices without a phone radio.
                        boolean showUnableToast = !hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE);
                        if(showUnableToast) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Create and start the service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, year, artist)" with only the parts present, then the URI for shareable
     * items. Example: title "Song", album "Hits", artist "Band", no year gives "Song (Hits,
     * Band)". An empty title falls back to the URI alone, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildShareText(final AudioItem audioItem)
    {
        String shareText = "";

        if(audioItem != null) {
            // Start with track title and minimal metadata in parens
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);

                // Parentheses are added only when at least one of album, year and artist is
                // non-empty, and the first part present follows "(" with no leading comma.
                if(hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                    }
                    else if(hasArtist) {
                        title += artist;
                    }

                    title += ")";
                }

                // Add the link for web items
                shareText = title;
                // A space separates the title and the URI only when a title precedes it.
                if(audioItem.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // Now build the final string
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            // Dispatches by view id; each branch checks audioService or playlist itself, so a tap
            // before the service connects does nothing or shows a toast.
            int vid = v.getId();

            if(vid == R.id.play) {
                // Start playing the playlist shown here
                if(audioService != null) {
                    // Play replaces whatever playlist the service holds with this screen's one and
                    // starts at its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    eventKey();
					getActivityTitleForAnalytics();
                }
            }
            else if(vid == R.id.pause) {
                // Pause playing
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(intent);
                }
            }
            else if(vid == R.id.stop) {
                // Stop playing
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(intent);
                }
            }
            else if(vid == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if(isPlaylistPlaying()) {
                    // Play previous
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();

                        // Update the current item if not playing the selected playlist
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(vid == R.id.next) {
                if(isPlaylistPlaying()) {
                    // Play next
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the current item if not playing the selected playlist
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(vid == R.id.indicator_shuffle) {
                // Cycle through shuffle states
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between two states; any mode other than SEQUENTIAL turns it off.
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(vid == R.id.indicator_repeat) {
                // Cycle through repeat states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to the saved preference; the toast appears only when text is given, and menu selections
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if(playlist != null) {
            // Turning shuffle on reshuffles the local order each time; turning it off only changes
            // the mode field.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            Playlist playlist2 = audioService.getPlaylist();
            if(playlist2 != null) {
                playlist2.shuffleMode = shuffleMode;
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is reshuffled only when its order differs from ours,
                    // so a shared or already matching order is not shuffled a second time.
                    boolean playlistsMatch = (playlist != null) && playlist2.hasSameOrder(playlist);
                    if(!playlistsMatch) {
                        playlist2.shuffle();
                    }
                }
            }
        }

        // Update button image
        updateShuffleButton(shuffleMode);

        // Preference setting
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                boolean keyModified = false;

                // Stored under "PLAYLIST_MODE" as the enum name, which getShuffleMode turns back
                // with valueOf.
                String shuffleModeString = "PLAYLIST_MODE";
                editor.putString(shuffleModeString, shuffleMode.name());
                keyModified = true;

                if(keyModified) {
                    // commit writes synchronously, so getShuffleMode reads the new value right
                    // after this call.
                    editor.commit();
                }
            }
        }

        // Toast
        if(toast != null && toast.length() > 0) {
            showTransientToast(toast);
        }
    }

    /**
     * Same steps as setShuffleMode for repeat: service, local playlist, indicator, then the
     * "REPEAT_MODE" preference, with a toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update button image
        updateRepeatButton(repeatMode);

        // Preference setting
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                boolean keyModified = false;

                String repeatModeString = "REPEAT_MODE";
                editor.putString(repeatModeString, repeatMode.name());
                keyModified = true;

                if(keyModified) {
                    editor.commit();
                }
            }
        }

        // Toast
        if(toast != null && toast.length() > 0) {
            showTransientToast(toast);
        }
    }

    /**
     * One toast object is reused, so rapid taps replace the text instead of queuing several
     * toasts.
     */
    private void showTransientToast(String text) {
        if(text != null && text.length() > 0) {
            // Toast
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(index < 0) {
            return;
        }

        // Make the selected track the current one and play it
        this.playTrack(index);

        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current and, when the service is connected, pushes the playlist and sends a PLAY
     * intent for that index. The adapter must return an item at the index, and nothing plays
     * before the service connects.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Update the current item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, which draws from the same playlist as the index.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if(audioItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // The same intent later serves as the bind intent, so a bind from here also
                // carries the PLAY action and track index.
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
                startService(intent);

                // Reset title for restorations
                trackTitleView = null;

                // Bind to the play service
                if(!serviceBound) {
                    // Without a bound service a bind is started and onServiceConnected refreshes
                    // the UI; otherwise the refresh happens immediately.
                    serviceBinding = true;
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Private preference file shared by the shuffle and repeat settings; savePlaylistIndex
        // uses a separate per-activity file.
        SharedPreferences copy = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", Context.MODE_PRIVATE);
        return copy;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeString = "REPEAT_MODE";
            // Defaults to OFF's name; valueOf throws IllegalArgumentException if the stored string
            // names no RepeatMode constant.
            String repeatModeName = prefs.getString(repeatModeString, defaultValue);
            playlistRepeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If no preference, then fall back to the playlist or the service
        if(playlistRepeatMode == null) {
            // Fallback order when no preference value was read: the local playlist, then the
            // service, then OFF.
            if(playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                playlistRepeatMode = audioService.getRepeatMode();
            }
            else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeString = "PLAYLIST_MODE";
            String shuffleModeName = prefs.getString(shuffleModeString, defaultValue);
            // Defaults to SEQUENTIAL's name, with the same valueOf rule and the same fallback
            // order as getRepeatMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If no preference, then set the default
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    private void savePlaylistIndex() {
        if(layoutManager != null) {
            // Save the current scroll position so we can easily restore -- we save the topmost item index
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example on an empty
            // list, and is stored as 0.
            if(completelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                completelyVisibleItemPosition = 0;
            }

            // getPreferences is this activity's own private file; refreshPlaylistView reads
            // listIndex from the same file.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", completelyVisibleItemPosition);

                    if(playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the list position is always stored.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Menu
    @Override
    @SuppressWarnings("ResourceType")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share shows as an always-visible action or is removed; refresh is kept only when
        // needRefreshAction is true and otherwise removed, with refreshMenuItem nulled so
        // showRefreshAction falls back to the pending flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Playlist expansion
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now, and showRefreshAction
            // clears the pending flag.
            if(startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu with false as its third argument, and its
        // answer is returned.
        boolean superclassResult = super.onCreateOptionsMenu(inflater, menu, false);
        return superclassResult;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode and repeat mode, which can be changed from media control buttons
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // The mode may have been changed from the control bar since the last open, so the
                // checked submenu item is chosen again on every open.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // Each repeat mode maps to one submenu item; R.id.repeat_mode_off is the starting
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean superclassResult = super.onPrepareOptionsMenu(menu);
        return superclassResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        	case R.id.goto_current_track: {
	        	// Only a toast is shown for this item.
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
        		break;
        	}

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only while a playlist exists; shuffle items do not
                // set handled, so the base class also sees them.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.share: {
                String subject = "";

                // If we can get a current track, send it with detail...
                if(audioService != null && audioService.hasTrack()) {
                    // While the service has a track, the text uses its now-playing text unless
                    // that is empty or the no_track string, followed by the current item's URI
                    // when it is shareable.
                    String href = audioService.getNowPlayingText();
                    boolean hasTitle = (href != null && href.length() > 0) && !href.equals(getString(R.string.no_track));
                    if(hasTitle) {
                        subject = getString(R.string.listening_to, href);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isWebLink = audioItem != null && audioItem.hasShareableUri();
                    if(isWebLink) {
                        if(subject.length() > 0) {
                            subject += " ";
                        }

                        subject += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the local current item is described by buildShareText, provided
                    // the playlist has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = buildShareText(audioItem);
                }

                // With neither source available, the text falls back to listening to the app's
                // name.
                if(subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back once the expanded playlist arrives.
                savePlaylistIndex();
                expandPlaylist();

                eventKey();
				getActivityTitleForAnalytics();

                handled = true;
                break;
            }

        	// Stop playback
            case R.id.stop: {
                // Stop is sent to whatever the service plays, not only to this screen's playlist.
                AudioService audioService = this.audioService;
                if(audioService != null) {
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

        	default: {
        		break;
        	}
        }

        // super is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist matches this screen's one, whether or not audio is
     * currently playing; broadcasts and control buttons use it to ignore other screens' playback.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));

        return playlistPlaying;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Group ids match the cases in onContextItemSelected: 6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share, 11 to 13 and 19 cache actions; every entry uses the playlist index as
        // its item id.
        if(playlist != null && playlist.isValidIndex(index)) {
            // Set the ContextMenu's Header.
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if(ringtoneEnabled && hasTelephony()) {
                // The ringtone entry is also hidden on devices without telephony, matching the
                // check in setSoundFromItem.
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification
            if(notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if(alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if(shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (audioItem != null && audioItem.isCacheable()) {
                // CacheItem.empty() stands in when the service is unbound or the URI is untracked,
                // so cached.state can be read without a null check.
                CacheItem cached = audioCacheService != null && audioCacheService.isTracked(audioItem.uri) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                // A stored file offers only delete; a queued or downloading one only cancel;
                // anything else offers download-and-play and plain download.
                if (audioCacheService != null && audioCacheService.isStored(audioItem.uri)) {
                    contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast action
            String action = intent.getAction();

            // Receives the ringtone service's result actions; neither branch changes the UI.
            if("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Success
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action)) {
                // Failure
            }
        }
    }

	// Receives the playlist manager's load, expand, save and error broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old local playlist.
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read first and written onto the loaded playlist, so the user's saved
                // preferences override whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static getter; a null result leaves
                // the current playlist in place.
                Playlist list = Audio442189_PlaylistManager.getLoadedPlaylist();
                if(list != null) {
                    // Set the playlist.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new playlist and
                    // hands it to the service when they match.
                    syncServicePlaylist(playlist);

                    // Take care of any UI changes
                    refreshPlaylistView();
                    // The playlist's modes were just set from these same getters, so the
                    // indicators agree with the playlist.
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Save the playlist to file
                    savePlaylistFile();

                    // The service is then pointed at the new object even if syncServicePlaylist
                    // returned early because the playlists did not match.
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the play/pause buttons
                    refreshPlaybackUi();

                    if(audioService != null) {
                        // Start blinking the playing text
                        if(isPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if(playbackState == AudioService.PlaybackState.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expansion
                expandPlaylist();
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save and the blink check; the
                // spinner is hidden even when no playlist came back.
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio442189_PlaylistManager.getLoadedPlaylist();
                if(list != null) {
                    // Set the playlist.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Take care of any UI changes
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
			else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; valueOf throws for unknown
				// names, and only ERROR_EXPANDING has an effect, hiding the spinner.
				String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING: {
						// Do nothing
						break;
					}

					case ERROR_SAVING: {
						// Do nothing
						break;
					}

					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}

					default:
						break;
					}
				}
			}
        }
    }

    /**
     * Registered nowhere shown here; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the broadcast action
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped, so its playback never
            // changes these controls.
            if(!isPlaylistPlaying()) {
                return;
            }

            if("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                // The player type extra is read but not kept.
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                case Stopped: {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    // On stop the title is cleared unless it already shows the no_track text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                }

                // Preparing shows the new title and the pause button with the bar at 0:00 until
                // the first position arrives.
                case Preparing: {
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                }

                case Playing: {
                    // refreshPlaybackUi reloads duration and position and starts the one-second
                    // progress updates.
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                }

                // Paused shows the play button and blinks the elapsed time until a later state
                // stops it.
                case Paused: {
                    updatePlayPauseButtons(false);

                    if(blinker != null) {
                        blinker.start();
                    }
                    break;

                }
                }

                // Redraw the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn so rows can show the new state of the current track.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in milliseconds is formatted by TimeFormatter for the elapsed-time
                // text.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String elapsedString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(elapsedString);
                }
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; after a stop a non-empty text is
                // replaced by "" unless the title already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null) {
                        if(audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Keep the title cleared once playback has stopped
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves it as it is.
                String message = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Carries the current track and player state over from the service's playlist to a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a connected service or a new playlist nothing happens; an empty service just
        // receives the new playlist.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the activity's playlist object (callers set it to
                // newPlaylist first), the index copying is skipped.
                if(!servicePlaylist.isSameObject(playlist)) {
                    // A service playing a different playlist keeps it; nothing is handed over in
                    // that case.
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Preserve the index of the current track
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service plays. Example: index 3 while the playing item now sits at 5 in the
                    // new list; indexOf, then indexOfUri, finds 5.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the list draw play and pause marks before the next state
                // broadcast.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylistFromFile(long maxAgeMillis) {

        // LOAD for "Audio442189_playlist.json" with the given maximum age; the answer comes back
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.LOAD",
                null,
                this,
                Audio442189_PlaylistManager.class);

        String filename = "Audio442189"+"_"+"playlist"+".json";
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
		// Built on the application context, so the request does not hold this activity.
		Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio442189_PlaylistManager.class);

        // The playlist built here gets no tracks added; it carries path, modes and owner, and the
        // four resource ids travel in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442189/playlist_867437_245788_442189";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist playlist = builder.build();

        int playlistResId = R.array.Audio442189_track_files;
        int titlesResId = R.array.Audio442189_track_titles;
        int descriptionsResId = R.array.Audio442189_track_descriptions;
        int typesResId = R.array.Audio442189_track_types;

        // The playlist is handed to the manager through its static setter, since only ids and
        // flags travel in the intent.
        Audio442189_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", playlistResId);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442189"+"_"+"playlist"+".json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file after expanding, which is why
        // the expanded branch of the receiver does not save.
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        // Show the menu refresh progress
        showRefreshAction();
	}

    private void savePlaylistFile() {
        // Only the filename travels in the intent; the playlist itself goes through the manager's
        // static setter before the service starts.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442189.PlaylistManager.action.SAVE",
                null,
                this,
                Audio442189_PlaylistManager.class);

        String filename = "Audio442189"+"_"+"playlist"+".json";
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
        Audio442189_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause shows only when show is true and the service plays this playlist; show true with
        // another screen's playlist still shows play.
        boolean forThePlaylist = show && isPlaylistPlaying();

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility((forThePlaylist) ? View.GONE :  View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility((forThePlaylist) ? View.VISIBLE :  View.GONE);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            // Unknown modes are drawn like SEQUENTIAL; SHUFFLE keeps the current icon and only
            // switches to the primary tint.
            switch(shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // ONE_TRACK has its own icon; ALL_TRACKS uses the OFF icon with the primary tint, and
            // the last setColorFilter call is the one that takes effect.
            switch(repeatMode) {
                default:
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons stay in step with what was requested.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Also looks the seek bar up when it is not cached, since onStop drops it.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopTitleBlink() {
        if(blinker != null) {
            // Only acts once the time view has been looked up; it makes the view visible because
            // the blink may have stopped during its hidden phase.
            if(currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // Each run shows or hides the elapsed time and flips the phase; when runs happen
                // is up to the Blinker.
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    };

    {
        // Instance initializers run in textual order, so blinkRunnable, declared above, is already
        // set when Blinker receives it.
        blinker = new Blinker(blinkRunnable);
        // Shows the service position on the bar and time text and reposts itself after 1000 ms
        // while the service reports isPlaying, so it ends by itself on pause or stop.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        // A position of -1 means the player has none; the bar receives -1 and the
                        // time shows 0:00.
                        if(currentPosition != -1) {
                            seekBar.setProgress(currentPosition);

                            String elapsedString = TimeFormatter.format(currentPosition);
                            setCurrentTimeText(elapsedString);
                        }
                        else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        // Keep updating once a second while playing
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Redraws the control bar from the service. While it plays this playlist, the bar is enabled,
     * sized to the duration and filled with position, duration and title, and a user-drag listener
     * is attached; otherwise everything is reset to the stopped, no-track look.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title has been shown yet or it still
                    // shows no_track, so a status or error text is not overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet and is shown as 0:00; a known
                    // position is formatted by TimeFormatter.
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String elapsedString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(elapsedString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Progress updates start only while audio actually plays; each call to this
                    // method schedules another run.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; programmatic setProgress calls come with fromUser false.
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }

                            String elapsedString = TimeFormatter.format(position);
                            setCurrentTimeText(elapsedString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The play or pause button follows isPlaying, so a paused track shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reset the seek bar
                seekBar.setEnabled(false);
                // Reached when the service is absent or plays another playlist; the list is
                // redrawn so no row keeps a stale playing mark.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Track title, current time
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Make sure the track info is reset in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Shows the playlist in the list and starts a pending auto-play or resume
    private void refreshPlaylistView()
    {
        // onCreate sets recyclerView before any caller can get here, so this return only covers
        // calls made without it.
        if(recyclerView == null) {
            return;
        }

        // Refresh the list
        if(recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio442189);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last known list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls back to the first fully visible row saved by savePlaylistIndex, or to 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // If we're going straight to the player, then play the selected track
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so ongoing playback is not interrupted; autoPlayTrack is consumed
                // either way.
                if(audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending resume there is nothing to start, and resumePending stays
                // false.
                if(!resumePending) {
                    return;
                }

                boolean matchesService = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }

            // Cleared only when both playlist and service exist, so a resume requested before the
            // service connects waits for onServiceConnected.
            resumePending = false;
        }
    }

    @Override
    protected void onStop() {
		// Stops the blink, saves the playlist file when the manager is idle, cancels the cache
		// task, unbinds both services, unregisters the receivers and drops cached views; onStart
		// later undoes each of these.
		super.onStop();
		stopTitleBlink();

        if(playlistExpandable) {
            // A save is skipped while the manager is saving or expanding, since that work ends
            // with its own save.
            if(!Audio442189_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelling stops the loop at the next isCancelled check and blocks onPostExecute from
        // touching the list.
        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Both flags are cleared only when the service had connected; a bind still in flight keeps
        // serviceBinding set.
        if(serviceBound) {
            // Unbind from service
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop cached views
        trackTitleView = null;
        // Views are looked up again after the next start, since the layout may be rebuilt before
        // then.
        seekBar = null;

        // Collapses the spinner; a PLAYLIST_EXPANDED broadcast arriving while stopped is not
        // received.
        hideRefreshAction();
	}

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not touch dialogs of a destroyed
        // activity.
        if(activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingTrackItem = null;

        // The reference is dropped last, after the bind was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state until the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The parcel is written only while a fetch is in flight; onCreate treats its presence as
        // the progress dialog still being open.
        if(pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is only captured while it is open; otherwise the last stored
        // value is saved as is.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh-item flags survive recreation so onCreateOptionsMenu rebuilds the
        // same state.
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A file counts as present only with a bound cache service and a non-empty name; the path
     * comes from the cache service and File.exists decides.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheStateUpdateTask extends AsyncTask {
		/**
		 * Set before execute and read on the background thread for the playlist and both services.
		 */
		Audio442189 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when not cancelled and at least
            // one cache entry changed.
            Boolean notifyDataSetChanged = (Boolean)result;

            if(!isCancelled() && notifyDataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // Reconciles each tracked item's stored flag with the files on disk, and with the
            // service also the playing status; without a playlist or cache service nothing
            // changes.
            if(playlist != null && activity.audioCacheService != null) {
                // With caching unavailable, every item flagged as cached is unflagged, because the
                // file check is combined with this value.
                boolean enabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean matchesService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another playlist.
                    AudioItem currentItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled each turn, so onStop can end it part way.
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

                            if(activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Flagged but missing (or caching off) is unflagged; unflagged but
                                // DOWNLOADED is flagged when the file exists and otherwise reset
                                // to NONE.
                                if(cacheItem.cached) {
                                    // Cached file went missing
                                    if(!(enabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(enabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded now when auto-download is on, but
                                // only cacheable, non-stream ones.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!matchesService || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is replaced with STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            if(matchesService && isCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; any other player state leaves its
                                // status unchanged.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a play service only the file reconciliation runs, with the same
                    // outcomes as the branch above.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;

                            if(activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    if(enabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(enabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask type; onPostExecute casts it back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; when the menu is not built yet,
     * startProgressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a rebuilt
     * menu does not show it again.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
}
