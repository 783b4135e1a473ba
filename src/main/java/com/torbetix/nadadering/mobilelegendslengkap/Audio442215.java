/*
 * Drives a music-player screen that lists tracks defined in string-array resources, hands them to
 * a bound AudioService for playback, and mirrors the service's state in a seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators. onCreate either builds the playlist straight
 * from the resources or, when it needs expansion, asks Audio442215_PlaylistManager to load or
 * expand it; the result comes back as a local broadcast that replaces currentPlaylist and resyncs
 * the service. onStart binds the playback and cache services and registers three local receivers,
 * and onStop releases each of them again. Per-row context menu actions set ringtones through
 * SetRingtoneService after permission checks, manage downloads through AudioCacheService, and open
 * a track-info dialog that background metadata tasks fill. Shuffle and repeat modes are kept in a
 * shared preferences file and read from it before any playlist value.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, so every row tap and row menu action comes back into this
 * class.
 */
public class Audio442215
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static and shared by all instances; isParentReachable passes it this activity and the key
	 * "material".
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getStationId, and the share
	 * actions use it to look up the app name when they have no other text.
	 */
	int appNameId = -1;
	/**
	 * Last swatch color from onToolbarSwatchReady, applied as the background of the music controls
	 * bar.
	 */
	private int toolbarSwatch;
	// Permission request state.
	private int permissionType = -1;
	/**
	 * Together with permissionType, holds the sound type (1 ringtone, 2 notification, 3 alarm) and
	 * playlist position of a request that is waiting on a permission dialog or the system settings
	 * screen. Both are -1 when nothing is pending, and every exit path of the permission flow
	 * resets them to -1.
	 */
	private int permissionPosition = -1;
	/**
	 * Last text passed to setStatusText. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Set when the playback service connects and cleared only in onDestroy; binding is
	 * asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; code paths that need caching fall back to sending
	 * intents to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Tint for controls in their active state; applyColors replaces this starting value with a
	 * theme or swatch color.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for shuffle and repeat indicators when their mode is off; applyColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = -536870913;
	private LocalBroadcastManager localBroadcast;
	/**
	 * serviceBound turns true only inside onServiceConnected; the next field marks a bind that has
	 * been requested but not yet connected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart during a pending connection does not bind twice;
	 * onStop clears it with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * True between the cache service's connection callback and onStop or its disconnection.
	 */
	private boolean cacheBound;
	/**
	 * These flags choose which row context-menu entries and the toolbar share action appear; all
	 * start true.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Background reconciliation of cache records, started on each cache connection and cancelled
	 * in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Visibility phase of the current-time label while blinking; the blinker runnable flips it on
	 * each run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated once by onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
	 * dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the sections of the track-info dialog; null or empty hides a
	 * section. They are saved and restored so a recreated activity can redisplay the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is cleared when a result
	 * arrives or the fetch is cancelled, and a non-null saved value makes onCreate treat track
	 * info as showing.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataTask pendingTask;
	/**
	 * Stream uri whose status lookup last ended with error code -3 or -1; isNewHtml compares
	 * against it so that stream is not queried again. Volatile makes a write from another thread
	 * visible to the main thread.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist resources need expansion by the playlist manager; it switches
	 * onRestart and onStop into their load and save paths.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and a playlist are ready; cleared
	 * whenever it is consumed.
	 */
	private boolean pendingAutoPlay;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, kept only while refreshNeeded is true so startRefresh and
	 * stopRefresh can expand or collapse its action view; null otherwise.
	 */
	private MenuItem refreshItem;
	private int displayRotation = -1;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
	 * the animation and this flag is cleared.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true for playlists that need
	 * expansion.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It is replaced by the service's instance when both match, or by
	 * the manager's playlist when a load or expansion finishes.
	 */
	private Playlist currentPlaylist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
	 * once the service connects or setupAdapter runs with the service bound, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private ActionTask actionTask;
	/**
	 * Re-read from PodcastPreferences on every onStart, since the preference screen may have
	 * changed it.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick repeated taps replace the message instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * seekBar and titleView are set to null in onStop, and the helpers look the views up again on
	 * next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Connection to AudioService: takes the service from the binder, refreshes the controls,
	 * aligns the screen's playlist with the service's, and then plays a track that was requested
	 * before the connection existed.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks below allow for
			// get() yielding nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true; // service connected
			// Refreshing first means the seek bar and buttons show the service's state even when
			// no playlist is set yet.
			refreshPlayback();
			isDebugLogging();

			// A service already paused on this playlist restarts the blinking current-time label
			// that marks the paused state.
			if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {

				if (blinker != null) {
					// Start the two-color blinker.
					blinker.start();
				}
			}

			if (currentPlaylist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An idle or empty service adopts this screen's list from position 0;
				// isCacheSyncEnabled returns false, so autoplay is switched off here.
				if (servicePlaylist == null || servicePlaylist.size() == 0) { // not playing or empty
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				} else if (currentPlaylist.matches(servicePlaylist)) {
					// Same playlist type: use the service's playlist.
					currentPlaylist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
					isCacheSyncEnabled();

					// The adapter is switched to the service's playlist object too, so the rows
					// show the same instance the service advances.
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				isCacheSyncEnabled();

				// An explicit track from the launching intent takes priority over pendingAutoPlay;
				// both are cleared so a later reconnect does not start the same track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack); // Play requested track.
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0); // Play track 0.
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn from the persisted modes each time the service connects.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps its last reference until onDestroy.
			serviceBound = false; // service no longer connected
		}

	};
	/**
	 * Connection to AudioCacheService: selects the cache data file, merges this screen's own file
	 * into it, and starts a CacheSyncTask to reconcile the rows with files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchTo runs before loadAndMerge, so the shared "audio_cache.dat" is selected first
			// and this screen's file is merged into it afterwards.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio442215_cache.dat");
			isCacheSyncEnabled();
			// A new task is created for every connection because an AsyncTask instance can execute
			// only once; owner must be set before execute since the task reads the activity's
			// fields.
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio442215.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The disconnect also drops actionTask; audioCacheService keeps its last reference.
			cacheBound = false;
			actionTask = null;
			isCacheSyncEnabled();
		}

	};
	/**
	 * Each run of the blinker flips the current-time label between visible and invisible;
	 * stopBlink stops it and forces the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {

				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}

	});
	/**
	 * Polls the service and moves the seek bar and current-time label. It reposts itself after
	 * 1000 ms only while the service is playing, so a pause or stop ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {

			if (audioService == null) {
				return;
			}

			// onStop sets seekBar to null, so a callback that was already posted ends here without
			// rescheduling.
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();

				// A position of -1 means the service has none; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) { // playing
					// The callback is posted on the seek bar itself, so it runs on the main thread
					// with the view.
					seekBar.postDelayed(this, 1000L);
				}

				return;
			}

			isDebugLogging();
		}

	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared resolver whether this activity's parent screen is reachable under the
		// "material" key.
		boolean skipToParent = parentResolver.isReachable(this, "material");
		return skipToParent;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names listed in the activity_000_classes array resource are treated as this
		// screen's parents.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442215_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The empty body replaces whatever the superclass does when the user leaves with the Home
	 * button.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
	}

	/**
	 * Wires the controls, restores dialog and refresh state, then obtains the playlist in one of
	 * three ways: wait for the playlist manager when it is already loading or expanding, ask it to
	 * load the saved file when the resources need expansion, or build the list at once from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register to receive local broadcasts.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442215_activity_title);
		// The music controls sit in a ViewStub, inflated here before any button lookup so the
		// findViewById calls below can find the buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// Inflate music_controls layout.
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of one taken from the stub.
			stub.setInflatedId(-1);

			if (stub.inflate() == null) {
				// Inflate failed
				stub.setVisibility(View.GONE); // Hide the ViewStub
			}
		}

		// Buttons are cached in fields because updatePlayPauseButtons toggles their visibility on
		// every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
		// size, so it can skip a full layout pass.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameId == -1) {
			this.appNameId = AppUtils.getStationId(this);
		}

		// This local also turns true when a track-info fetch was in progress, while the field
		// keeps only the saved flag; both feed the max-age choice for loadPlaylist below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The saved stream uri keeps a stream that had no statistics from being queried again
			// after recreation.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfo != null) {
				// We were getting track info when the activity was destroyed.
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Show status from the earlier session.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			// These three flags let a recreated screen restore the refresh menu item and its
			// animation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Intent extras are read only on a fresh start, so recreating the screen does not request
		// the same track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;

		// While the manager is busy this screen starts nothing new and waits for its broadcast; an
		// expansion in progress also starts the refresh animation.
		if (Audio442215_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh start both flags are computed from the resources; after recreation
				// they keep their restored values.
				this.playlistExpandable = this.refreshNeeded =
						Playlist.isExpandable(this, R.array.Audio442215_track_types, R.array.Audio442215_track_files);
			}

			if (Audio442215_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			// Expandable lists are requested from the manager with a maximum age of 86400000 ms
			// (24 hours), or 0 when track info was showing or being fetched; the reply arrives at
			// PlaylistManagerReceiver.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442215_track_types, R.array.Audio442215_track_files);

			if (this.playlistExpandable) {
				// Playlist requires expansion; expand later, on Refresh.
				this.refreshNeeded = true;
				// Load the saved state of the playlist.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
			} else {
				// Create local non-expandable playlist from resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This builder and the one in expandPlaylist use the same path and
				// getClass().getName() as owner. Keep them in step.
				builder.path = "Audio442215/playlist_867437_245788_442215";

				// addTracks receives the files, titles, descriptions and types arrays and returns
				// the expander that is configured and built below.
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio442215_track_files, R.array.Audio442215_track_titles,
						R.array.Audio442215_track_descriptions, R.array.Audio442215_track_types);

				// Shuffle and repeat modes come from preferences, so the new list starts in the
				// user's last settings.
				expander.autoMode = Playlist.AutoMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.currentPlaylist = expander.build();

				// The non-expandable list is ready at once, so the adapter is set up here; the
				// expandable paths call setupAdapter from PlaylistManagerReceiver instead.
				setupAdapter();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		// displayRotation keeps the display's rotation at creation, or -1 when no display is
		// available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 selects the theme-derived colors; onToolbarSwatchReady may call applyColors again
		// with a real color later.
		applyColors(-1); // force initial setting
	}

	/**
	 * Sets activeColor from the toolbar theme's primary color when mainColor is -1, otherwise to
	 * mainColor, then derives inactiveColor as the theme's secondary color for that active color
	 * and tints the controls. Opaque white is also -1 as an ARGB int, so a white mainColor takes
	 * the theme path too. Shuffle and repeat receive the inactive tint here; the update*Button
	 * methods retint them by mode.
	 */
	private void applyColors(int mainColor) {

		if (mainColor == -1) {
			// Default
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			// A theme id of 0 means no toolbar theme was found, and activeColor keeps its previous
			// value.
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			// Use the given theme color.
			this.activeColor = mainColor;
		}

		// inactiveColor falls back to activeColor when there is no toolbar theme to derive it
		// from.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		// Current time
		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * A background of -1 means no swatch, so the control bar's background is left alone; the text
	 * color always goes to applyColors, where -1 again selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

		if (backgroundColor != -1) {
			toolbarSwatch = backgroundColor;
			LinearLayout controls;

			controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyColors(textColor);
	}

	/**
	 * Builds the fixed event name "audio_event" from the lower-cased class label plus "_event".
	 */
	private static String eventName() {
		String className = "Audio";
		String eventName = className.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Binds both services and registers the three local receivers; each step is guarded by its own
	 * flag or null check, so repeated onStart calls do not bind or register twice. onStop reverses
	 * every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reload the player type, since the value may have changed in Preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent(
					"com.torbetix.nadadering.mobilelegendslengkap.audio.action.START",
					null,
					this,
					AudioService.class
					);
			// Player type 0 is sent with the START action; the same extra and value accompany the
			// play intents sent from this screen.
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver listens for playback state, now-playing text, position, track-change and
		// error broadcasts, delivered in-process through LocalBroadcastManager.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Ringtone results arrive as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Playlist manager results: loaded, not loaded, saved, expanded, or an error with a status
		// code.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
				this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// With no service reference yet, this resets the controls to the no-track state until the
		// connection refreshes them again.
		refreshPlayback();
	}

	/**
	 * For expandable playlists, returning from the background reloads what the manager holds: an
	 * EXPANDED status runs expansion again, SAVED loads the file with the 24-hour limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio442215_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// Load the saved state of the playlist.
					loadPlaylist(86400000L);
				}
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

	/**
	 * The scroll position and playlist state are saved on every pause, before onStop may ask the
	 * manager to save the playlist.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save state to the activity's preferences.
		savePlaybackState();
		this.retaining = false; // not retaining the activity

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Releases every binding, receiver and sync task that onStart or the cache connection created,
	 * so no broadcast or callback reaches this screen while it is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlink();

		// Expandable playlists are sent to the manager for saving unless it is already saving or
		// expanding.
		if (this.playlistExpandable && !Audio442215_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}

		if (this.syncTask != null) {
			// cancel(true) may interrupt the background loop, which also checks isCancelled on
			// every item.
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playlistConnection);
			this.serviceBound = false;
			// serviceBinding is reset with serviceBound so the next onStart binds again.
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping the cached views makes the next refresh look them up again; the progress loop
		// also stops when it finds seekBar null.
		this.titleView = null;
		this.seekBar = null;
		// Collapses the refresh animation and clears progressWhenReady.
		stopRefresh();
	}

	@Override
	protected void onDestroy() {

		// Cancelling the task keeps a late metadata result from opening a dialog after the
		// activity is gone.
		if (this.pendingTask != null) {
			// Cancel any pending track info task.
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.gettingTrackInfo = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change; onPause sets it
		// back to false.
		this.retaining = true; // retaining the activity
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track-info dialog contents, refresh flags and status text under the keys onCreate
	 * reads back; the scroll offset comes from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		// The saved stream uri stops a stream without statistics from being queried again after
		// recreation.
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				// The offset is stored in the field as well, so onPrepareDialog scrolls to it if
				// the dialog is shown again before recreation.
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save the state of the refresh button.
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		// Save the current status text.
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Expand the playlist and save the expanded playlist.
	private void expandPlaylist() {
		// Sends EXPAND to the playlist manager with the four resource array ids, the playlist file
		// name and SAVE_AFTER_EXPANDING set to true; the manager first receives a playlist built
		// without tracks, using the same path, modes and owner as onCreate's builder. The result
		// arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio442215_PlaylistManager.class
				);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio442215/playlist_867437_245788_442215";
		builder.autoMode = Playlist.AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The playlist object is handed over through a static setter; only ids and names travel in
		// the intent extras.
		Audio442215_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio442215_track_files
				);
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442215_track_titles
				);
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442215_track_descriptions
				);
		intent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442215_track_types
				);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442215_playlist.json");
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Starts the refresh animation now, or defers it to the menu through progressWhenReady.
		startRefresh();
		// Wait for PLAYLIST_EXPANDED broadcast intent.
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
	 * savePlaybackState, and then runs any pending autoplay if the service is bound. A requested
	 * track is played only when the service is stopped, or paused on a different playlist, so
	 * playback of this list is never interrupted.
	 */
	private void setupAdapter() {

		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			// This activity is passed three times: as context, as item-click listener and as
			// context-menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					this.currentPlaylist,
					R.layout.audio_list_row_audio442215
					);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) this.recyclerView.getAdapter());

			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}

		// Retrieve the index of the item that was first visible.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// "listIndex" is written by savePlaybackState; 0 scrolls to the top when nothing was
			// saved.
			int index = preferences.getInt("listIndex", 0); // index of first visible item

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if (this.currentPlaylist == null || this.audioService == null) {
			// The autoplay code will be executed in the service connection code.
			return;
		}

		if (this.autoPlayTrack < 0) {
			// No specified track to be played.
			if (!this.pendingAutoPlay) {
				return;
			}

			// With no explicit track, pendingAutoPlay starts track 0 under the same
			// stopped-or-other-list rule.
			boolean samePlaylistType = this.currentPlaylist.matches(this.audioService.getPlaylist());

			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylistType)) {
				playTrack(0);
			}

			this.pendingAutoPlay = false;
			return;
		}

		// There's a specified track to be played.
		boolean samePlaylistType = this.currentPlaylist.matches(this.audioService.getPlaylist());

		if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylistType)) {
			playTrack(this.autoPlayTrack);
		}

		// Both requests are cleared even when nothing played, so a later call does not replay
		// them.
		this.autoPlayTrack = -1;
		this.pendingAutoPlay = false;
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item there and the service
	 * reference exists, hands the whole playlist to the service and starts its play action with
	 * the index as an extra. When the reference exists but the connection is down, the same intent
	 * also binds again and the connection callback refreshes the controls.
	 */
	private void playTrack(int index) {

		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem == null || this.audioService == null) {
			return;
		}

		this.audioService.setPlaylist(this.currentPlaylist);
		this.audioService.startPosition = 0;
		// Autoplay is turned off because this call plays a track explicitly.
		this.audioService.setAutoPlay(false);
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing titleView lets refreshPlayback overwrite the title with the new track's text,
		// since it updates the title whenever titleView is null.
		this.titleView = null;

		if (!this.serviceBound) {
			this.serviceBinding = true;
			bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Opens the private preferences file that holds the shuffle and repeat modes; code opening the
	 * same name reads the same modes.
	 */
	private SharedPreferences playerPreferences() {
		final String NAME = "com.torbetix.nadadering.mobilelegendslengkap.AudioActivity";
		final int MODE = Context.MODE_PRIVATE;
		SharedPreferences preferences = getSharedPreferences(NAME, MODE);
		return preferences;
	}

	/**
	 * Applies the repeat mode to the service, the local playlist, the indicator and preferences in
	 * that order, then shows the message if it is non-null and non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update the audio service repeat mode.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		// Save the new repeat mode in the local playlist.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);
		// Save the new repeat mode in preferences.
		SharedPreferences preferences = playerPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes to disk before returning, unlike apply.
				editor.commit(); // Apply immediately
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			// Let the user know.
			showToast(toastMessage);
		}

	}

	/**
	 * Turning shuffle on reshuffles the local list first; the service's list is reshuffled only
	 * when hasSameOrder reports that its order differs from the local list's. Turning shuffle off
	 * only stores the mode. The indicator, preferences and optional toast follow as in
	 * setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Save the new shuffle mode in the local playlist.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		// Save the new shuffle mode in the audio service playlist.
		Playlist servicePlaylist = null;

		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sharesShuffle = false;

				if (this.currentPlaylist != null) {
					sharesShuffle = servicePlaylist.hasSameOrder(this.currentPlaylist);
				}

				if (!sharesShuffle) {
					// Update the service playlist's shuffle list.
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the shuffle button drawables.
		updateShuffleButton(shuffleMode);
		// Save the new shuffle mode in preferences.
		SharedPreferences preferences = playerPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit(); // Apply immediately
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			// Let the user know.
			showToast(toastMessage);
		}

	}

	/**
	 * Preferences are read first, defaulting to OFF. Enum valueOf throws IllegalArgumentException
	 * for an unknown name instead of returning null, so the playlist and service fallbacks below
	 * are reached only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Try to retrieve the repeat mode from preferences.
		SharedPreferences playerPrefs = playerPreferences();

		if (playerPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					playerPrefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()
							)
					);
		}

		if (repeatMode == null) {
			// Get the repeat mode from the current playlist.

			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			} else {
				// Get the repeat mode from the service playlist.

				if (this.audioService != null) {
					repeatMode = this.audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode: the stored "PLAYLIST_MODE" name wins, defaulting to SEQUENTIAL, and
	 * the playlist and service values are read only when preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences playerPrefs = playerPreferences();

		if (playerPrefs != null) {
			String preferenceKey = "PLAYLIST_MODE";
			shuffleMode = Playlist.ShuffleMode.valueOf(
					playerPrefs.getString(
							preferenceKey,
							Playlist.ShuffleMode.SEQUENTIAL.name()
							)
					);
		}

		if (shuffleMode == null) {
			// Get the shuffle mode from the current playlist.

			if (this.currentPlaylist != null) {
				shuffleMode = this.currentPlaylist.shuffleMode;
			} else {
				// Get the shuffle mode from the service playlist.

				if (this.audioService != null) {
					shuffleMode = this.audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in the activity's private preferences. Example: with rows 3
	 * to 9 on screen and row 3 partly hidden, 4 is stored, and setupAdapter later scrolls back to
	 * it.
	 */
	private void savePlaybackState() {

		if (this.layoutManager == null) {
			return;
		}

		int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		int index = first == RecyclerView.NO_POSITION ? 0 : first;
		// Store the index of the first full item that is visible.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", index); // index of first visible track

				if (this.currentPlaylist != null) {
					editor.putString("playerState", this.currentPlaylist.playerState.name());
					editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex()); // current track position
				}

				editor.commit();
			}
		}

	}

	/**
	 * Keeps the share item as an always-shown toolbar action with a share icon, or removes it, and
	 * keeps the refresh item only when refreshNeeded; a refresh requested before the menu existed
	 * starts animating here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu); // This activity's menu items.

		if (this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				// Position the share action button in the toolbar.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int drawableId = R.drawable.ic_share_black_24dp;
					menuItem.setIcon(drawableId);
				}

			}
		} else {
			// No share actions.
			menu.removeItem(R.id.share);
		}

		// Get refresh button so that its animation can be toggled.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.progressWhenReady) {
				startRefresh();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes every time the menu is prepared; any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int checkedId;
		MenuItem menuItem;
		SubMenu subMenu;

		// Select the shuffle mode.
		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(checkedId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Select the repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				menuItem = subMenu.findItem(checkedId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for consumed items; items left unhandled, including both shuffle entries, also
	 * go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		boolean handled = true;
		String shareText = "";

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position and current track are saved before expansion replaces the
				// list when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				// Repeat entries need a local playlist; without one the item falls through to the
				// superclass.
				if (this.currentPlaylist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null
							);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null
							);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null
							);
				} else {
					handled = false;
				}

				break;

			// Share text is built from the service's now-playing text plus a shareable uri, else
			// from a description of the selected track, else "listening to" the app name. Example:
			// now playing "Song A" with shareable uri u gives the listening_to text for "Song A",
			// a space, and u.
			case R.id.share:
				shareText = "";

				if (this.audioService != null && this.audioService.hasTrack()) {
					// Get the service's playing item.
					String args = this.audioService.getNowPlayingText();

					// The no_track placeholder is never shared as a title.
					if (args != null && args.length() > 0 && !args.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, args);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUri()) {

						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += audioItem.uri;
					}
				} else {
					// Service is not playing an item.
					if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
						AudioItem selectedTrack = this.currentPlaylist.getCurrentItem();
						shareText = describeItem(selectedTrack);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(
							R.string.listening_to,
							AppUtils.getAppName(
									this,
									appNameId
									)
							);
				}

				{
					// Launch the SEND intent.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
				}

				break;

			// handled is false after storing the mode, so the superclass also receives this item.
			case R.id.shuffle_mode_off: // Sequential
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null
						);
				handled = false;
				break;

			case R.id.shuffle_mode_on: // Shuffle
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null
						);
				handled = false;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					// The stop action is sent as an intent to the service class the bound instance
					// reports.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * False whenever the service or the local playlist is missing, including while binding is
	 * still in progress; otherwise it is whatever matches reports for the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		if (this.audioService != null && this.currentPlaylist != null) {
			isPlaying = this.currentPlaylist.matches(this.audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Groups used here: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 19
	 * delete from cache. Invalid positions add nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = this.currentPlaylist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track Info
			menu.add(
					6,
					position,
					Menu.NONE,
					R.string.audio_context_menu_track_info
					);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a device with telephony as well as the flag.
		if (this.showRingtoneItem && isPhoneAvailable()) {
			// Set Ringtone
			menu.add(
					1,
					position,
					Menu.NONE,
					R.string.audio_context_menu_ringtone
					);
		}

		if (this.showNotificationItem) {
			// Set Notification Sound
			menu.add(
					2,
					position,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound
					);
		}

		if (this.showAlarmItem) {
			// Set Alarm Sound
			menu.add(
					3,
					position,
					Menu.NONE,
					R.string.audio_context_menu_alarm_sound
					);
		}

		if (this.showShareItem) {
			// Share
			menu.add(
					4,
					position,
					Menu.NONE,
					R.string.audio_context_menu_share
					);
		}
		// Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
		if (audioItem != null && audioItem.isCacheable()) {
			// An untracked uri, or a missing cache service, uses CacheItem.empty(), so the state
			// checks below need no null test.
			CacheItem cached = this.audioCacheService != null && this.audioCacheService.isTracked(audioItem.uri) ? this.audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
			if (this.audioCacheService != null && this.audioCacheService.isStored(audioItem.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

	}

	/**
	 * The item id is the playlist position set in onCreateItemContextMenu, and the group id selects
	 * the action. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The index of the selected item in the playlist.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info stores the item in gettingTrackInfo and opens progress dialog 3, whose
		// onPrepareDialog starts the metadata task for that item.
		if (groupId == 6) {
			// Track Info
			if (this.currentPlaylist != null) {
				AudioItem selectedTrack = this.currentPlaylist.getItem(index);

				if (selectedTrack != null) {
					selectedTrack.type.isLiveStream();
					this.gettingTrackInfo = selectedTrack;
					showDialog(3);
				}
			}

			return true;
		}

		// Sound types 1 to 3 first need write-settings access; without it requestWriteSettings
		// sends the user to the system screen and keeps the choice for onActivityResult.
		switch (groupId) {
			case 1:
				if (this.showRingtoneItem) {
					if (canWriteSettings()) {
						setAsWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;

			case 2:
				if (this.showNotificationItem) {
					if (canWriteSettings()) {
						setAsWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;

			case 3:
				if (this.showAlarmItem) {
					if (canWriteSettings()) {
						setAsWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;

			case 4:
				if (this.showShareItem) {

					if (this.currentPlaylist != null) {
						AudioItem selectedTrack = this.currentPlaylist.getItem(index);

						if (selectedTrack != null) {
							// describeItem always wraps its text in listening_to, so the app-name
							// fallback below runs only if that template yields an empty string.
							String shareText = describeItem(selectedTrack);

							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										AppUtils.getAppName(
												this,
												appNameId
												)
										);
							}

							// Launch the SEND intent.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivity(intent);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
									).show();
						}

					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
								).show();
					}

				}

				break;

			// Groups 14 and 15 play the row directly.
			case 14: {
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Download and Play queues the download with a PendingIntent that starts
			// AudioService's PLAY action for this index on completion, carrying the playlist id,
			// manager prefix, title and a nested PendingIntent that reloads the playlist file
			// through the manager. Each PendingIntent gets its own IdGenerator request code,
			// because with flags 0 an existing matching PendingIntent would be returned with its
			// old extras.
			case 11: {
				// Download and Play
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlist = this.currentPlaylist;
						String title = audioItem.title;

						Intent mainIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);
						mainIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
						mainIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							mainIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", playlist.id);
						}

						mainIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio442215_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							mainIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
						}

						Intent serviceLoadIntent = Audio442215_PlaylistManager.createLoadIntent(this, "Audio442215_playlist.json");
						final String PLAYLIST_LOAD_INTENT_EXTRA = "com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT";

						mainIntent.putExtra(
								PLAYLIST_LOAD_INTENT_EXTRA,
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										serviceLoadIntent,
										0
										)
								);
						// Intent to play the selected item.
						PendingIntent pendingMainIntent = PendingIntent.getService(
								this,
								requestCode,
								mainIntent,
								0 // flags
								);

						if (pendingMainIntent != null) {

							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri, autoplay flag and completion intent starts
							// AudioCacheService.
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueueDownload(
										audioItem.uri, // uri
										false, // manual
										true, // autostart
										pendingMainIntent // action on completion
										);
							} else {
								Intent intent = new Intent(
										"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class
										);
								intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
								intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingMainIntent);
								startService(intent);
							}

							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
									).show();
						}

					}

				}

				break;
			}
			case 12:
				// Download Only
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);

					// Download-only applies to cacheable, non-live items; it uses the bound
					// service or sends DOWNLOAD with AUTOPLAY false.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
							startService(intent);
						}

					}

				}

				break;

			case 13:
				// Cancel
				if (this.currentPlaylist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);

					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}

				}

				break;

			case 19:
				// Remove from Cache
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);

					if (audioItem != null) {
						// Deletion uses the bound service, or a DELETE intent naming the uri when
						// unbound.
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}

					}

				}

				break;

			case 15:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean samePlaylistType = this.currentPlaylist.matches(this.audioService.getPlaylist());

					if (samePlaylistType && this.currentPlaylist.isCurrentIndex(index)) { // current item
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}

				}

				break;

			case 17:
				// Stop
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean samePlaylistType = this.currentPlaylist.matches(this.audioService.getPlaylist());

					if (samePlaylistType && this.currentPlaylist.isCurrentIndex(index)) { // current item
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}

				}

				break;

			// Resets the row's saved progress to 0. For the playing item it also seeks the service
			// to 0; for other rows only the cache service's record is reset. Visible rows are
			// redrawn only when something was reset.
			case 18:
				// Set Start Position to 0
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean reset = false;

					if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) { // current item
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.currentPlaylist.uriAt(index), 0);
						}

						reset = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.currentPlaylist.uriAt(index), 0);
						reset = true;
					}

					if (reset) {
						// Redraw any currently visible items.
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, the user either
	 * sees an explanation first or is asked directly, with the sound type (1 to 3) as request code
	 * so onRequestPermissionsResult knows which sound to set. If granted, the sound is applied at
	 * once and the pending state is cleared.
	 */
	private void setAsWithPermission(int type, int position) {
		// Check for the needed permission to save to external storage.
		this.permissionType = type;
		this.permissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The needed permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
					)) {
				String permissionRequest = getString(R.string.file_save_permission_request);
				// Show an explanation asynchronously. Wait for a user response.
				showPermissionDialog(
						permissionRequest,
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {

								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored permissionType, which
										// onRequestPermissionsResult maps back to a sound type.
										ActivityCompat.requestPermissions(
												Audio442215.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio442215.this.permissionType
												);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio442215.this.permissionType = -1;
										Audio442215.this.permissionPosition = -1;
										break;
								}

							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio442215.this.permissionType = -1;
								Audio442215.this.permissionPosition = -1;
							}

						}
						);
			} else {
				// Request the permission. The result is returned to onRequestPermissionsResult().
				ActivityCompat.requestPermissions(
						Audio442215.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type
						);
			}
		} else {
			// The required permission has already been granted.
			switch (type) {
				case 1:
					applySound(position, RingtoneManager.TYPE_RINGTONE);

					break;

				case 2:
					applySound(position, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case 3:
					applySound(position, RingtoneManager.TYPE_ALARM);

					break;

				default:
					break;
			}

			this.permissionType = -1;
			this.permissionPosition = -1;
		}

	}

	/**
	 * Both buttons share one listener that branches on which; the back key or a touch outside goes
	 * to the cancel listener.
	 */
	private void showPermissionDialog(
			String permissionRequest,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener listener2
			) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(listener2)
				.create();
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 match the sound types from setAsWithPermission. An empty result array
	 * (a cancelled request) or a denial sets nothing, and the pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays will be empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(this.permissionPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(this.permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(this.permissionPosition, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.permissionType = -1;
		this.permissionPosition = -1;
	}

	/**
	 * Records the request and asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes the saved choice if access was
	 * then granted.
	 */
	private void requestWriteSettings(int type, int position) {
		// Ask the user before opening the Manage Write Settings screen.
		this.permissionType = type;
		this.permissionPosition = position;
		String permissionRequest = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				permissionRequest,
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
								Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
								startActivityForResult(
										intent,
										50
										);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio442215.this.permissionType = -1;
								Audio442215.this.permissionPosition = -1;
								break;
						}

					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio442215.this.permissionType = -1;
						Audio442215.this.permissionPosition = -1;
					}

				}
				);
	}

	/**
	 * Before Android M system settings writes need no runtime grant, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Posts to the handler so the dialogs change on the main thread. A null or empty result keeps
	 * only the item's title and empties the server section; otherwise a non-empty song title is
	 * appended after two line separators and the server section lists status and listener counts.
	 * Example: item "Radio" with song "Mix" gives a title of Radio, a blank line, then Mix.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 track) {
		this.pendingTask = null;
		this.gettingTrackInfo = null;

		if (this.handler != null) {
			this.handler.post(
					new Runnable() {
						final String NL = System.getProperty("line.separator");

						@Override
						public final void run() {
							// Remove the progress dialog.
							removeDialog(3);

							// null and TrackInfo2.empty() both mean there is no server data. The
							// title is the item title alone, and the server section is emptied,
							// which hides it.
							if (track == null || track == TrackInfo2.empty()) {
								Audio442215.this.trackInfoTitle = item.title;
								Audio442215.this.trackInfoShoutcast = "";
							} else {

								if (track.getSongTitle().length() > 0) {
									Audio442215.this.trackInfoTitle = item.title + NL + NL + track.getSongTitle();
								} else {
									Audio442215.this.trackInfoTitle = item.title;
								}

								// A non-zero status shows as online, 0 as offline.
								Audio442215.this.trackInfoShoutcast = getString(
										track.status != 0 ?
												R.string.metadata_status_online:
												R.string.metadata_status_offline
									) + NL + getString(
										R.string.metadata_current_listeners,
										track.currentListeners,
										track.uniqueListeners
										) + NL + getString(
										R.string.metadata_peak_listeners,
										track.peakListeners
										) + NL + getString(
										R.string.metadata_max_listeners,
										track.maxListeners
										) + NL + getString(
										R.string.metadata_bitrate,
										track.bitrate
										);
							}

							Audio442215.this.trackInfoArtist = "";
							Audio442215.this.trackInfoAlbum = "";
							Audio442215.this.trackInfoYear = "";
							// Artist, album and year are emptied because stream statistics carry
							// none, which hides those sections.
							Audio442215.this.trackInfoDescription = item.description;
							trackInfoScrollY = 0; // Scroll to top of scrollview.
							showingTrackInfo = true; // we're showing track info
							showDialog(2);
							isNewHtml(item.uri);
						}

					}

					);
		}

	}

	/**
	 * Tags read from an asset or remote file (null when none could be read): artist, album and
	 * year with the item's title and description, and no server section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
		this.pendingTask = null;
		this.gettingTrackInfo = null;
		// Unlike the stream variant this works on the dialogs directly without posting to the
		// handler, so its caller must be on the main thread.
		removeDialog(3);
		this.trackInfoTitle = item.title;
		// A null tags result leaves artist, album and year empty, so only title and description
		// show.
		this.trackInfoArtist = tags != null ? tags.artist : "";
		this.trackInfoAlbum = tags != null ? tags.album : "";
		this.trackInfoYear = tags != null ? tags.year : "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = item.description;
		this.trackInfoScrollY = 0;
		this.showingTrackInfo = true;
		showDialog(2);
	}

	private boolean isNewHtml(String html) {
		// True only for a non-null uri different from lastHtml; a null uri never counts as new, so
		// a live item without one shows info without server data.
		boolean isNew = html != null && !html.equals(lastHtml);
		return isNew;
	}

	// Called once, when the dialog is first created.
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel;
		// dialog 3 is an indeterminate progress dialog whose cancel stops the pending metadata
		// task. Other ids go to the superclass.
		Dialog dialog = null;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent because AlertDialog's builder adds the view to its own
				// layout.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(this.trackInfoView);
				builder.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio442215.this.showingTrackInfo = false; // no longer showing track info
							}

						}
				);
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio442215.this.showingTrackInfo = false; // no longer showing track info
							}

						}
				);
				dialog = builder.create();

				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancel any current async task.

								if (Audio442215.this.pendingTask != null) {
									Audio442215.this.pendingTask.cancel(true);
									Audio442215.this.pendingTask = null;
									Audio442215.this.gettingTrackInfo = null;
									removeDialog(3);
								}

							}

						}
						);
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	// Called every time the dialog is shown.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 this fills each section from the trackInfo fields; for dialog 3 it starts
		// the metadata fetch for gettingTrackInfo.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// Nothing is filled when the dialog is shown without track info being set or before
			// its view exists.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			// An empty title falls back to the track_has_no_title string rather than hiding the
			// title.
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

			if (textView != null) {

				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					textView.setText(this.trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}

			}

			// Show the artist if present.
			View view = this.trackInfoView.findViewById(R.id.artist_heading);
			View line = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

			// Each section below follows one rule: heading, divider and text are all visible when
			// the string is non-empty and all GONE otherwise. Example: an artist "Band" with an
			// empty album shows the artist section and hides the album section.
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (view != null) {
					view.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}

			// Show the album name if present.
			view = this.trackInfoView.findViewById(R.id.album_heading);
			line = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (view != null) {
					view.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}

			// Show the year if present.
			view = this.trackInfoView.findViewById(R.id.year_heading);
			line = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (view != null) {
					view.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}

			// Show information about the source Shoutcast server if present.
			view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			line = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (view != null) {
					view.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}

			// Show the description if present.
			view = this.trackInfoView.findViewById(R.id.description_heading);
			line = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Scroll to the saved position.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						scrollView.post(
								new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY); // scroll to previous position
									}

								}
								);
					}

					// Returning here ends preparation once the description and its scroll are set.
					return;
				}

			} else {

				if (view != null) {
					view.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}
		} else if (id == 3) {
			// Starts the fetch that suits the item: a live stream queries statistics only for a
			// new uri, an asset reads tags from the packaged file, and anything else reads tags
			// from its uri. A null item means the fetch already ended or was cancelled, so the
			// progress dialog is removed on the next turn of the main loop.
			final AudioItem item = this.gettingTrackInfo;

			if (item == null) {
				if (this.handler != null) {
					handler.post(
							new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
								}

							}
					);
				}

				return;
			}

			if (item.type.isLiveStream()) {
				if (this.isNewHtml(item.uri)) {
					// gettingTrackInfo is set again because showTrackInfo clears it when the
					// result arrives.
					this.gettingTrackInfo = item;
					StreamInfoTask2.DownloadListener callbackHandler = new StreamInfoTask2.DownloadListener() {

						@Override
						public final void onResolved(TrackInfo2 info) {
							showTrackInfo(item, info);
						}

						// A stream without statistics (-3, -1) is not queried again.
						@Override
						public final void onError(String url, int code) {
							if (code == -3 || code == -1) {
								Audio442215.this.lastHtml = url;
							}
						}

					};
					StreamInfoTask2 streamTask = new StreamInfoTask2(callbackHandler);
					this.pendingTask = streamTask;
					String[] args = { item.uri };
					streamTask.execute(args);
				} else {
					// Show the track info without server data.
					TrackInfo2 track = TrackInfo2.empty();
					this.showTrackInfo(item, track);
				}

			} else {
				this.gettingTrackInfo = item;
				TrackInfoCallback callbackHandler = new TrackInfoCallback() {

					@Override
					public final void onTrackInfo(TrackInfo info) {
						showTrackInfo(item, info);
					}

				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callbackHandler);
					this.pendingTask = assetTask;

					try {
						// Assets sit under the playlist's folder when one is set: folder "music"
						// and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
						// "a.mp3".
						final String FILENAME = item.uri;
						String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + FILENAME : FILENAME;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
					} catch (IOException ex) {
						ex.printStackTrace();
						this.pendingTask = null;
						this.gettingTrackInfo = null;

						if (this.handler != null) {
							handler.post(
									new Runnable() {

										@Override
										public final void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}

									}
									);
						}

					}

					return;
				}

				// Non-asset, non-live items read their tags from the uri with StreamInfoTask,
				// using the same callback as assets.
				StreamInfoTask streamInfo = new StreamInfoTask(callbackHandler);
				this.pendingTask = streamInfo;
				String[] args = { item.uri };
				streamInfo.execute(args);
			}

		}

	}

	/**
	 * Request code 50 is the write-settings screen from requestWriteSettings; if access is now
	 * granted, the saved request re-enters setAsWithPermission, which then only needs the storage
	 * permission. Without access the pending state is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Called after the user sets the permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionType != -1 && this.permissionPosition != -1) {
					// Use the saved context menu parameters.
					this.setAsWithPermission(this.permissionType, this.permissionPosition);
				}

			} else {
				this.permissionType = -1;
				this.permissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE have no phone; when no TelephonyManager is available the
	 * device is treated as having one.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;
		// Check for phone support.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return available;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid, non-live item, and refuses a
	 * ringtone on a device without telephony. Otherwise it passes the item, the playlist's folder
	 * and the RingtoneManager type to SetRingtoneService; SetRingtoneReceiver listens for its
	 * RINGTONE_SET and ERROR broadcasts. Each refusal shows a toast naming the reason.
	 */
	private void applySound(int position, int type) {
		// Use the specified item as a sound.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (this.currentPlaylist == null) {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
						).show();
				return;
			}

			AudioItem audioItem = null;

			if (this.currentPlaylist.isValidIndex(position)) {
				audioItem = this.currentPlaylist.getItem(position);
			}

			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {
					String strType = soundTypeName(type);
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									strType
									),
							Toast.LENGTH_LONG
							).show();
				} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
							).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}

			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
						).show();
			}

		} else {
			// Cannot write to external storage.
			String strType = soundTypeName(type);
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							strType
							),
					Toast.LENGTH_LONG
					).show();
		}

	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String soundTypeName(int type) {
		String strType;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strType = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				strType = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				strType = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return strType;
	}

	/**
	 * Builds share text from an item. With a title it is the title plus the non-empty artist,
	 * album and year in parentheses, comma separated, then the uri when shareable. Example: title
	 * "Song", artist "Band", album "Live" gives Song (Band, Live). Without a title the uri alone
	 * is used. The result is always wrapped in the listening_to string, even when empty.
	 */
	private String describeItem(AudioItem audioItem) {
		// Example: Listening to "..."
		String args = "";

		if (audioItem != null) {
			String songName = audioItem.title;

			if (songName != null && songName.length() > 0) {
				// The item has a title.
				String artistName = audioItem.artist;
				String releaseName = audioItem.album;
				String metadata = audioItem.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasRelease = releaseName != null && releaseName.length() > 0;
				boolean hasMetadata = metadata != null && metadata.length() > 0;

				if (hasArtist || hasRelease || hasMetadata) {
					// The track has additional description.
					final String OPEN_PAREN = " (";
					final String COMMA_SEPARATOR = ", ";
					final String CLOSE_PAREN = ")";
					args = songName + OPEN_PAREN;

					if (hasArtist) {
						args += artistName;

						if (hasRelease) {
							args += COMMA_SEPARATOR + releaseName;
						}

						if (hasMetadata) {
							args += COMMA_SEPARATOR + metadata;
						}

					} else if (hasRelease) {
						args += releaseName;

						if (hasMetadata) {
							args += COMMA_SEPARATOR + metadata;
						}

					} else if (hasMetadata) {
						args += metadata;
					}

					args += CLOSE_PAREN;
				} else {
					args = songName;
				}

				if (audioItem.hasShareableUri()) {
					// Show the source location too.
					final String SPACE = " ";

					if (args.length() > 0) {
						args += SPACE;
					}

					args += audioItem.uri;
				}

			} else {
				String mediaUri = audioItem.uri;

				if (mediaUri != null && mediaUri.length() > 0) {
					// Show the URI of the selected item.
					args = audioItem.uri;
				}

			}

		}

		args = getString(R.string.listening_to, args);
		return args;
	}

	/**
	 * Routes the transport buttons. Play hands the local playlist to the service and plays its
	 * current index; previous and next go to the service when it plays this list, otherwise they
	 * only move the local index and redraw rows. Shuffle toggles, and repeat cycles from OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Without a local playlist, index 0 is sent.
				final int index = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex(): 0;
				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist is true only when audioService is set, so the service calls in
			// this branch have a reference.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
						).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()
						));
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
						).show();
			}

		} else if (id == R.id.indicator_shuffle) {

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}

		}

	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise progressWhenReady
	 * defers the animation to onCreateOptionsMenu.
	 */
	private void startRefresh() {

		if (this.refreshItem != null) {
			// If there's a refresh item, animate its View.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}

	}

	/**
	 * Always clears progressWhenReady, so a deferred refresh animation does not start after the
	 * work has finished.
	 */
	private void stopRefresh() {

		if (this.refreshItem != null) {
			// If there's a refresh item, reset its View.
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * When the service plays this playlist, copies its state into the controls: duration as
	 * seek-bar max, current position, both time labels, the title when missing or the placeholder,
	 * and a 1000 ms progress loop while playing. Otherwise it disables the seek bar, zeroes both
	 * times, shows no_track, stops the blink and redraws the rows.
	 */
	private void refreshPlayback() {
		// Copy the audio service state to the playback controls.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {

			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The now-playing text replaces the title only when no title view is cached,
					// no text is set, or the text is the no_track placeholder.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(
							getString(R.string.no_track))) {
						// Update the title text.
						setStatusText(this.audioService.getNowPlayingText());
					}

					int value = this.audioService.getCurrentPosition();

					if (value != -1) {
						this.seekBar.setProgress(value); // current position
						setCurrentTime(TimeFormatter.format(value));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					value = this.audioService.getDuration();

					if (value != -1) {
						setTotalTime(TimeFormatter.format(value));
					} else {
						setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) { // playing
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}

				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. A user drag seeks the service only
				// while it plays this list, but the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser) {

							if (Audio442215.this.audioService != null) {

								if (Audio442215.this.isPlayingThisPlaylist()) {
									Audio442215.this.audioService.seekTo(progress);
								}

								// Update the displayed current position, even if the service
								// is paused or stopped.
								setCurrentTime(TimeFormatter.format(progress));
							}

						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				// The pause button is shown only while the service is playing.
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// No service playback position until the user starts playback.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// Clear the current time text.
				setCurrentTime("0:00");
				// Clear the total time text.
				setTotalTime("0:00");
				// Reset the title bar text.
				setStatusText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null) {
					// Refresh the rows.
					adapter.notifyDataSetChanged();
				}

			}

		}

	}

	/**
	 * Asks the manager to LOAD the playlist file, passing maxAgeMillis on for it to judge the
	 * saved copy; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.action.LOAD",
				null,
				this,
				Audio442215_PlaylistManager.class
		);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442215_playlist.json");
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent is
	 * sent, so it is in place when the intent is handled.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.action.SAVE",
				null,
				this,
				Audio442215_PlaylistManager.class
		);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442215_playlist.json");
		Audio442215_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		startService(intent);
	}

	/**
	 * Pause shows only when isPlaying is true and the service plays this list; play shows in every
	 * other case, so at most one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = isPlaying && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {

			if (visible) {
				// Hide the play button
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}

		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {

			if (visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active tint; every other mode restores the
	 * shuffle icon with the inactive tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, and ALL_TRACKS the repeat icon with the active tint; the last call's filter is
	 * the one that stays in effect.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Null or empty messages are skipped; otherwise the single reused Toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}

	}

	private void setTotalTime(String text) {
		// The label view is looked up lazily and kept; the text is dropped silently when the
		// layout has no such view.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	private void setCurrentTime(String text) {
		// currentTimeView is looked up once and then kept; onStop does not clear it, unlike
		// seekBar and titleView.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	private void setStatusText(String text) {
		// statusText is updated even when no title view exists, so refreshPlayback and
		// onSaveInstanceState still see the latest text.
		this.statusText = text;

		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	// Stop the blinker and show the current time.
	private void stopBlink() {

		// Does nothing before currentTimeView has been looked up, which leaves the blinker running
		// in that case.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	// Whether the cached file with the given name exists.
	private boolean cacheFileExists(String fileName) {
		// Needs a bound cache service to turn the name into a path; a null or empty name counts as
		// missing.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist playlist) {

		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.validate();

				// Callers set currentPlaylist to playlist before calling, so the same instance here
				// means no index has to move. A service playing a different playlist type returns
				// early and is never handed this list.
				if (!servicePlaylist.isSameObject(this.currentPlaylist)) {

					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// Keeps playback on the same track across the swap. If the service's list has
					// its current index at 4 and that entry is the item playing, index 4 is
					// applied to the new list as is. If not, the playing item is searched in the
					// new list by indexOf and then by uri, and a -1 result leaves the new list's
					// index unchanged.
					int currentItemIndex = servicePlaylist.getCurrentIndex();

					if (currentItemIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), this.audioService.getCurrentItem())) {
						// Try to find the service's current item in the new playlist.
						AudioItem serviceItem = this.audioService.getCurrentItem();

						if (serviceItem != null) {
							currentItemIndex = playlist.indexOf(serviceItem);

							if (currentItemIndex == -1) {
								currentItemIndex = playlist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentItemIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentItemIndex)) {
						playlist.setCurrentIndex(currentItemIndex);
					}
				}

				// The new list takes over the service's playback state so rows show whether it
				// plays, pauses or stops.
				playlist.playerState = this.audioService.getState();
			}

			// This runs whenever the service is bound, including when the service had no playlist
			// yet.
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	private static boolean isProgressEnabled() {
		// Returns a fixed true.
		return true;
	}

	private static boolean isDebugLogging() {
		// Returns a fixed false.
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		// Returns a fixed true.
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		// Returns a fixed false, so onServiceConnected always passes false to setAutoPlay.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Use Toolbar instead of ActionBar.
		boolean result = true;
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean result = false;
		return result;
	}

	/**
	 * Walks the current playlist on a background thread and brings each tracked uri's cache record
	 * in line with the files on disk and the service's playback, returning true when rows should
	 * be redrawn; onPostExecute then refreshes the adapter on the main thread. It reads the
	 * owner's fields directly, so owner must be set before execute.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {

		Audio442215 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// The return value indicates whether the currently visible
			// rows need to be redrawn.
			boolean result = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (owner.currentPlaylist != null && owner.audioCacheService != null) {
				boolean enableCache = CacheSettings.isAvailable();
				boolean resumeCache = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean samePlaylistType = owner.currentPlaylist.matches(owner.audioService.getPlaylist());
					// Rows count as current only when the service plays a matching list; otherwise
					// currentItem is AudioItem.empty().
					AudioItem currentItem = samePlaylistType ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = owner.currentPlaylist.size();

					// isCancelled is checked on every item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < listSize && !isCancelled(); i += 1) {
						AudioItem audioItem = owner.currentPlaylist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);

						if (owner.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							// A flagged row loses its flag when caching is unavailable or its file
							// is gone; a DOWNLOADED row gains the flag if its file exists and
							// otherwise falls back to NONE.
							if (cacheItem.flagged) {

								if (!(enableCache && owner.cacheFileExists(cacheItem.fileName))) {
									// The cached file is gone: reset the flag.
									owner.audioCacheService.setFlagged(uri, false);
									result = true; // row should be redrawn
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (enableCache && owner.cacheFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setFlagged(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								result = true; // row should be redrawn
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads resume only when auto download is enabled, and
							// never for live streams.
							if (resumeCache && cacheState == CacheItem.CacheState.QUEUED) {
								// Start the queued download.
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.download(audioItem.uri);
								}

							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylistType || !isCurrentItem)) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								result = true; // row should be redrawn
							}

						}

						// The current row mirrors the service: STREAMING or PLAYING while it
						// plays, PAUSED while paused, and no change when stopped.
						if (samePlaylistType && isCurrentItem) {

							if (owner.audioService.isPlaying()) {

								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

							} else {

								if (!owner.audioService.isPaused()) {
									continue;
								}

								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}

							result = true; // row should be redrawn
						}

					}

				} else {
					// Audio service hasn't started yet.
					int listSize = owner.currentPlaylist.size();

					for (int i = 0; i < listSize && !isCancelled(); i += 1) {
						AudioItem audioItem = owner.currentPlaylist.getItem(i);

						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;

						if (owner.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.flagged) {

								if (enableCache && owner.cacheFileExists(cacheItem.fileName)) {
									continue;
								}

								owner.audioCacheService.setFlagged(uri, false);
							} else {

								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (enableCache && owner.cacheFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setFlagged(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							result = true; // row should be redrawn
						}

					}

				}

			}

			Boolean resultValue = new Boolean(result);
			return resultValue;
		}

		@Override
		protected final void onPostExecute(Boolean result) {

			// Runs on the main thread; a cancelled task or a false result leaves the rows as they
			// are.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					// Refresh the rows.
					adapter.notifyDataSetChanged();
				}

			}

		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Ignores every broadcast unless the service plays this screen's list. State changes update
	 * the buttons, blink and seek bar and then redraw rows; position, now-playing text and error
	 * broadcasts update single controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
				intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					// On Stopped the seek bar and time are reset and the title is cleared, unless
					// it already shows no_track.
					case Stopped:
						if (Audio442215.this.seekBar == null) {
							Audio442215.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Audio442215.this.seekBar != null) {
							Audio442215.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (Audio442215.this.statusText != null
								&& !Audio442215.this.statusText.equals(
								getString(R.string.no_track))) {
							setStatusText("");
						}

						break;

					// On Paused the play button returns and the current-time label starts
					// blinking.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking.
						if (Audio442215.this.blinker != null) {
							Audio442215.this.blinker.start();
						}
						break;

					// On Preparing the new track's text is shown, the pause button appears and the
					// position is reset.
					case Preparing:
						if (Audio442215.this.audioService != null) {
							setStatusText(
									Audio442215.this.audioService.getNowPlayingText()
							);
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (Audio442215.this.seekBar != null) {
							Audio442215.this.seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// On Playing refreshPlayback restarts the 1000 ms progress loop.
					case Playing:
						isProgressEnabled();
						refreshPlayback();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio442215.this.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = Audio442215.this.seekBar;

				// The seek position extra defaults to 0 when missing.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
					Audio442215.this.seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
					return;
				}

				isDebugLogging();
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; a stopped service with a real title keeps the title
				// cleared to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (Audio442215.this.audioService != null
						&& Audio442215.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Audio442215.this.statusText != null && !Audio442215.this.statusText.equals(
						getString(R.string.no_track))) {
					// The service is stopped: keep the title cleared.
					nowPlayingText = "";
				}

				setStatusText(nowPlayingText);
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");

				// A missing error message leaves the title unchanged.
				if (errorString != null) {
					setStatusText(errorString);
				}

				return;
			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}

	}

	/**
	 * On LOADED or EXPANDED replaces currentPlaylist with the manager's playlist, restores the
	 * user's modes, syncs the service and rebuilds the adapter and indicators. NOT_LOADED falls
	 * back to expansion, and an ERROR with status ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it plays this playlist or none.
				boolean restartPlayer = Audio442215.this.audioService != null
						&& (Audio442215.this.audioService.getPlaylist() == null
						|| Audio442215.this.audioService.getPlaylist().matches(Audio442215.this.currentPlaylist));

				// These settings may have been changed while the playlist was being loaded.
				Playlist.RepeatMode repeatMode = Audio442215.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio442215.this.getShuffleMode();
				Playlist otherPlaylist = Audio442215_PlaylistManager.getCurrentPlaylist();

				if (otherPlaylist != null) {
					// Replace the current playlist with the newly loaded playlist.
					Audio442215.this.currentPlaylist = otherPlaylist;
					Audio442215.this.currentPlaylist.repeatMode = repeatMode;
					Audio442215.this.currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio442215.this.currentPlaylist);
					setupAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// A save request follows every load, after the modes have been reapplied to
					// the new list.
					requestPlaylistSave();

					if (restartPlayer) {
						Audio442215.this.audioService.setPlaylist(Audio442215.this.currentPlaylist);
						Audio442215.this.audioService.startPosition = 0;
					}

					isProgressEnabled();
					refreshPlayback();
					isDebugLogging();

					// A service already paused on this list restarts the blinking time label, as
					// in onServiceConnected.
					if (Audio442215.this.audioService != null && isPlayingThisPlaylist()
							&& Audio442215.this.audioService.getState() == AudioService.PlaybackState.Paused) {

						if (Audio442215.this.blinker != null) {
							// Start the two-color blinker.
							Audio442215.this.blinker.start();
						}

					}

					isCacheSyncEnabled();
				}

				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlayer = Audio442215.this.audioService != null
						&& (Audio442215.this.audioService.getPlaylist() == null
						|| Audio442215.this.audioService.getPlaylist().matches(Audio442215.this.currentPlaylist));

				Playlist.RepeatMode repeatMode = Audio442215.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio442215.this.getShuffleMode();
				Playlist otherPlaylist = Audio442215_PlaylistManager.getCurrentPlaylist();

				if (otherPlaylist != null) {
					// Replace the current playlist with the newly expanded playlist.
					Audio442215.this.currentPlaylist = otherPlaylist;
					Audio442215.this.currentPlaylist.repeatMode = repeatMode;
					Audio442215.this.currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio442215.this.currentPlaylist);
					setupAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (restartPlayer) {
						Audio442215.this.audioService.setPlaylist(Audio442215.this.currentPlaylist);
						Audio442215.this.audioService.startPosition = 0;
					}

					isCacheSyncEnabled();
				}

				// The refresh animation stops even when the manager returned no playlist.
				stopRefresh();
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved.
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");

				if (status != null) {
					// PlaylistStatus.valueOf maps the status extra back to its enum constant; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

					switch (statusCode) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefresh();
							break;

						default:
							break;
					}

				}

			}

		}

	}

	// Receives results of the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action)) {
				return;
			}

		}

	}

}
