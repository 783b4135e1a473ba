/*
 * Lists audio tracks and drives their playback through a bound AudioService. It offers transport,
 * shuffle and repeat controls, a seek bar, sharing, setting a track as ringtone, notification or
 * alarm sound, cache downloads via AudioCacheService, and a track info dialog. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved as
 * JSON by Audio442501_PlaylistManager, which returns results as a static cached playlist plus
 * local broadcasts. onStart binds both services and registers the receivers and onStop undoes
 * that, so service calls are guarded by null checks. Shuffle and repeat modes persist in a
 * preferences file and are copied onto both the activity's and the service's playlist.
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
import android.widget.AdapterView;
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

/**
 * Listens for its own control button clicks through onClick, and through PlaylistAdapter for row
 * taps (onItemClick) and row context menus (onCreateItemContextMenu). The adapter is built with
 * this activity in both listener roles.
 */
public class Audio442501 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultFlag = true;

	/**
	 * One resolver is shared by every instance; isParentReachable asks it about this activity
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private Playlist playlist;

	private String statusText;

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView totalTimeView; // total time (whole audio file)

	private TextView currentTimeView; // current position

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getStationId, and it is later
	 * passed to AppUtils.getAppName for the fallback share text.
	 */
	int themeStyle = -1;

	/**
	 * Sound type chosen from the context menu that is waiting on a permission grant or the
	 * write-settings screen: 1 ringtone, 2 notification sound, 3 alarm sound, taken from the menu
	 * group id. -1 means nothing is pending. The same number serves as the storage permission
	 * request code.
	 */
	private int pendingType = -1;
	
	/**
	 * Playlist index of the track waiting to be set as a sound, paired with pendingType. Both are
	 * reset to -1 together once the request is resolved, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Set when the refresh animation is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is available. It is kept in the
	 * instance state across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when this is
	 * true and removes it otherwise.
	 */
	private boolean needRefreshAction; 

	private AudioService audioService; // interface to application service which
										// handles audio playback

	private boolean serviceBound = false;

	private boolean bindRequested = false; // used to avoid rebinding if service already
											// bound

	private AudioCacheService audioCacheService; 

	private boolean cacheServiceBound;

	/**
	 * Track whose info is being fetched while the progress dialog is up. It is parcelled into the
	 * instance state, and a non-null value after recreation makes onCreate pass 0 instead of one
	 * day as the saved playlist's maximum age.
	 */
	AudioItem pendingTrackInfoItem; 

	/**
	 * Running metadata fetch for that track. It is cleared when the result or error arrives, and
	 * cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	MetadataTask trackInfoTask;

	/**
	 * The trackInfo strings below are what the track info dialog shows. showTrackInfo fills them
	 * and onPrepareDialog reads them, and they are saved and restored with the instance state so
	 * the dialog content survives recreation.
	 */
	String trackInfoTitle; 

	String trackInfoArtist; 

	String trackInfoShoutcast; 

	String trackInfoAlbum; 

	String trackInfoYear; 

	String trackInfoDescription;

	/**
	 * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
	 * while the dialog is showing and reapplied in onPrepareDialog; showTrackInfo resets it to 0
	 * for each newly shown track.
	 */
	int trackInfoScrollY;

	boolean showingTrackInfo; // true while track info dialog is being
								// displayed

	private View trackInfoView; // dialog view to display track metadata and
								// description

	volatile String lastTrackInfoHtml; 

	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding by the
	 * playlist manager. It switches the activity onto the load, expand and save path instead of
	 * building the playlist directly.
	 */
	private boolean playlistExpandable; 

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configurationRetained; 

	// service event receivers
	private AudioServiceReceiver audioServiceReceiver; 
	private SetRingtoneReceiver setRingtoneReceiver; 
	private PlaylistManagerReceiver playlistManagerReceiver; 

	// colors
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons. It starts equal to the accent's initial value, and
	 * applyColorScheme recomputes it from the accent and the toolbar theme.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background for the music controls, received from onToolbarSwatchReady.
	 */
	private int toolbarBackgroundColor;

	/**
	 * These flags gate which context menu entries are offered and whether the matching actions
	 * run; shareMenuEnabled governs the options menu share item. None of them is reassigned in
	 * this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;

	private MenuItem refreshMenuItem; // kept so the refresh animation can be
										// shown while the playlist is refreshing

	private boolean titleBlinkVisible = false;

	/**
	 * Constructed with the activity on the main thread, so runnables posted to it run there. Track
	 * info callbacks use it to touch dialogs and fields from the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track to play automatically, read from the "AutoPlayTrack" extra on first creation only.
	 * Whichever of refreshPlaylistAdapter and onServiceConnected first has both a playlist and a
	 * service consumes it and puts -1 back, so it is acted on at most once.
	 */
	private int autoPlayTrackIndex = -1;
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442501_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the music controls, wires the buttons and restores saved state. It then waits for a
	 * playlist manager that is already busy, or asks the manager to load the saved playlist, or
	 * builds the playlist from resources directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442501_activity_title);
		// With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of taking the stub's id.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The button fields may already be set, because updatePlayPauseButtons looks them up
		// lazily too, so the lookup only happens while they are still null.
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
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip
		// re-measuring itself on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1) {
			themeStyle = AppUtils.getStationId(this);
		}

		// Becomes true only when a track info fetch was in progress at save time.
		boolean restoreFromSavedInstance = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem!=null) restoreFromSavedInstance = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text through setTrackTitle also puts it back on the title view
			// if that view can already be found.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on first creation, so a recreated activity does not replay the auto play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}


		playlistPendingStart = false;
		// When the manager is already loading or expanding, no second request is started here; the
		// playlist arrives later through PlaylistManagerReceiver.
		boolean managerPlaylistExists = Audio442501_PlaylistManager.isLoadingOrExpanding(this);

		if(!managerPlaylistExists) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio442501_track_types, R.array.Audio442501_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to TimeUnit.DAYS.toMillis(1), which is
				// 86,400,000 ms. While track info was being fetched or shown, 0 is sent as the
				// maximum age instead. The answer comes back as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylist(restoreFromSavedInstance || showingTrackInfo ? 0
						: TimeUnit.DAYS.toMillis(1));
			} else {
				// Non-expandable tracks are built synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes, and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio442501/playlist_867437_245788_442501";
				expander = expander.addTracks(this,
						R.array.Audio442501_track_files,
						R.array.Audio442501_track_titles,
						R.array.Audio442501_track_descriptions,
						R.array.Audio442501_track_types);
				expander.autoMode = Playlist.AutoMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else {

			// On a fresh start the flags are recomputed from resources; after recreation they were
			// already restored from the bundle above.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio442501_track_types, R.array.Audio442501_track_files);
			}

			// If the menu does not exist yet, this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the animation later.
			if (Audio442501_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerAdContainer);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorScheme take the accent from the toolbar theme; onToolbarSwatchReady
		// can call it again with a concrete color.
		applyColorScheme(-1);

	}

	/**
	 * A baseColor of -1 means the accent is derived from the toolbar theme's primary color; if no
	 * toolbar theme attribute exists, accentColor keeps its earlier value. The secondary color
	 * comes from the accent through ThemeUtils when the theme exists and otherwise equals the
	 * accent. Play, pause, previous, next, the title and both time texts get the accent; shuffle
	 * and repeat get the secondary color.
	 */
	private void applyColorScheme(int baseColor) {
		if (baseColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr !=0) {
					accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else {
			accentColor = baseColor;
		}
		secondaryColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), accentColor);
		}
		ImageView ctr = (ImageView) findViewById(R.id.play);
		if (ctr != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
			ctr.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ctr = (ImageView) findViewById(R.id.pause);
		if (ctr != null) {
			ctr.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView timeElapsedView = (TextView) findViewById(R.id.time_current);
		if (timeElapsedView != null) {
			timeElapsedView.setTextColor(accentColor);
		}
		ctr = (ImageView) findViewById(R.id.prev);
		if (ctr != null) {
			ctr.setColorFilter(accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ctr = (ImageView) findViewById(R.id.next);
		if (ctr != null) {
			ctr.setColorFilter(accentColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ctr = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ctr != null) {
			ctr.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ctr = (ImageView) findViewById(R.id.indicator_repeat);
		if (ctr != null) {
			ctr.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int foregroundColor) {
		// A bgColor of -1 leaves the controls background untouched. The foreground color is passed
		// through as the accent, so a -1 foreground falls back to the theme, as in onCreate.
		if(bgColor != -1) {
			toolbarBackgroundColor = bgColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		applyColorScheme(foregroundColor);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// when activity is visible
	@Override
	protected void onStart() {
		// The player type is re-read on every start.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// These receivers are registered in onStart and unregistered in
		// onStop.
		if (!serviceBound && !bindRequested) {

			// bindRequested is raised before bindService so that a second onStart before the
			// connection callback does not bind again; onStop lowers it together with
			// serviceBound. BIND_AUTO_CREATE creates the service if it is not running.
			bindRequested = true;
			Intent startServiceIntent = new Intent(
					"com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
					0);

			bindService(startServiceIntent, playerServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// When this connection completes, cacheServiceConnection merges this activity's cache
			// file and starts CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering. So every start registers each receiver once and every stop removes
		// it.
		if (audioServiceReceiver == null) {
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
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
						.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The player service may not be connected yet, in which case this shows the idle state;
		// onServiceConnected refreshes again once it is connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return. After an EXPANDED status the tracks
		// are expanded again, after SAVED the saved file is loaded with a one-day maximum age, and
		// any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio442501_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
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

	// when Activity is no longer visible
	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position each time the activity pauses, so refreshPlaylistAdapter can
		// scroll back to it.
		savePlaybackPosition();

		configurationRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		// Loads the banner into the same container that onCreate uses.
		LinearLayout bannerAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerAdContainer);
	}

	// when activity is no longer visible
	@Override
	protected void onStop() {
		super.onStop();
		// Order matters here: the playlist is saved while it is still current, the cache sync is
		// cancelled before the cache service it reads is unbound, and the receivers are removed
		// last.
		stopTitleBlink();

		if (playlistExpandable && !Audio442501_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			// bindRequested is lowered with serviceBound so the next onStart binds again;
			// audioService itself stays set until onDestroy.
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so they are looked up again after a restart. Dropping the seek bar
		// also ends the progressUpdater loop, which stops rescheduling once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// when activity exits
	@Override
	protected void onDestroy() {

		// Cancels the metadata fetch, allowing interruption, and drops the pending item before the
		// base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Only a flag is set here; the retained object still comes from the base class.
		configurationRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate. The scroll offset is only written while the
		// track info dialog is showing; otherwise onCreate falls back to its default of 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gives the manager a playlist built without adding tracks, carrying the path, modes and
	 * owner, through setCachedPlaylist before the intent is sent, then passes the resource array
	 * ids and file name. SAVE_AFTER_EXPANDING asks the manager to write the JSON afterwards, which
	 * is why the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does not save again. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio442501_PlaylistManager.class);
		Playlist.PlaylistExpander initialPlaylist = new Playlist.PlaylistExpander(
				this);
		initialPlaylist.path = "Audio442501/playlist_867437_245788_442501";
		initialPlaylist.autoMode = Playlist.AutoMode.AUTOMATIC;
		initialPlaylist.shuffleMode = getShuffleMode();
		initialPlaylist.repeatMode = getRepeatMode();
		initialPlaylist.ownerClassName = getClass().getName();

		Audio442501_PlaylistManager.setCachedPlaylist(initialPlaylist.build());
		expandPlaylistIntent
				.putExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio442501_track_files);
		expandPlaylistIntent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442501_track_titles);
		expandPlaylistIntent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442501_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442501_track_types);

		expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442501_playlist.json");
		expandPlaylistIntent.putExtra(
				"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once, with this activity as both click and context menu listener, and
	 * afterwards only swaps its playlist. It scrolls to the "listIndex" saved by
	 * savePlaybackPosition, then consumes a pending auto play: the track starts only when the
	 * service is stopped, or paused on a different playlist. For example, with autoPlayTrackIndex
	 * 3 and the service paused on a matching playlist, nothing plays, yet the index is still reset
	 * to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio442501);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (null != sharedPreferences) {
			int currentListIndex = sharedPreferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(currentListIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean playlistsEqual = playlist
							.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlistsEqual)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					playlistPendingStart = false;
				} else if (playlistPendingStart) {
					boolean playlistsEqual = playlist
							.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlistsEqual)) {
						playTrack(0);
					}
					playlistPendingStart = false;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int id) {
		// Negative ids, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
		// are ignored.
		if (id < 0) {
			return;
		}

		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Moves the activity playlist to the index, then requires both an adapter item and a connected
	 * service. Only then does it hand the whole playlist to the service and send a play intent for
	 * that index, with start position 0 and auto play off.
	 */
	private void playTrack(int id) {

		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(id) : null;
		if (item != null && audioService != null) {
			audioService
					.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", id);
			startService(playIntent);
			trackTitleView = null;
			// Dropping trackTitleView makes the next refreshPlaybackUi look the view up again and
			// show the service's now-playing text. When unbound, the same play intent is used to
			// bind; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity-private preferences that hold the list
	 * position. It stores the repeat and shuffle mode names.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity playlist, updates the icon, and stores the
	 * enum name synchronously with commit so that getRepeatMode reads it back at once. A null or
	 * empty message shows no toast, which is how the options menu sets the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The activity playlist is reshuffled whenever SHUFFLE is set. The service's queue gets the
	 * mode too, but is shuffled separately only when the activity playlist is null or hasSameOrder
	 * reports a different order. The mode name is committed under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceQueue = audioService != null ? audioService
				.getPlaylist() : null;
		if (serviceQueue != null) {
			serviceQueue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !serviceQueue
					.hasSameOrder(playlist) : true)) {
				serviceQueue.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the name stored by setRepeatMode, with OFF when the key is absent. The fallbacks to
	 * the playlist or the service apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode
				.valueOf(settings.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				repeatMode = audioService != null ? audioService
						.getRepeatMode()
						: Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored name, SEQUENTIAL when absent, and the playlist or
	 * service only when preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode
				.valueOf(settings.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				shuffleMode = audioService != null ? audioService
						.getShuffleMode()
						: Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, and that becomes 0. The player state and current index are stored next
	 * to it only when a playlist exists.
	 */
	private void savePlaybackPosition() {
		if (null != layoutManager) {
			int currentListIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == -1)
				currentListIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (null != sharedPreferences) {
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
						.edit();
				if (null != sharedPreferencesEditor) {
					sharedPreferencesEditor.putInt("listIndex",
							currentListIndex);
					if (playlist != null) {
						sharedPreferencesEditor.putString("playerState", playlist.playerState
								.name());
						sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * The share item is either forced onto the toolbar or removed. The refresh item is kept and
	 * remembered only when needRefreshAction is set, and a refresh requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// refresh animation will only start if this is true
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Use this method to update options menu items
	 * 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. Any shuffle mode other than
		// SEQUENTIAL checks the "on" entry, and an unmatched repeat mode leaves the "off" entry
		// checked.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeItem) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (null != shuffleMenu) {
				MenuItem shuffleItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = shuffleMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (null != shuffleItem) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (null != repeatMenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
				if (null != repeatItem) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items fall through to the base class. The shuffle entries are applied but
		// leave handled false, so the base class also receives them; the repeat entries count as
		// handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.share:
			// Prefers the service's now-playing text, unless it equals the no_track string,
			// followed by the current track's uri when that is shareable. Without a service track
			// it uses the activity playlist's current item. For example, now-playing "Song A" with
			// a shareable uri gives the listening_to text for "Song A", a space, then the uri. If
			// nothing is found, the app name is shared instead.
			String toShare = "";
			if (null != audioService && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					toShare = getString(R.string.listening_to, nowPlaying);
				}
				// add the track URL as a supplement to the now playing text
				AudioItem currentTrack = audioService
						.getCurrentItem();
				if (currentTrack != null && currentTrack.hasShareableUri()) {
					if (toShare.length() > 0) {
						toShare += " ";
					}
					toShare += currentTrack.uri;
				}
			} else {
				if (null != playlist && playlist.getCurrentIndex() != -1) {
					// -1 means the playlist has no current track.
					toShare = buildListeningToText(playlist.getCurrentItem());
				}
			}
			if (toShare.length() == 0) {
				toShare = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeStyle));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, toShare);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position is stored before expanding so the rebuilt list can scroll back to
			// it.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}


	/**
	 * True only when the service is connected and holds a playlist that matches this one; most UI
	 * updates and service broadcasts are ignored otherwise.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService
						.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected switches on the group. Invalid indexes get no entries at all, and the
	 * ringtone entry is offered only where isPhoneCapable holds.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {

		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isPhoneCapable()) {
					menu.add(1, id, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(2,
						id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, id, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, id, 0,
						R.string.audio_context_menu_share);
			}
			// Cache: a remote file is downloaded (and played), or deleted once stored; group 13 here resumes a
			// download, so a queued or downloading file gets no cache entry
			if (item != null && item.isCacheable()) {
				// Untracked uris use CacheItem.empty(), so the state test below needs no null
				// check.
				CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
				if (audioCacheService != null && audioCacheService.isStored(item.uri)) {
					menu.add(19, id, 0, R.string.audio_context_menu_delete_from_cache);
				} else if (cached.state != CacheItem.CacheState.QUEUED && cached.state != CacheItem.CacheState.DOWNLOADING) {
					menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, id, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	// called when one of the context menu entries is selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index set in onCreateItemContextMenu;
		// AdapterView.INVALID_POSITION, which is -1, goes to the base class.
		int id = item.getItemId();
		if (id == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

		case 6: // track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingTrackInfoItem = selectedItem;
					// Shows the progress dialog; onPrepareDialog for that dialog id starts the
					// fetch for pendingTrackInfoItem.
					showDialog(3);
				}
			}
			return true;
		case 1: // ringtone
			if (ringtoneEnabled) {
				// The write-settings grant is checked first. Without it the user is sent to the
				// system screen, and onActivityResult then continues to the storage permission.
				// The group number 1, 2 or 3 travels on as the sound type.
				if (canWriteSettings()) {
					ensureStoragePermission(1, id);
				}
				else {
					ensureWriteSettingsPermission(1, id);
				}
			}

			return true;

		case 2: // notification sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, id);
				}
				else {
					ensureWriteSettingsPermission(2, id);
				}
			}

			return true;

		case 3: // alarm sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, id);
				}
				else {
					ensureWriteSettingsPermission(3, id);
				}
			}

			return true;

		case 4: // share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String toShare = buildListeningToText(selectedItem);
						if (toShare.length() == 0) {
							toShare = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeStyle));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, toShare);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}

			return true;

		case 11: // download and play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (null != selectedItem && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so it is not
					// matched to an earlier PendingIntent with an equal intent. The play intent
					// carries the track index, playlist id, manager prefix, title, and a
					// PendingIntent that reloads the saved JSON playlist. It is handed to the
					// cache service with the download request, directly when bound, or otherwise
					// through a DOWNLOAD intent with the AUTOPLAY extras.
					int autoPlayId = IdGenerator.next();
					Playlist queueToSet = playlist;
					String titleToPlay = selectedItem.title;
					Intent playIntent = new Intent(
							"com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
							0);
					if (queueToSet != null) {
						playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
								queueToSet.id);
					}
					playIntent.putExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio442501_PlaylistManager
							   .getActionPrefix());
					if (titleToPlay != null && !titleToPlay.isEmpty()) {
						playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE",
								titleToPlay);
					}
					Intent loadIntent = Audio442501_PlaylistManager.createLoadIntent(
							this,
							"Audio442501_playlist.json");
					playIntent.putExtra(
							"com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent
									.getService(this,
											IdGenerator.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent
							.getService(this, autoPlayId, playIntent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
									selectedItem.uri, false, true,
									autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
									"com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			return true;

		// Same as download-and-play but without an auto play intent; live streams and
		// non-cacheable items are ignored.
		case 12: // download
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (null != selectedItem && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI",
								selectedItem.uri);
						downloadIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}

			return true;

		case 13: // resume download
			// Resuming needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (null != selectedItem) {
					audioCacheService
							.download(selectedItem.uri);
				}
			}

			return true;

		case 14: // play
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();

			return true;

		case 15: // play
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();

			return true;

		case 16: // pause
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track; other rows are ignored.
			if (audioService != null && playlist != null) {
				boolean playlistsEqual = playlist.matches(audioService
						.getPlaylist());
				if (playlistsEqual && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}

			return true;

		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean playlistsEqual = playlist.matches(audioService
						.getPlaylist());
				if (playlistsEqual && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}

			return true;

		case 18: // reset playback position
			// For the current track of this playlist, the service seeks to 0 and the cached
			// progress is cleared too. For any other track only the cached progress is cleared,
			// which needs the cache service. The list is redrawn when either happened.
			if (audioService != null && playlist != null) {
				boolean positionReset = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.uriAt(id), 0);
					}
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.uriAt(id), 0);
					positionReset = true;
				}
				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;

		case 19: // delete download
			// Deletes through the bound service or, when it is not bound, by a DELETE intent to
			// the cache service.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (null != selectedItem) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(selectedItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI",
								selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Stores the pending pair first, because the rationale dialog and the permission result arrive
	 * later. The sound type doubles as the request code, so onRequestPermissionsResult maps 1, 2
	 * and 3 back to RingtoneManager types. Example: group 2 with storage already granted calls
	 * setTrackAsSound with TYPE_NOTIFICATION at once and clears the pair.
	 */
	private void ensureStoragePermission(int ringtoneType, int trackIndex) {
		pendingType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user confirms.
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										{
											// Need to request the permission
											ActivityCompat
													.requestPermissions(
															Audio442501.this,
															new String[]{
																	Manifest.permission.WRITE_EXTERNAL_STORAGE
															},
															pendingType);
										}
											break;
										case DialogInterface.BUTTON_NEGATIVE:
										default: {
											// Cancel button selected
											pendingType = -1;
											pendingTrackIndex = -1;

										}
											break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// ringtoneType is used as the request code
			}
		}
		else {
			// Permission has already been granted
			switch (ringtoneType) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;

		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by whichButton; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The sound is set from pendingTrackIndex, which was saved before the request. The pair is
		// cleared after every result, unknown request codes included.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Always shows the explanation first. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult checks, and the pending pair stays set
	 * while that screen is open.
	 */
	private void ensureWriteSettingsPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
								startActivityForResult(intent, 50);

							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Cancel button selected
								pendingType = -1;
								pendingTrackIndex = -1;

							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below API 23 the permission is granted at install, so only newer releases need
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * All dialog and field work is posted to mainHandler so it runs on the main thread, whichever
	 * thread calls this. The task references are cleared first.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					// don't display get-track-info progress dialog any longer
					removeDialog(3);

					// display metadata dialog
					String lineSeparator = System.getProperty("line.separator");

					String title;
					// Stream statistics are used only when the metadata differs, by reference,
					// from TrackInfo2.empty(). The title becomes the item title, a blank line and
					// the song title when a song title exists. Artist, album and year are emptied,
					// so onPrepareDialog hides those sections.
					if (metadata != null && metadata != TrackInfo2.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						} else {
							title = item.title;
						}

						trackInfoTitle = title;

						trackInfoShoutcast = getString(
								metadata.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when html is non-null and differs from lastTrackInfoHtml; null is never new. Example:
	 * with "u1" recorded, "u1" gives false and "u2" gives true. onPrepareDialog uses it to avoid
	 * fetching again from a url recorded after a no-statistics error.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		boolean isNew = html != null && !html.equals(lastTrackInfoHtml);
		return isNew;
	}

	/**
	 * The track info view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. Cancelling the progress dialog while a fetch
	 * runs cancels the fetch and removes the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 2: // track metadata and description
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;

		case 3: // progress dialog for getting track info
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// runs once every time a dialog is shown
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section's heading, line and text are visible only when its
		// string is non-empty, and are otherwise all GONE. An info dialog prepared while
		// showingTrackInfo is false is left as it was.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = ((TextView) trackInfoView
					.findViewById(R.id.title_text));
			if (textView != null) {
				String dialogTitleText;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					dialogTitleText = trackInfoTitle;
				}
				else
				{
					dialogTitleText = getString(R.string.track_has_no_title);
				}
				textView.setText(dialogTitleText);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (null != trackInfoDescription
					&& trackInfoDescription.length() > 0) {
				if (null != heading) {
					heading.setVisibility(View.VISIBLE);
				}
				if (null != line) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after layout; before layout the scroll view
						// has no content height, and the offset would be clamped.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != heading) {
					heading.setVisibility(View.GONE);
				}
				if (null != line) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Because this runs each time the progress dialog is shown, a restored
			// pendingTrackInfoItem restarts its fetch after recreation. Live streams are queried
			// with StreamInfoTask2 unless their url is the one recorded as having no statistics,
			// in which case the dialog opens without metadata. Other tracks are read with
			// AssetInfoTask for assets and StreamInfoTask otherwise.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
							@Override
							public void onResolved(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							// TrackInfo2.empty() follows every error. A stream without
							// statistics (-3, -1) is not asked again.
							@Override
							public void onError(String url, int code) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								if (code == -3 || code == -1) {
									lastTrackInfoHtml = url;
								}
							}
						};
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(
								listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Non-live tracks always show the dialog without stream metadata,
							// whatever the task returns (null when it read nothing).
							showTrackInfo(item, TrackInfo2.empty());
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								listener);
						trackInfoTask = assetInfoTask;
						try {
							// Assets are opened under the playlist folder when one is set, so
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							String path = item.uri;
							String subdir = playlist != null ? playlist.folder : null;
							if (subdir != null && !"".equals(subdir)) {
								path = subdir + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										// don't display
										// get-track-info progress
										// dialog any longer
										removeDialog(3);
										isNewTrackInfoHtml(item.uri);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed again.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// don't display get-track-info progress
							// dialog any longer
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen. If the grant now holds and a
		// pending pair survives, the flow continues to the storage permission; otherwise the pair
		// is cleared.
		if (requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMan == null
				|| telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live track. A ringtone also needs
	 * isPhoneCapable, while notification and alarm sounds do not. The item, folder and type go to
	 * SetRingtoneService, whose results come back as local broadcasts to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int id, int ringtoneType) {
		// ensure we have an external storage medium
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id) ? playlist
						.getItem(id) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isPhoneCapable()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Appends whichever of album, year and genre are non-empty, comma separated in parentheses,
	 * then the uri when it is shareable; a track without a title uses its uri alone. Example:
	 * title "Song", album "Alpha", no year and genre "Jazz" give "Song (Alpha, Jazz)". The result
	 * is always wrapped in the listening_to string, even when the text is empty.
	 */
	private String buildListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String year = item.year;
				String genre = item.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasYear || hasGenre) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasYear)
							itemTitle += ", " + year;
						if (hasGenre)
							itemTitle += ", " + genre;
					} else if (hasYear) {
						itemTitle += year;
						if (hasGenre)
							itemTitle += ", " + genre;
					} else if (hasGenre) {
						itemTitle += genre;
					}
					itemTitle += ")";
				}
				text = itemTitle;
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		// Play hands the service the current playlist and that playlist's current index, or 0
		// without a playlist. Previous and next only move the activity playlist's cursor and
		// redraw the list while the service is not playing this playlist; otherwise they go to the
		// service.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService
							.getPlayAction(), null, this, audioService
							.getClass());
					playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService
							.getPauseAction(), null, this, audioService
							.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (!isServicePlayingPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

				} else {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.next) {
				if (!isServicePlayingPlaylist()) {
					if (playlist != null) {
						playlist
								.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

				} else {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
				// to OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared too, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it. Without a service on
	 * this playlist it shows the idle state and returns. Otherwise the duration becomes the
	 * maximum and the position the progress, both times are formatted (-1 shows "0:00"), and the
	 * one-second progressUpdater starts while playing. The title is replaced only when the title
	 * view was dropped or it shows no_track, so text from NOW_PLAYING_TEXT_CHANGED is kept.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			int id;
			if (audioService.hasTrack()) {
				id = audioService.getDuration();
				seekBar.setMax(id);

				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService
							.getNowPlayingText());
				}

				id = audioService.getCurrentPosition();
				if (id != -1) {
					seekBar.setProgress(id);
					setCurrentTimeText(TimeFormatter.format(id));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				id = audioService.getDuration();
				if (id != -1) {
					setTotalTimeText(TimeFormatter.format(id));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only while the service plays this playlist; the
					// elapsed time text follows the drag either way.
					if (fromUser) {
						if (audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// do nothing
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than the given age. The outcome
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long oldest) {
		Intent loadIntent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.action.LOAD", null,
				this, Audio442501_PlaylistManager.class);
		loadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442501_playlist.json");
		loadIntent
				.putExtra(
						"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						oldest);
		startService(loadIntent);
	}

	/**
	 * The playlist reaches the manager through setCachedPlaylist, so it is set before the save
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.action.SAVE", null,
				this, Audio442501_PlaylistManager.class);
		saveIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
				"Audio442501_playlist.json");
		Audio442501_PlaylistManager.setCachedPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it plays this playlist; the play button shows when
		// not playing and the pause button when playing.
		playing = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent tint; every other mode resets the
	 * drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleModeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleModeButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK is the only mode with the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the
	 * accent tint, and OFF and unknown modes get the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			switch (repeatMode) {
			case OFF:
				repeatModeView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView
						.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatModeView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatModeView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView
						.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
				repeatModeView
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatModeView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeView
						.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; setCurrentTimeText does the same for the elapsed
	 * time.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is saved with the instance state and compared with the no_track string by
		// refreshPlaybackUi and the service receiver.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTitleBlink() {
		// Besides stopping the blinker, this forces the elapsed time view visible so it is not
		// left hidden mid-blink.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// hands the given playlist to the service, keeping the current track when
	// the service already plays an equivalent playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's queue is another object that does not match, the service keeps its
		// queue untouched. When it matches, the service's current track is located in the new
		// playlist: at the service's index if that slot holds the service's current item,
		// otherwise by the item, otherwise by its uri. The identity test uses the field playlist,
		// which both callers have just set to newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceQueue = audioService.getPlaylist();
			if (serviceQueue != null) {
				Playlist.validate();
				if (!serviceQueue.isSameObject(playlist)) {
					if (!serviceQueue.matches(newPlaylist)) {
						return;
					}
					int curIndex = serviceQueue.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(
							serviceQueue.getItem(curIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							curIndex = newPlaylist.indexOf(audioItem);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// Example: the service's index 4 holds another item and its current item is
					// found at 2 in the new playlist, so the new cursor becomes 2. An invalid
					// index such as -1 leaves the cursor unchanged.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The new playlist takes over the service's player state before it is handed over.
				// A service without a queue receives the playlist directly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles the cache records of every playlist entry with the files on disk and, when the
	 * player service is connected, with playback state; the result says whether the list needs
	 * redrawing. It reads the activity's fields from the background thread through activity, which
	 * is set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Audio442501 activity;

		@Override
		protected final Boolean doInBackground(Object[] p) {
			Boolean updateAdapter = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return updateAdapter;
			}
			// With caching unavailable, no file counts as existing, so every flagged entry is
			// unflagged and every DOWNLOADED entry is reset to NONE.
			boolean cacheEnabled = CacheSettings.isAvailable();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean playlistPlaying = activity.playlist
						.matches(activity.audioService
								.getPlaylist());
				// When the service plays another playlist, entries are compared with
				// AudioItem.empty() instead of the service's item.
				AudioItem nowPlayingItem = playlistPlaying ? activity.audioService
						.getCurrentItem() : AudioItem
						.empty();
				int numEntries = activity.playlist.size();
				for (int i = 0; i < numEntries; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem entry = activity.playlist.getItem(i);
					if (entry != null) {
						String uri = entry.uri;
						boolean nowPlaying = entry.isSameTrack(nowPlayingItem);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);
							// A flagged entry whose file name is empty or whose file is gone is
							// unflagged. A DOWNLOADED entry becomes flagged when its file exists
							// and NONE otherwise.
							if (cacheItem.flagged) {
								File file = null;
								boolean fileExists = false;
								if (cacheEnabled) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												file = new File(
														activity.audioCacheService
																.getPath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setFlagged(uri, false);
									updateAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								File file;
								boolean fileExists = false;
								if (cacheEnabled) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												file = new File(
														activity.audioCacheService
																.getPath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
								}
								if (fileExists) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updateAdapter = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// With auto download on, QUEUED entries that can be cached are
							// downloaded. PLAYING or STREAMING entries that are not the track now
							// playing are marked STOPPED.
							if (autoDownload
									&& (status == CacheItem.CacheState.QUEUED)) {
								if (entry.isCacheable()
										&& !entry.type.isLiveStream()) {
									activity.audioCacheService.download(
											entry.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !nowPlaying)) {
								activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
								updateAdapter = true;
							}
						}

						// The now-playing entry is marked STREAMING, PLAYING or PAUSED from the
						// service state; any other state leaves it alone and does not request a
						// redraw.
						if (playlistPlaying) {
							if (nowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								updateAdapter = true;
							}
						}
					}
				}
			} else {
				// Without the player service only the file checks run. A flagged entry whose file
				// exists, and any entry neither flagged nor DOWNLOADED, change nothing and do not
				// request a redraw.
				int numEntries = activity.playlist.size();
				for (int i = 0; i < numEntries; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem entry = activity.playlist.getItem(i);
					if (entry != null) {
						String uri = entry.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);
							if (cacheItem.flagged) {
								File file = null;
								boolean fileExists = false;
								if (cacheEnabled) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												file = new File(
														activity.audioCacheService.getPath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setFlagged(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								File file = null;
								boolean fileExists = false;
								if (cacheEnabled) {
									if (activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												file = new File(
														activity.audioCacheService
																.getPath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
								}
								if (fileExists) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							updateAdapter = true;
						}
					}
				}
			}
			return new Boolean(updateAdapter);
		}

		@Override
		protected final void onPostExecute(Boolean updateAdapter) {
			// A cancelled task never redraws, even when it found changes.
			if (!isCancelled() && updateAdapter) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Created on every cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Every broadcast is ignored unless the service plays this playlist. State changes also redraw
	 * the list so the rows can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (isServicePlayingPlaylist()) {
				String action = intent.getAction();
				if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent
							.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
					intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE",
							0);
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateStr);
					switch (state) {
					// Preparing already shows the pause button and resets the progress before
					// playback begins.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					// A pause starts the blinker on the elapsed time; Playing and Stopped stop it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked after a stop unless it already shows no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					}

				} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String text = intent
							.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text is blanked while the
					// service is stopped, unless the title shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);

				} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// nothing to do
				} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR"
						.equals(action)) {

					String error = intent
							.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes over playlists produced by the manager through its static cache. isPlaying is computed
	 * before the field is replaced: it is true when the service is connected and either has no
	 * playlist or one matching the old playlist. For example, no service gives false, a service
	 * without a playlist gives true, and a service on a different playlist gives false. A loaded
	 * playlist gets the stored modes, is synced, shown and saved again, and only then is the
	 * service switched to it when isPlaying holds.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService
								.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio442501_PlaylistManager
						.getCachedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist
							.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService
								.setPlaylist(playlist);
						audioService
								.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isServicePlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or too old saved playlist is rebuilt by expanding the resources.
				expandPlaylist();
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Works like the loaded case but without saving, because the expand request asked
				// the manager to save. The refresh animation stops even when no playlist was
				// cached.
				boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService
								.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio442501_PlaylistManager
						.getCachedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist
							.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService
								.setPlaylist(playlist);
						audioService
								.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442501.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only a failed expand stops the refresh animation; the other error statuses
					// change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. The loop ends once playback stops
	 * or seekBar is dropped in onStop; refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService
							.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// connects to AudioService instance
	private ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {

			// The binder holds a reference to the service in serviceRef. On connection the UI is
			// refreshed first, and the elapsed time blinks if the service is paused on this
			// playlist.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef
					.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isServicePlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist oldQueue = audioService
							.getPlaylist();
					// An empty service queue receives this playlist. A matching queue replaces
					// this playlist, so the activity, the adapter and the service then share one
					// instance and the service's cursor shows in the list. A different non-empty
					// queue is left playing.
					if (oldQueue == null || oldQueue.size() == 0) {
						audioService
								.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(oldQueue)) {
						playlist = oldQueue;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldQueue);
						}
					}
					// A pending auto play starts here when the playlist was ready before the
					// service connected.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						playlistPendingStart = false;
					} else if (playlistPendingStart) {
						playTrack(0);
						playlistPendingStart = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is lowered; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private boolean playlistPendingStart;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {

			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef
					.get();
			cacheServiceBound = true;

			// The service is first switched to the shared "audio_cache.dat" store, and this
			// activity's cache file is merged into it. Only then does CacheSyncTask start, so its
			// pass sees the merged entries.
			audioCacheService.switchTo("audio_cache.dat");

			AudioCacheService service = audioCacheService;

			service.loadAndMerge("Audio442501_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio442501.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	private ActionTask pendingTask;

	/**
	 * Each tick toggles the elapsed time view between visible and invisible; stopTitleBlink forces
	 * it visible again.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
