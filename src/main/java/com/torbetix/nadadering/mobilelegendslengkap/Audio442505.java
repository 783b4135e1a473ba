/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The list is either built at
 * once from parallel array resources or, when expandable, loaded from or expanded into a saved
 * JSON copy by Audio442505_PlaylistManager, which answers through local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers the broadcast receivers; onStop saves the list,
 * unbinds both services and unregisters the receivers. AudioServiceReceiver mirrors player state
 * onto the seek bar, title and buttons. The item context menu sets ringtones through a
 * write-settings and storage permission chain, shares tracks, manages cache downloads, or opens a
 * track info dialog filled by background metadata tasks.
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
import android.support.v7.app.AlertDialog;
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
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.RepeatMode;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener, so PlaylistAdapter and
 * every transport button call back into the methods below.
 */
public class Audio442505
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * One resolver instance is shared by all instances of this activity because the field is
     * static.
     */
    private static ParentResolver parentResolver = new ParentResolver();


    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared resolver with the fixed key
        // "material".
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Stays -1 until onCreate fills it from AppUtils.getStationId; share text later passes it to
     * AppUtils.getAppName when no track text is available.
     */
    int appNameId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        //noinspection UnnecessaryLocalVariable
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442505_activity_title);
    }



	/**
	 * Serves as the analytics activity type and as the base of getEventName, which lowercases it
	 * to "audio" and returns "audio_event".
	 */
	private static final String ANDROMO = "Audio";

	/**
	 * Every receiver in this class is registered with this in-process manager, so only broadcasts
	 * sent within the app reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Contains track index of a track to set as ringtone, alarm or message, and the type of sound to set
	private int pendingRequestCode = -1, pendingTrackIndex = -1;


	/**
	 * The list shown by the adapter. It is replaced by the service's own instance in
	 * onServiceConnected when the two match, and by the manager's new list when a load or expand
	 * broadcast arrives.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs and whenever refresh is disabled, which is why
	 * startRefreshSpinner records a pending spin instead of showing it.
	 */
	private MenuItem refreshMenuItem;
    /**
     * All three flags are written to the saved instance state and read back in onCreate, so an
     * expandable list keeps its refresh action and spinner across recreation.
     */
    private boolean playlistExpandable, refreshSpinning, refreshEnabled;

	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;


    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener, and
     * saved so the recreated activity knows the dialog was active.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides a section whose text is null or
     * empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, so a fetch running
     * at rotation makes onCreate treat track info as active.
     */
    AudioItem pendingTrackItem;
    private ActionTask trackInfoSource;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it; the
     * completion callbacks set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Scroll offset of the info dialog, saved from the scroll view and reapplied through a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared with a track uri in isNewTrackInfo; a live stream is fetched only when the two
     * differ. Volatile because the metadata tasks finish on other threads.
     */
    volatile String lastFetchedHtml;

	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View				trackInfoView;

    /**
     * Set in the service connections and left null until binding completes, so every use below
     * checks for null first.
     */
    private AudioService		audioService;
	private AudioCacheService	audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver	setRingtoneReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null test in onStart is what keeps them from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created once and reused by showToast, so a new message replaces the text of the single toast
	 * instead of queueing another.
	 */
	private Toast				toast = null;

	private boolean				cacheServiceBound;
	/**
	 * bindRequested stops onStart from issuing a second bindService between the request and
	 * onServiceConnected; onStop clears both flags so the next start binds again.
	 */
	private boolean             audioServiceBound = false, bindRequested = false;

    /**
     * Switches for the context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Its comparison
     * with the no_track string decides whether later state changes may overwrite or clear the
     * title.
     */
    private String statusText;
    private int toolbarSwatchColor;
    /**
     * Flipped on each blinker tick, so the elapsed time alternates between visible and invisible.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Created on the thread that constructs the activity; metadata callbacks post through it so
     * dialog and field updates run there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;


	/**
	 * Binding succeeds only after onStart or playTrack asks for it, and every playback action
	 * afterwards goes through the service instance captured here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// We've bound to the AudioService, cast the IBinder and get the service instance
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;

			// Runs before the list reconciliation below so the seek bar and title show the
			// service's current state straight away.
			updatePlayerUi();

			// A paused service on this same list starts the elapsed-time blink, the same rule used
			// after a playlist load.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
				startTitleBlink();

			 // Reconciliation needs both the local list and the service; without a local list the
			 // service keeps whatever it is playing.
			 if (playlist != null && audioService != null)
			 {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 // A service list that is non-null and non-empty is treated as already playing
                 // something; otherwise the service gets the local list.
                 if (servicePlaylist != null && servicePlaylist.size() != 0)
                 {
                     // When the service already plays an equivalent list, the activity adopts the
                     // service's instance so current index and player state are shared, and the
                     // adapter is pointed at the same object. A non-matching service list is left
                     // alone and keeps playing.
                     if (playlist.matches(servicePlaylist))
                     {
                         playlist = servicePlaylist;
                         // A start position of 0 with autoplay off keeps this hand-over from
                         // starting or resuming playback by itself.
                         audioService.startPosition = 0;
                         audioService.setAutoPlay(false);

                         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                         if (adapter != null)
                             adapter.setPlaylist(servicePlaylist);
                     }
                 }
                 else
                 {
                     // The service had no usable list, so it takes the local one without being
                     // told to play.
                     audioService.setPlaylist(playlist);
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                 }

				// A track index from the launching intent wins over a pending whole-list autoplay,
				// and both requests are consumed here so they cannot fire again on a later bind.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingPlaylistAutoPlay = false;
				}
				else if (pendingPlaylistAutoPlay)
				{
					// Whole-list autoplay starts at the first track.
					playTrack(0);
					pendingPlaylistAutoPlay = false;
				}
			 }


			// Runs last so the shuffle and repeat icons reflect the modes after any list swap
			// above.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is pointed at its shared store and a CacheSyncTask reconciles
	 * the playlist's cache states in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first and this activity's file is merged into it,
			// so the sync task started next sees entries from both.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio442505_cache.dat");
			// The activity is assigned before execute because doInBackground reads the playlist
			// and both services through it; onStop cancels the task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio442505.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
            // trackInfoSource is dropped together with the cache binding.
            trackInfoSource = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private Blinker trackTitleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// currentTimeView is looked up lazily by setElapsedText and can still be null when the
			// blinker first fires.
			if (currentTimeView != null)
			{
				if (trackInfoBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Inverting after applying the state makes consecutive ticks alternate;
				// stopTitleBlink forces the view visible again.
				trackInfoBlinkOn = !trackInfoBlinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling tick that moves the seek bar and elapsed text once per second while the
	 * service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// The service reports -1 when it has no position yet.
				int pos = audioService.getCurrentPosition();
                if (pos != -1)
				{
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                }
                else
				{
                    // ProgressBar clamps negative progress to zero, so -1 shows an empty bar while
                    // the text shows "0:00".
                    seekBar.setProgress(pos);
                    setElapsedText("0:00");
                }

                // The tick re-posts itself only while playing, so it ends by itself on pause or
                // stop; updatePlayerUi posts it again when playback resumes. onStop nulls seekBar,
                // so a tick still queued then does nothing.
                if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
    };


    // UI stuff
	private int textColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;
	/**
	 * -1 means no track was requested through the intent's AutoPlayTrack extra.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Held so onStop can cancel the background sync started by the cache connection.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared in onCreate and consumed by onServiceConnected and refreshPlaylistView when a list
	 * should start from its first track.
	 */
	private boolean pendingPlaylistAutoPlay;
	/**
	 * Set while a configuration-change instance is retained and cleared again on every onPause.
	 */
	private boolean retainedInstance;


	@Override
	protected void setContentView()
	{
		// Called by the base activity to supply this screen's layout.
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // The base class sets up the layout and toolbar before the stub and views below are looked
        // up.
        super.onCreate(savedInstanceState);


		// Get handle to local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);


		// The title comes from the same string resource used for analytics.
		setToolbarTitle(R.string.Audio442505_activity_title);


		// The music controls live in a ViewStub that is inflated at once; if inflation yields
		// nothing the stub is hidden so it takes no space.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id defined in the music_controls layout
			// instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View musicControlsView = viewStub.inflate();
			if (musicControlsView == null)
				viewStub.setVisibility(View.GONE);
		}


		// Music control buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// The layout may omit any control, so each listener is attached only to buttons that
		// exist.
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// prev, next, shuffle and repeat are kept only as locals here; the methods that update
		// them look them up again by id.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);


        // Recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip a full layout when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance, since the field keeps its value after the first call.
		if (appNameId == -1)
			appNameId = AppUtils.getStationId(this);


		// Restore state; track info is active if it was showing or being fetched
        boolean trackInfoActive;
		// A saved state means this is a recreation; each key read here is written by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
            // trackInfoActive starts from the open dialog flag and also becomes true when a fetch
            // was running, since either should stop the playlist load below from being
            // age-limited.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed into the title view at once, so the bar shows it
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
				setTrackTitle(statusText);
            // The spinner and refresh flags are restored so onCreateOptionsMenu rebuilds the
            // refresh action in the same state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else
            trackInfoActive = false;


        // If launched from intent, get parameters from it
        Intent intent = getIntent();
        // Intent extras are read only on a fresh launch, so recreating the activity does not
        // autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


		// Cleared on every creation; nothing below sets it, so only an explicit track index can
		// autoplay from this path.
		pendingPlaylistAutoPlay = false;
        // When the manager is already loading or expanding, the activity asks for nothing new and
        // waits for its broadcast; otherwise it either loads the saved list or builds a static one
        // right now.
        if (!Audio442505_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
				 R.array.Audio442505_track_types, R.array.Audio442505_track_files);
            if (playlistExpandable)
            {
				// An expandable list always offers the refresh action. The load request carries a
				// maximum age in milliseconds, 86400000 for a normal start and 0 when track info
				// was showing or being fetched; the manager decides how that age is applied.
				refreshEnabled = true;

				// 24 hours in milliseconds, unless track info was active
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
            else
            {
				// A non-expandable list is built synchronously from four parallel arrays of files,
				// titles, descriptions and types under a fixed path, with the saved shuffle and
				// repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442505/playlist_867437_245788_442505";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio442505_track_files,
						R.array.Audio442505_track_titles,
						R.array.Audio442505_track_descriptions,
						R.array.Audio442505_track_types);
				// The owner class name ties the list to this activity.
				tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// refreshPlaylistView is called right after building, so the adapter exists before
				// any service connection tries to autoplay.
				playlist = tracks.build();
				refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start with the manager busy has no bundle to restore from, so the flags are
            // recomputed from the resources.
            if (savedInstanceState == null)
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442505_track_types, R.array.Audio442505_track_files);
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio442505_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }


		// For variable volume control using the volume up/down hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		// Load banner ad into content view
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		// The display's rotation is recorded at creation when the display is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no palette colour, so the toolbar theme supplies the colours.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the transport controls for the current toolbar colours: textColor goes on play, pause,
	 * previous, next and the time texts, while the shuffle and repeat indicators get iconColor,
	 * the colour the mode icon methods use for their inactive state.
	 */
	private void applyToolbarColors(int foregroundColor)
	{
		// With -1 and no toolbar theme, textColor keeps its previous value, initially 0xDFFFFFFF.
		if (foregroundColor == -1)		// Missing or failed to create palette?
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        if (themeId != 0)
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			textColor = foregroundColor;
		// iconColor defaults to textColor and is replaced by the theme's secondary colour,
		// computed from textColor, when a toolbar theme exists.
		iconColor = textColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
			trackTitle.setTextColor(textColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
			prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
			nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
			timeTotal.setTextColor(textColor);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int foregroundColor)
	{
        // A background colour of -1 leaves the controls' background unchanged, but the foreground
        // colours are still applied below.
        if (bgColor != -1)
		{
			// Kept so the music controls background matches the toolbar swatch.
			toolbarSwatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(foregroundColor);
	}

	private static String getEventName()
	{
		// "Audio" lowercased gives the event name "audio_event".
		return ANDROMO.toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a preference change takes effect the
		// next time the screen becomes visible.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binding waits for onStart so the service is only created when the screen is visible; the
		// START action and player type 0 travel in the bind intent.
		if (!audioServiceBound && !bindRequested)	// Needed so that we don't start streaming prematurely
        {
			bindRequested = true;
			Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start where it is not yet bound; its connection then
		// starts the sync task.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
		// the audio service all reach one receiver.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}


		// Broadcast receiver for when ringtones, alarms and notification sounds have been set.
		if (setRingtoneReceiver == null)
		{
			// Results of SetRingtoneService arrive here after setAsSound starts it.
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}


		// Playlist manager broadcast receiver
		if (playlistManagerReceiver == null)
		{
			// The five playlist manager results are what complete the load, save and expand
			// requests sent by this activity.
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Before the service binds this shows the disabled, no-track state; onServiceConnected
		// refreshes it again once bound.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed on return to the screen, and the manager's last
		// status picks the action.
		if (playlistExpandable)
        {
			AdManager.refresh();

			PlaylistStatus status = Audio442505_PlaylistManager.getStatus(this);
			// A list that was only expanded is expanded again, and the return skips the load
			// below.
			if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // A saved list is reloaded with the 24-hour maximum age.
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);   // 24 hours in milliseconds
            }
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are written on every pause, because onStop and
		// onDestroy may not run before the process is killed.
		savePlayerState();
		retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANDROMO;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopTitleBlink();


        // The list is saved only when the manager is not already saving or expanding, so two
        // writes of the JSON file are never requested at once.
        if (playlistExpandable && !Audio442505_PlaylistManager.isSavingOrExpanding(this))
		    requestPlaylistSave();


        // Cancelling with interruption stops the per-item loop in doInBackground, which checks
        // isCancelled on each pass.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Disconnect from AudioService if there is one bound
        if (audioServiceBound)
        {
            unbindService(playerConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
		// Unbinding leaves audioCacheService set, but cacheServiceBound now false makes onStart
		// bind again.
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}


		// Receivers are unregistered while stopped, so broadcasts sent meanwhile are missed;
		// onStart and the service connection refresh the UI on return.
		if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


		// Dropping these views makes setTrackTitle and updatePlayerUi look them up again, and a
		// null seekBar ends any progress tick still queued.
		trackTitleView = null;
		seekBar = null;

        // The spinner is stopped here; onCreate starts it again if the manager is still expanding.
        stopRefreshSpinner();
    }

	@Override
	protected void onDestroy()
	{
		// A metadata fetch still running is cancelled, and its callbacks would otherwise post to a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // Only a running fetch is parcelled; its presence on restore marks track info as active.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFetchedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open; otherwise the
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null)
			{
				trackInfoScrollY = scrollViewObj.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The keys mirror the reads in onCreate, so renaming one side breaks restoring.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Asks the playlist manager service to expand the playlist from the track resources and
	 * save it afterwards, and shows the refresh progress in the app bar meanwhile.
	 */
	private void expandPlaylist()
	{
		// An empty shell playlist carrying the path and modes is handed to the manager before the
		// EXPAND intent, which names the four track arrays, the JSON file to write and that the
		// result must be saved. PLAYLIST_EXPANDED later delivers the filled list.
		Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.EXPAND", null,
															getApplicationContext(), Audio442505_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442505/playlist_867437_245788_442505";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The shell goes into the manager's static slot before startService, so it is in place
		// when the service handles the intent.
		Audio442505_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio442505_track_files);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442505_track_titles);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442505_track_descriptions);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442505_track_types);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442505_playlist.json");
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);


		// Queue up the playlist expand service and display refresh symbol
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}

	/**
	 * Called when the playlist has been created, reloaded or newly expanded.
	 */
	private void refreshPlaylistView()
	{
        // Creates the adapter once and afterwards only swaps its list, then scrolls to the
        // position savePlayerState stored in this activity's private preferences.
        if (recyclerView == null)
			return;

		// The adapter gets this activity as both click and context-menu listener, plus the row
		// layout for this playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
																									playlist, R.layout.audio_list_row_audio442505));
		else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
            // The default of 0 shows the top of the list when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
		}


		// Supports requested start of a specific track index
		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;
			// A requested track starts only when the service is stopped, or when it is paused on
			// another list. In every case the request is consumed.
			if (autoPlayTrackIndex >= 0)
			{
				// Example: with a requested index of 3, a stopped service, or one paused on
				// another list, starts track 3, while a service paused on this same list keeps its
				// position; the index is reset to -1 either way.
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrackIndex);
	            autoPlayTrackIndex = -1;
			}
			else
			{
				// With no request pending the method returns before the reset below.
				if (!pendingPlaylistAutoPlay)
					return;
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
            pendingPlaylistAutoPlay = false;
		}
	}


	@Override
	public final void onItemClick(int itemIndex)
	{
		// A negative index, such as a row without a position, is ignored.
		if (itemIndex < 0)
			return;

		// Just play selected song
		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as current in the local list, then hands the whole list to the service and
	 * asks it to play that index. If the service is not bound yet, the same intent is used to bind
	 * and onServiceConnected updates the UI.
	 */
	private void playTrack(int audioIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(audioIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter nothing is played, though the local
        // current index has already changed.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(audioIndex) : null;

        if (item != null && audioService != null)
        {
			// Start position 0 and autoplay off mean the PLAY intent below, not the list
			// hand-over, starts playback.
			audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", audioIndex);
            startService(playIntent);
            // Nulling the title view makes updatePlayerUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;


            // Also bind to service
            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Only reached when already bound; otherwise the bind callback refreshes the UI.
            updatePlayerUi();
        }
    }


	private SharedPreferences getPrefs()
	{
		// An app-wide preferences file holds the shuffle and repeat modes, separate from the
		// per-activity file that holds the list position.
		return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local list and the icon, then stores it with a
	 * synchronous commit so getRepeatMode reads it back at once.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Sets the mode on both the local list and the service's list, reshuffling each when shuffle
	 * is turned on, then updates the icon and stores the mode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // A service list that matches the local one is not shuffled here; when both are the
            // same instance, as after onServiceConnected adopts the service list, this avoids
            // shuffling it twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.matches(playlist)))
                serviceList.shuffle();
        }

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}


		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The stored name wins. RepeatMode.valueOf throws for a name that is not a constant, so the
	 * fallback chain below runs only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Stores the list position, the list's player state and its current track index in this
	 * activity's private preferences; refreshPlaylistView reads the position back.
	 */
	private void savePlayerState()
	{
        if (layoutManager != null)
        {
			// Save list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, so the top is
			// stored instead.
			if (listIndex == -1)
				listIndex = 0;


			// Saves pos and other current playlist attributes to preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
                    if (playlist != null)
					{
	                    editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    editor.commit();
				}
			}
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its own icon, or removed when sharing
		// is off.
		if (shareMenuEnabled)
        {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
        }
        else
            menu.removeItem(R.id.share);

        // The refresh action exists only for an expandable list; a spin requested before the menu
        // existed is started now that the item can be found.
        if (refreshEnabled)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu modes = shuffleMode.getSubMenu();
			if (modes != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				int currentShuffleModeItem = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
																											 R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedMode = modes.findItem(currentShuffleModeItem);
				if (selectedMode != null)
					selectedMode.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu modes = repeatMode.getSubMenu();
			if (modes != null)
			{
				// OFF and any unlisted mode check the "off" item.
				int currentRepeatModeItem = R.id.repeat_mode_off;
				RepeatMode playlistRepeatMode = getRepeatMode();
				switch (playlistRepeatMode)
				{
					case ONE_TRACK:
						currentRepeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentRepeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedItem = modes.findItem(currentRepeatModeItem);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu items; items not handled here are passed on to the parent Activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			// This item always answers with a no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
                {
                    // The list position is saved before expanding, so refreshPlaylistView can
                    // return to it when the new list arrives.
                    savePlayerState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
			case R.id.repeat_mode_all:
				// Repeat items are handled here only with a list loaded; otherwise the parent
				// activity gets the item.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			case R.id.share:
				{
					String listening = "";
					// Priority: the service's now-playing text plus the current item's uri when it
					// is shareable, else the local list's current item through buildShareText,
					// else the app name. Example: text "Song" with a shareable uri gives the
					// listening_to text for "Song" followed by a space and the uri.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						// The service's placeholder no_track text is never shared as a title.
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							listening = getString(R.string.listening_to, title);

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri())
						{
							if (listening.length() > 0)
								listening += " ";
							listening += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listening = buildShareText(playlist.getCurrentItem());
					}

					// Nothing found falls back to the listening_to text with the app name.
					String shareText = listening.length() == 0
							? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : listening;

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					result = true;
					break;
				}
			case R.id.shuffle_mode_off:
				// Both shuffle cases return false, so the parent's onOptionsItemSelected also
				// receives the item.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				// Stop is sent as a service intent and counts as handled even without a bound
				// service.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service's list matches the displayed one; most UI
		// updates and receiver handling are gated on this.
		return audioService != null && playlist != null
				 && playlist.matches(audioService.getPlaylist());
	}

    /**
	 * Builds the context menu for an item of the playlist.
	 * @param menu Menu object to receive a context menu.
	 * @param index Zero-based index of the selected position in the playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id encodes the action and its item id carries the track index, which
		// onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(index))
			return;


		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone entries are left out on devices whose telephony reports no phone type.
		if (ringtoneEnabled && hasPhoneService())	// No ringtones if on phone-less device
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		// Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
		if (item != null && item.isCacheable())
		{
			// An untracked uri gets CacheItem.empty() so its state can be read without a null
			// check; a stored file offers delete, a queued or downloading one offers cancel, and
			// any other state offers the two download entries.
			CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
			if (audioCacheService != null && audioCacheService.isStored(item.uri))
				menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
			else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			else
			{
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		// The item id is the track index set in onCreateItemContextMenu. -1 means no track and is passed
		// to super.
		int index = item.getItemId();

		// -1 is never a track index, so such items go to the parent unchanged.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 6:    // Track info
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
                        trackItem.type.isLiveStream();
                        // Showing dialog 3 makes onPrepareDialog start the metadata fetch for this
                        // pending item.
                        pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
			{
				// The order is write-settings access first, then storage permission, then setting
				// the sound; onActivityResult resumes the chain after the settings screen. Groups
				// 1, 2 and 3 double as permission request codes.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
						break;
					}
					requestWriteSettingsPermission(1, index);
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, index);
						break;
					}
					requestWriteSettingsPermission(2, index);
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
						break;
					}
					requestWriteSettingsPermission(3, index);
				}
				break;
			}

			case 4:    // Share track with friends
			{
				if (shareEnabled)
				{
	                if (playlist != null)
	                {
	                    AudioItem sourceItem = playlist.getItem(index);
	                    if (sourceItem != null)
	                    {
	                        String shareText = buildShareText(sourceItem);
	                        // An empty share text falls back to the listening_to text with the app
	                        // name.
	                        if (shareText.length() == 0)
							{
								String appName = AppUtils.getAppName(this, appNameId);
								shareText = getString(R.string.listening_to, appName);
							}

	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
	                    }
	                    else
	                    {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                }
	                else
	                {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }

	                if (intent != null)
					{
						startActivity(intent);
					}
				}
                break;
			}

            case 11:    // Download and play
            {
                if (playlist != null)
                {
                    AudioItem entryItem = playlist.getItem(index);
                    // Live streams and items that are not cacheable are skipped without any
                    // message.
                    if (entryItem != null && entryItem.isCacheable() && !entryItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator so later
                        // downloads do not overwrite an earlier PendingIntent with the same
                        // intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = entryItem.title;
                        // The deferred PLAY intent carries the track index, player type, playlist
                        // id, manager prefix and title, plus a nested PendingIntent that reloads
                        // the saved JSON list, so playback can start when the download completes
                        // even if this activity is gone.
                        Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442505_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);

                        Intent loadIntent = Audio442505_PlaylistManager.createLoadIntent(this, "Audio442505_playlist.json");
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts the
                            // service.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(entryItem.uri, false, true, service);
                            else
                            {
                                Intent dlIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", entryItem.uri);
                                dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", service);
                                startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12:    // Download
            {
                if (playlist != null)
                {
                    AudioItem entryItem = playlist.getItem(index);
                    if (entryItem != null && entryItem.isCacheable() && !entryItem.type.isLiveStream())
                    {
                        // Plain download without autoplay, by direct call when bound or by a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.download(entryItem.uri);
                        else
                        {
                            Intent dlIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", entryItem.uri);
                            dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            }

            case 13:    // Cancel download
            {
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem entryItem = playlist.getItem(index);
                    if (entryItem != null)
                        audioCacheService.cancelDownload(entryItem.uri);
                }
                break;
            }

            case 14:    // Play from cache
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:    // Play from stream
            {
				playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

			case 16:    // Pause
			{
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
											 && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

            case 17:    // Stop
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                                         && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18:    // Reset play position
            {
                if (audioService != null && playlist != null)
				{
					boolean entryUpdated = false;

					// For the current track the player seeks to 0 and the cached progress is
					// reset; any other track only has its cached progress reset, which needs the
					// cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.uriAt(index), 0);

						entryUpdated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.uriAt(index), 0);
						entryUpdated = true;
					}

					// Rows are redrawn only when something was actually reset.
					if (entryUpdated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
                break;
            }

            case 19:    // Delete from cache
            {
                if (playlist != null)
                {
                    AudioItem entryItem = playlist.getItem(index);
                    if (entryItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteFromCache(entryItem.uri);
                        else
                        {
                            Intent dlIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", entryItem.uri);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }


		// Every group handled above consumes the item, even when its action did nothing.
		return true;
	}

    /**
     * Saves the request and track in fields because the rationale dialog and permission callbacks
     * run later without these arguments. With storage permission granted the sound is set at once;
     * otherwise the permission is requested, after a rationale dialog when Android asks for one.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex)
	{

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
												PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code, not the argument, is passed so
									// onRequestPermissionsResult sees 1, 2 or 3.
									ActivityCompat.requestPermissions(Audio442505.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					// if the dialog was cancelled:
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
													new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
													requestCode);
			}
		}
		else
		{

			// Permission previously granted, go ahead and set the sound
			switch (requestCode)
			{
                case 1:    // Ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:    // Notification sound
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:    // Alarm sound
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
            }

			// The pending request is cleared once the sound has been handed to setAsSound.
			pendingRequestCode = -1; pendingTrackIndex = -1;
		}
	}

    private void showPermissionDialog(String message,
										DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
											String[] permissions,
											int[] grantResults)
	{
		// Codes 1 to 3 map to ringtone, notification and alarm; the pending track index saved by
		// requestRingtonePermission selects the track.
		switch (requestCode)
		{
            case 1:    // Set Ringtone
            {
                // If request is canceled, the result array is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
		            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
                break;
            }

			case 2:    // Set Notification Sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
		            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:    // Set Alarm Sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
		            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

		}

		// Cleared for every code, whether granted, denied or passed to super.
		pendingRequestCode = -1; pendingTrackIndex = -1;
	}

	/**
	 * Request code for the write-settings screen, kept apart from the 1 to 3 codes used for
	 * runtime permissions.
	 */
	static final int MANAGE_WRITE_SETTINGS_CONSTANT = 50;

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult checks the result and resumes requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
							 new DialogInterface.OnClickListener()
							 {
								 @Override
								 public void onClick(DialogInterface dialog, int which)
								 {
                                     Intent intent;
                                     Uri packageUri;
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:

                                             intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             packageUri = Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap");
                                             intent.setData(packageUri);
                                             startActivityForResult(intent, MANAGE_WRITE_SETTINGS_CONSTANT);
											 break;

										 case DialogInterface.BUTTON_NEGATIVE:
										 default:
                                             pendingRequestCode = -1; pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             // if the dialog was cancelled:
                             new DialogInterface.OnCancelListener()
							 {
								 @Override
								 public void onCancel(DialogInterface arg0)
								 {
                                     pendingRequestCode = -1; pendingTrackIndex = -1;
                                 }
                             }
		);
	}

	private boolean canWriteSettings()
	{
        boolean canWriteSettings = true;
        // Before Android 6.0 write access to system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}


    // ==============================
    //
    // Track Information Dialog Stuff
    //
    // ==============================

    /**
     * Fills in the track information and shows the track information dialog
     */
    void showTrackInfo(final AudioItem trackItem,
                              final TrackInfo2 trackInfo)
    {
        // Clearing the task and pending item first lets a new fetch start; the dialog work is
        // posted because this can be called from the fetch task's thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Empty info is recognised by reference to TrackInfo2.empty(); then only the
                    // item title is shown and the stream statistics are blanked.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item "Radio" with song "Tune" shows "Radio", a blank line and
                        // "Tune"; an empty song title shows "Radio" alone.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + eol + eol + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                            getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                    + eol
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Stream info has no artist, album or year, so these sections are hidden.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(trackItem.uri);
                }
            });
    }

    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastFetchedHtml);
    }


    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2:    // Track information
            {
                // The view is kept in trackInfoView; onPrepareDialog fills it every time dialog 2
                // is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag that onSaveInstanceState
                                // stores and onPrepareDialog checks.
                                showingTrackInfo = false;
                            }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
            }

            case 3:    // Getting track information
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running fetch and removes the dialog so the next
                        // request recreates it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case 2:    // Track information dialog
			{
				// Fields are filled only while the dialog is meant to be shown.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView, lineView;

			        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
				        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				            textView.setText(trackInfoTitle);
				        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }


					// Artist
			        headingView = trackInfoView.findViewById(R.id.artist_heading);
			        lineView = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
						if (headingView != null)
			                headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
			                lineView.setVisibility(View.VISIBLE);
						if (textView != null)
			            {
			                textView.setText(trackInfoArtist);
			                textView.setVisibility(View.VISIBLE);
			            }
                    }
                    else
                    {
						if (headingView != null)
			                headingView.setVisibility(View.GONE);
						if (lineView != null)
			                lineView.setVisibility(View.GONE);
						if (textView != null)
			                textView.setVisibility(View.GONE);
                    }


					// Album
			        headingView = trackInfoView.findViewById(R.id.album_heading);
			        lineView = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
						if (headingView != null)
			                headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
			                lineView.setVisibility(View.VISIBLE);
						if (textView != null)
			            {
			                textView.setText(trackInfoAlbum);
			                textView.setVisibility(View.VISIBLE);
			            }
                    }
                    else
                    {
						if (headingView != null)
			                headingView.setVisibility(View.GONE);
						if (lineView != null)
			                lineView.setVisibility(View.GONE);
						if (textView != null)
			                textView.setVisibility(View.GONE);
                    }


					// Year Released
			        headingView = trackInfoView.findViewById(R.id.year_heading);
			        lineView = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			        if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
						if (headingView != null)
			                headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
			                lineView.setVisibility(View.VISIBLE);
						if (textView != null)
			            {
			                textView.setText(trackInfoYear);
			                textView.setVisibility(View.VISIBLE);
			            }
                    }
                    else
                    {
						if (headingView != null)
			                headingView.setVisibility(View.GONE);
						if (lineView != null)
			                lineView.setVisibility(View.GONE);
						if (textView != null)
			                textView.setVisibility(View.GONE);
                    }


					// Shoutcast Stats
			        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			        lineView = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
						if (headingView != null)
			                headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
			                lineView.setVisibility(View.VISIBLE);
						if (textView != null)
		                {
		                    textView.setText(trackInfoShoutcast);
		                    textView.setVisibility(View.VISIBLE);
		                }
                    }
                    else
                    {
                        if (headingView != null)
			                headingView.setVisibility(View.GONE);
                        if (lineView != null)
			                lineView.setVisibility(View.GONE);
                        if (textView != null)
							textView.setVisibility(View.GONE);
                    }


					// Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
						if (headingView != null)
			                headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
			                lineView.setVisibility(View.VISIBLE);
						if (textView != null)
			            {
			                textView.setText(trackInfoDescription);
			                textView.setVisibility(View.VISIBLE);

                            // Restore scrollview to last position
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			                if (scrollview != null)
							{
								// The scroll is posted because the text just set has not been laid
								// out yet, and scrolling earlier would be clamped to the old
								// height.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
		                                scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
			            }
                    }
                    else
                    {
						if (headingView != null)
			                headingView.setVisibility(View.GONE);
						if (lineView != null)
			                lineView.setVisibility(View.GONE);
						if (textView != null)
			                textView.setVisibility(View.GONE);
                    }
				}
				break;
			}

            case 3:    // Fetch the track information
            {
				// Preparing dialog 3 starts the fetch chosen by item type: stream info for live
				// streams, embedded tags from an asset file, or tags read from a url.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
                    if (trackItem.type.isLiveStream())
                    {
                        // A live stream is fetched only when isNewTrackInfo reports its uri as
                        // new; otherwise the dialog shows with empty info.
                        if (isNewTrackInfo(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            StreamInfoTask2.DownloadListener finishHandler = new Audio442505$16(this, trackItem);
                            StreamInfoTask2 loadTask = new StreamInfoTask2(finishHandler);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[] { trackItem.uri });
                            break;
                        }
                        showTrackInfo(trackItem, TrackInfo2.empty());
                        break;
                    }

                    pendingTrackItem = trackItem;
                    // Shared by the asset and url tasks: clears the fetch state, then posts the
                    // dialog update, using the item title when the tags have no title and empty
                    // strings when no tags came back.
                    TrackInfoCallback metadataHandler = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo tags)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "song.mp3" open "music/song.mp3"; a
                            // null or empty folder opens the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // A file that cannot be opened clears the fetch state and posts
                            // removal of the progress dialog, so it does not stay open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                        }
                        break;
                    }

                    StreamInfoTask urlTask = new StreamInfoTask(metadataHandler);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] { trackItem.uri });
                    break;
				}

                // No pending item means nothing to fetch, so the progress dialog is removed; the
                // removal is posted so it runs after this preparation finishes.
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
				break;
			}

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case MANAGE_WRITE_SETTINGS_CONSTANT:

				// Write access is checked again because the settings screen's result code does not
				// say whether it was granted; the chain resumes only when both pending values are
				// set.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

            default:
                break;
		}

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * @return Whether the device has a phone service; without it setting ringtones is disabled
	 */
	private boolean hasPhoneService()
	{
		// A missing telephony manager counts as a phone device; only an explicit PHONE_TYPE_NONE
		// disables ringtones.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts a background service that sets an audio track as ringtone, notification or alarm sound.
	 *
	 * @param trackIndex Track position index in the current Playlist
	 * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Setting a sound needs mounted external storage, a loaded list, a valid index and a track
		// that is not a live stream; each failure shows its own toast. The work itself runs in
		// SetRingtoneService, which answers through SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
            if (playlist != null)
            {
	            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones are refused on phone-less devices while notification and alarm
					// sounds are still allowed.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The list's folder goes along with the item so the service can find the
                    // item's file.
                    ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are labelled; any other value throws, and setAsSound is
	 * only called with these three.
	 */
	private String getSoundTypeLabel(int type)
	{
		String typeString;
		switch (type)
		{
            case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
        return typeString;
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// The first call creates the toast with empty text; later calls reuse it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)" using only non-empty parts, appends the uri when it is
	 * shareable, falls back to the uri when there is no title, and wraps the result in the
	 * listening_to string. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)".
	 */
	private String buildShareText(AudioItem sourceItem)
	{
		String shareText = "";

		if (sourceItem != null)
		{
            String title, albumName, artist, year;

            if ((title = sourceItem.title) != null && title.length() > 0)
            {
                albumName = sourceItem.album;
                artist = sourceItem.artist;
                year = sourceItem.year;

                boolean album = albumName != null && albumName.length() > 0;
                boolean artistHasText = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
				// With none of album, artist or year the title stays bare, with no empty brackets.
				if (album || artistHasText || hasYear)
				{
					String details = title + " (";
                    if (album)
					{
						details += albumName;
						if (artistHasText)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (artistHasText)
					{
						details += artist;
						if (hasYear)
							details += ", " + year;
					}
                    else if (hasYear)
						details += year;
					title = details + ")";
				}

                // Text and URL or just text
                if (sourceItem.hasShareableUri())
					shareText = (title.length() > 0 ? title + " " : title) + sourceItem.uri;
                else
					shareText = title;
            }
            else if ((title = sourceItem.uri) != null && title.length() > 0)
                shareText = sourceItem.uri;
		}

		// The wrapping also applies to an empty result, so a null item yields the listening_to
		// text with an empty argument.
		shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}


    // =============
    //
    // Player Stuff
    //
    // =============

    private void updatePlayerUi()
    {
        // The seek bar is looked up anew on every call because onStop drops the reference. When
        // the service plays this list the bar is enabled and synced and the tick started;
        // otherwise every control is reset to the no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
			{
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped or no real title is
                    // set, so an error message shown as the title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());


                    // Set SeekBar progress
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
					{
                        seekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    }
                    else
					{
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as "0:00".
                    if (duration != -1)
                        setDurationText(TimeFormatter.format(duration));
                    else
                        setDurationText("0:00");

                    // Starts the per-second tick; it ends by itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // The listener is set again on each refresh; it reacts only to user drags and
                // seeks only while the service still plays this list, though the elapsed text
                // always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Sync player to it
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setElapsedText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setElapsedText("0:00");
            setDurationText("0:00");

            setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// Rows are redrawn so none keeps a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
        }
	}

    /**
     * Asks the manager to load the saved JSON list, passing the maximum age; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expand.
     */
    private void requestPlaylistLoad(long playlistAgeInMillis)
    {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.LOAD", null,
                this, Audio442505_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                "Audio442505_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistAgeInMillis);
        startService(intent);
    }

    private void requestPlaylistSave()
    {
		Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.action.SAVE", null,
				this, Audio442505_PlaylistManager.class);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442505_playlist.json");
		// The manager saves the list from its static slot, so the list is stored there before the
		// SAVE intent starts.
		Audio442505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    private void startRefreshSpinner()
    {
        // With the menu item available the spinner shows as its expanded action view and the
        // pending flag is cleared; otherwise the flag makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also cancels a spin that was pending before the menu existed.
        refreshSpinning = false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
			{
                if (audioService != null)
				{
					// Play hands over the local list and plays its current index, or index 0
					// without a list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
            }
            else if (id == R.id.pause)
			{
                if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
			{
                if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
			{
                // If we are playing the playlist that we display, use audioService to start the previous track
                if (isPlayingThisPlaylist())
				{
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
				{
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
                }
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
			{
                // If we are playing the playlist that we display, use audioService to start the next track
                if (isPlayingThisPlaylist())
				{
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
                }
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between SEQUENTIAL and SHUFFLE and confirms the change with a
				// toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            }
            else if (id == R.id.indicator_repeat)
			{
				RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
            }

        }
	}

    private void updatePlayPauseButtons(boolean playing)
    {
        // Play and pause are shown as a pair: pause only while the service plays this list, play
        // in every other case.
        boolean actuallyPlaying = playing && isPlayingThisPlaylist();


        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (!actuallyPlaying)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (!actuallyPlaying)
                pauseButton.setVisibility(View.GONE);
            else
				pauseButton.setVisibility(View.VISIBLE);
        }
	}

    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			// Shuffle on keeps the current drawable and uses textColor; off or any other mode
			// restores the plain icon in iconColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private void updateRepeatIcon(RepeatMode repeatMode)
    {
		ImageView ri = (ImageView)findViewById(R.id.indicator_repeat);
		if (ri != null)
		{
			// ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
			// textColor, OFF with iconColor.
			switch (repeatMode)
			{
				case OFF:
					ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ri.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ri.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ri.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
					ri.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ri.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons()
	{
		// The stored modes are the source, so the icons match what the menus show.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}


	// =================
	//
	// UI View Updaters
	//
	// =================

	private void setDurationText(String text)
	{
		// The time and title setters look up their view only once it is needed and ignore a layout
		// that lacks it.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setElapsedText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even without a view, since other methods compare it with the no_track
		// string.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void stopTitleBlink()
	{
		// Making the elapsed time visible again keeps a stop in mid-blink from leaving it hidden.
		if (trackTitleBlinker != null && currentTimeView != null)
		{
			trackTitleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink()
	{
		if (trackTitleBlinker != null)
			trackTitleBlinker.start();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setElapsedText("0:00");
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A cache entry counts as available only if the file at the cache service's path for that
		// name exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track when the service
	 * plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service list the new list is simply handed over. When the service holds another
		// instance of a matching list, the new list takes over the service's current track and
		// player state before the hand-over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.validate();
				// When the service holds a different list instance, the current track is carried
				// across. If the service list does not match the new one, the method returns and
				// the service keeps its own list.
				if (!serviceList.isSameObject(newPlaylist))
				{
					if (!serviceList.matches(newPlaylist))
						return;

					// Find current track in service list and get equivalent track in local list
					int currentTrack = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played; otherwise the item is found in the new list by value, then by uri.
					// Example: a service at index 4 whose entry no longer equals the playing item
					// looks up that item in the new list.
					if (currentTrack == -1
							|| !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The start position is reset so the hand-over does not change playback.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	/**
	 * Broadcast receiver for the results of setting ringtones, alarms and notification sounds.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


    public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// PLAYLIST_LOADED swaps in the manager's list, keeping the current shuffle and repeat
			// modes, syncs it with the service, redraws, and saves it again.
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, so it compares the service with the old list; a
				// service without a list counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
													 || audioService.getPlaylist().matches(playlist));

				// Remember repeat / list modes from old playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();


				// Try to reference new playlist
				Playlist newPlaylist = Audio442505_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
                    updateModeIcons();

					// The freshly loaded list is written back so the saved file matches it.
					requestPlaylistSave();


					// If same playlist in audio service, activate ours as well
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}


					updatePlayerUi();
					// The elapsed time blinks when the service is paused on the new list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
						startTitleBlink();
				}
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Now we can re-expand the playlist
				expandPlaylist();
				return;
			}

			// Handled like PLAYLIST_LOADED, but without a save request, since expandPlaylist asked
			// the manager to save after expanding, and with the spinner stopped.
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
											|| audioService.getPlaylist().matches(playlist));

				// Remember repeat / list modes from old playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();


				// Try to reference new playlist
				Playlist newPlaylist = Audio442505_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
                    updateModeIcons();

                    // If same playlist in audio service, activate ours as well
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

                stopRefreshSpinner();
                return;
			}

			// Only ERROR carries a status to act on; ERROR_EXPANDING stops the spinner and the
			// other statuses change nothing.
			if (!"com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torbetix.nadadering.mobilelegendslengkap.Audio442505.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws for a status name that is not a constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
                            stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}


    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


	/**
	 * Broadcast receiver for the state changes of the AudioService.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Updates the controls from the service's broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a list other than the displayed one are ignored entirely.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
				intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws for a state name that is not a constant.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// While preparing, the pause button already shows and the bar is reset, so
						// the next track starts from zero.
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;

					case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A real title is cleared on stop, while the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

					case Playing:
						// updatePlayerUi resyncs duration and position and restarts the per-second
						// tick.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback blinks the elapsed time until the next state change
                        // stops it.
                        startTitleBlink();
                        break;

					default:
						break;
				}

                // Rows are redrawn on every state change so each row's playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                }
			}
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track, and text that arrives while the service is
				// stopped is blanked when a real title was showing.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action))
			{
                // An error message replaces the track title.
                String msg = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }


	/**
	 * Brings the cache state of the playlist entries in line with the cached files and the player.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; doInBackground reads the playlist and both
		 * services through it on a worker thread.
		 */
		Audio442505 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when a state changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles each tracked playlist entry with the files on storage: a cached entry
			// whose file is gone is unflagged, and a downloaded one is flagged or reset to NONE
			// depending on its file. With the audio service bound it also restarts queued
			// downloads and marks the play states.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = DeviceStatus.isStorageAvailable();
				boolean networkAvailable = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a different list no item is treated as current; the status updates below
					// also require samePlaylist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlagged(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlagged(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only with a network and only for
								// cacheable, non-live items.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is skipped and changed stays as
							// it was.
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the storage checks run, and each tracked
					// entry that was flagged, unflagged or reset marks the result as changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setFlagged(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlagged(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The changed flag is returned to onPostExecute as a Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

}
