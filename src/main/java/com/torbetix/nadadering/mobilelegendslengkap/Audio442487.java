/*
 * Shows one list of audio tracks in a RecyclerView above a bar of player controls, and plays them
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of remote
 * tracks. The playlist is either built at once from array resources or, when it needs expanding,
 * loaded or expanded by a separate playlist manager service whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist that is shown and handed to the player. Both
 * services are bound and the three receivers registered in onStart, and all of them are released
 * in onStop, so calls into the services are guarded by null checks. Long-press menus set a track
 * as ringtone, notification or alarm sound once the needed permissions are granted, share it,
 * manage its cached download, or show its metadata in a dialog fed by background lookup tasks.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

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
 * Acts as its own click listener for the control bar and as the PlaylistAdapter's row-click and
 * context-menu listener, so all user input arrives at onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected of this one object.
 */
public class Audio442487 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Parent activity
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, parent_activity_name);
	}
	static final String parent_activity_name = "material";
	static final String activityTypeForAnalytics = "Audio";
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442487_activity_title);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return activityTypeForAnalytics;
	}
	/**
	 * The text last put in the track-title view; setTrackTitle records it even when the view is
	 * missing, and it is saved and restored and compared with the no_track string to decide
	 * whether the title needs refreshing.
	 */
	private String statusText;

	// Variables
	private static boolean enabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;

	// Player
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters it and sets it back to null. The two receivers below follow the same
	 * rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection.onServiceConnected until onStop unbinds or the connection drops;
	 * onStart binds the cache service again only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started once per cache binding and cancelled in onStop, so a reconciliation pass does not
	 * outlive the bound cache service it reads.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved and restored so a recreated dialog reopens at the
	 * same place; it is reset to 0 each time fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the info dialog. Each is written just before showDialog(2) and kept in the saved
	 * state, because a managed dialog is shown again after recreation and is filled from these
	 * fields, not from the item.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being looked up for dialog 3; it is saved under
	 * "GettingTrackInfo", and each completion or cancel path sets it back to null.
	 */
	AudioItem trackItem;
	/**
	 * The metadata lookup running for dialog 3, or null; cancelling the progress dialog or
	 * destroying the activity cancels it, and each completion path clears it.
	 */
	MetadataTask activeTask;
	/**
	 * The stream URI whose last info lookup failed; isNewUri compares against it so the same
	 * stream is not queried again.
	 */
	volatile String lastBadUri;
	/**
	 * Set from Playlist.isExpandable over the track types and files; it decides whether the
	 * playlist is loaded, saved and refreshed through the playlist manager instead of being built
	 * in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshAdapter or onServiceConnected plays track 0 once the service and playlist
	 * are both present, then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu honours it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it follows playlistExpandable and survives recreation
	 * through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog (id 2) is meant to be visible; OK or cancel clears it. It is
	 * saved so onSaveInstanceState stores the scroll offset and onCreate reloads the playlist with
	 * maxAge 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private ActionTask cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks it unset; onCreate fills it from AppUtils.getStationId and it is then passed to
	 * AppUtils.getAppName for fallback share texts.
	 */
	int fallbackColor = -1;
	/**
	 * The context-menu action (1 to 3) and playlist position waiting for a permission; -1 in both
	 * means nothing is pending, and every finished or refused request resets them.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * playerBinding is set when a bind is requested so onStart does not bind twice before
	 * onServiceConnected sets playerBound; onStop clears both after unbinding.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the blinker applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that created the activity;
	 * lookup callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshAdapter first sees a bound service and a playlist uses it up.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Unwraps the service from the binder's serviceRef; the result may be null, which the
			// checks below cover.
			Audio442487.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio442487.this.playerBound = true;
			Audio442487.this.updateControls();
			Audio442487.isLoggingEnabled();
			// A service already paused on this playlist resumes the blinking time label, which
			// onStop had stopped.
			if (Audio442487.this.audioService != null && Audio442487.this.isPlayingPlaylist() && Audio442487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio442487.this.startBlink();
			}
			// Reconciles the two playlists: a non-empty service playlist that matches this one
			// replaces the activity's copy, so both share the service's instance with its current
			// track and order, and the adapter is pointed at it; an empty or missing service
			// playlist is replaced by this one; a non-matching one stays with the service.
			if (Audio442487.this.playlist != null && Audio442487.this.audioService != null) {
				final Playlist servicePlaylist = Audio442487.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio442487.this.playlist.matches(servicePlaylist)) {
						Audio442487.this.playlist = servicePlaylist;
						Audio442487.this.audioService.startPosition = 0;
						Audio442487.this.audioService.setAutoPlay(Audio442487.isAutoPlayEnabled());
						Audio442487.isAutoPlayEnabled();
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio442487.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio442487.this.audioService.setPlaylist(Audio442487.this.playlist);
					Audio442487.this.audioService.startPosition = 0;
					Audio442487.this.audioService.setAutoPlay(Audio442487.isAutoPlayEnabled());
				}
				Audio442487.isAutoPlayEnabled();
				// An AutoPlayTrack index from the launching intent is played once and cleared;
				// otherwise autoPlayPending plays track 0. Example: AutoPlayTrack 3 plays index 3,
				// then autoPlayTrack becomes -1 so a later rebind does not play it again.
				if (Audio442487.this.autoPlayTrack >= 0) {
					Audio442487.this.playTrack(Audio442487.this.autoPlayTrack);
					Audio442487.this.autoPlayTrack = -1;
					Audio442487.this.autoPlayPending = false;
				} else if (Audio442487.this.autoPlayPending) {
					Audio442487.this.playTrack(0);
					Audio442487.this.autoPlayPending = false;
				}
			}
			// The mode icons are drawn from the stored preferences, not from the service's
			// playlist.
			Audio442487.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Marks the binding as lost, so playTrack binds again on the next play request.
			Audio442487.this.playerBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Points the cache at the shared "audio_cache.dat" and then merges in this screen's
			// "Audio442487_cache.dat", before anything reads cache states.
			Audio442487.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio442487.this.cacheBound = true;
			Audio442487.this.audioCacheService.switchTo("audio_cache.dat");
			Audio442487.this.audioCacheService.loadAndMerge("Audio442487_cache.dat");
			Audio442487.isAutoPlayEnabled();
			// The reconciliation pass starts only now because it skips everything while
			// audioCacheService is null; onStop cancels it.
			Audio442487.this.cacheStateTask = new CacheStateTask();
			Audio442487.this.cacheStateTask.activity = Audio442487.this;
			Audio442487.this.cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio442487.this.cacheBound = false;
			Audio442487.this.cacheObserver = null;
			Audio442487.isAutoPlayEnabled();
		}
	};
	// Toggles the current time label while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run applies blinkVisible and then flips it, so runs alternate between visible
			// and invisible; stopBlink forces the label back to visible so it never stays hidden.
			if (Audio442487.this.currentTimeView != null) {
				if (Audio442487.this.blinkVisible) {
					Audio442487.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio442487.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio442487.this.blinkVisible = !Audio442487.this.blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run shows the player's position on the seek bar and time label, 0:00 when the
			// position is -1, and re-posts itself a second later only while the service is
			// playing, so pausing or stopping ends the loop. After onStop has dropped the seek bar
			// a run does nothing and does not re-post.
			if (Audio442487.this.audioService != null) {
				if (Audio442487.this.seekBar != null) {
					final int position = Audio442487.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio442487.this.seekBar.setProgress(position);
						Audio442487.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio442487.this.seekBar.setProgress(position);
						Audio442487.this.setCurrentTime("0:00");
					}
					if (Audio442487.this.audioService.isPlaying()) {
						Audio442487.this.seekBar.postDelayed(Audio442487.this.progressUpdater, 1000L);
					}
					return;
				}
				Audio442487.isLoggingEnabled();
			}
		}
	};

	/**
	 * A textColor of -1 means none was supplied: the active color becomes the toolbar theme's
	 * primary color, or keeps its previous value when no toolbar theme is set. The inactive color
	 * starts equal to the active one and becomes the theme's secondary color when that theme
	 * exists.
	 */
	private void applyColors(final int textColor) {
		if (textColor == -1) {
			final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			this.activeColor = textColor;
		}
		this.inactiveColor = this.activeColor;
		final int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.activeColor);
		}
		// Transport buttons, title and both times take the active color, shuffle and repeat the
		// inactive one; updateShuffleIcon and updateRepeatIcon later retint those two according to
		// the mode.
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeColor);
		}
		final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.activeColor);
		}
		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.activeColor);
		}
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442487_activity_title);
		// The control bar is a ViewStub filled with music_controls; when inflation yields nothing
		// the stub is hidden.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			musicControls.setInflatedId(-1);
			final View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already held; the other control views are found fresh,
		// and a missing view is skipped rather than failing.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The recycler must exist in audio_main; here and in later methods it is used without a
		// null check.
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);
		if (this.fallbackColor == -1) {
			this.fallbackColor = AppUtils.getStationId(this);
		}
		// Tracks whether an info dialog or a pending lookup (a restored trackItem) existed before
		// recreation; either one makes the playlist load below use maxAge 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			this.lastBadUri = savedInstanceState.getString("LastBad7Html");
			this.trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once, before the service reconnects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// Read only on a fresh start, so recreation does not auto-play the same track again.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from it and a plain one is
		// built right here; when it is already loading or expanding, no second request is sent and
		// its broadcast will deliver the playlist.
		if (!Audio442487_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442487_track_types, R.array.Audio442487_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A saved copy up to 86,400,000 ms (24 hours) old is accepted; 0 is passed instead
				// when the info dialog or a lookup was open before recreation.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist needing no expansion is built from the four track arrays with
				// AUTOMATIC mode, the stored shuffle and repeat modes and this class as owner, and
				// is shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442487/playlist_867437_245788_442487";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
								R.array.Audio442487_track_files,
								R.array.Audio442487_track_titles,
								R.array.Audio442487_track_descriptions,
								R.array.Audio442487_track_types);
				trackExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				this.playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// On recreation the flags already came from the saved state, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442487_track_types, R.array.Audio442487_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			// Shows refresh progress; if the menu does not exist yet, showRefreshItem only records
			// the request.
			if (Audio442487_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Theme colors are used until onToolbarSwatchReady supplies the toolbar's own colors.
		applyColors(-1);
	}
	@Override
	protected void onToolbarSwatchReady(final int tbcolor, final int tbtextcolor) {
		// A background of -1 leaves the control bar's own color; the text color is always passed
		// on, with -1 falling back to the theme in applyColors.
		if (tbcolor != -1) {
			this.toolbarColor = tbcolor;
			final LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(tbtextcolor);
	}
	/**
	 * Lower-cases the analytics type and adds a suffix: "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return Audio442487.activityTypeForAnalytics.toLowerCase() + "_event";
	}
	@Override
	protected void onStart() {
		super.onStart();
		final Context context = this;
		this.playbackMode = PodcastPreferences.getPlayerType(context);
		// playerBinding stops a second bind while the first still waits for onServiceConnected.
		if (!this.playerBound && !this.playerBinding) {
			this.playerBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			final Intent serviceIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, context, AudioService.class);
			serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
			context.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			context.bindService(new Intent(context, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The player's state, now-playing text, position, track-change and error broadcasts arrive
		// through LocalBroadcastManager, so only senders in this process reach the receiver.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Paints the controls from current state; onServiceConnected paints them again once the
		// service is bound.
		updateControls();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the stopped state re-reads the manager's status for an expandable
		// playlist: EXPANDED starts a new expansion, SAVED loads the saved copy if at most a day
		// old, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio442487_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Stores the list scroll position, player state and current track every time the activity
		// leaves the foreground.
		savePosition();
		this.retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is busy saving or
		// expanding.
		if (this.playlistExpandable && !Audio442487_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// cancel(true) may interrupt the worker; the item loops check isCancelled, and a cancelled
		// AsyncTask does not run onPostExecute.
		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
		}
		// Unbinding does not stop playback that was started with startService.
		if (this.playerBound) {
			unbindService(this.playerConnection);
			this.playerBound = false;
			this.playerBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The blinker restarts from onServiceConnected when the service is bound again while paused.
		stopBlink();
		// Dropping seekBar ends the progressUpdater loop at its next run, and dropping titleView
		// makes the next updateControls refresh the title.
		this.titleView = null;
		this.seekBar = null;
		hideRefreshItem();
	}
	@Override
	protected void onDestroy() {
		// Any running metadata lookup is cancelled before the activity goes away.
		if (this.activeTask != null) {
			this.activeTask.cancel(true);
			this.activeTask = null;
		}
		this.trackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackItem is saved only while a lookup is pending; onCreate treats its presence like an
		// open info dialog.
		if (this.trackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackItem);
		}
		outState.putString("LastBad7Html", this.lastBadUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no key is
		// written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the track resources; the result
		// arrives as a PLAYLIST_EXPANDED broadcast.
		final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442487_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442487/playlist_867437_245788_442487";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager receives an unexpanded base playlist with this screen's path, AUTOMATIC
		// mode, the stored modes and the owner class through setLoadedPlaylist; the intent itself
		// carries only the array resource ids, the file name and the save flag.
		Audio442487_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442487_track_files);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442487_track_titles);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442487_track_descriptions);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442487_track_types);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshItem();
	}
	private void refreshAdapter() {
		PlaylistAdapter playlistAdapter;
		// At first the adapter is created with this activity as click and context-menu listener;
		// later calls only swap the playlist in.
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio442487);
			this.recycler.setAdapter(playlistAdapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restores the scroll position savePosition stored under "listIndex", 0 when none was
		// saved.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listPos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listPos);
			}
		}
		// Auto-play needs both a playlist and a bound service; without the service the request
		// stays and onServiceConnected handles it.
		if (this.playlist == null || this.audioService == null) {
			return;
		}
		if (this.autoPlayTrack >= 0) {
			final boolean isPlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
			// Plays only when the service is stopped, or paused on a different playlist, so a
			// paused track of this playlist is not restarted.
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(this.autoPlayTrack);
			}
			// The request is used up even when the check above skips playback, so it is not acted
			// on later.
			this.autoPlayTrack = -1;
		} else {
			// autoPlayPending plays track 0 under the same condition as an explicit index.
			if (!this.autoPlayPending) {
				return;
			}
			final boolean isPlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(0);
			}
		}
		this.autoPlayPending = false;
	}
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		// The mode goes to the service, the activity's playlist, the icon and the preferences, so
		// every reader agrees on it.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Stored under REPEAT_MODE in the file from getPrefs, which getRepeatMode reads first;
		// commit writes synchronously.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor t = prefs.edit();
			if (t != null) {
				t.putString("REPEAT_MODE", mode.name());
				t.commit();
			}
		}
		// Menu choices pass null and stay silent; the repeat button passes a text that confirms
		// the new mode.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
		// The activity's list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes
		// the mode.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when there is no activity playlist or its
			// order differs from the one just shuffled, so a copy already in that order is not
			// shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor t = prefs.edit();
			if (t != null) {
				t.putString("PLAYLIST_MODE", mode.name());
				t.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode defaultMode = null;
		// The stored name wins, with OFF when nothing is stored; a stored name that is not a
		// RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist, then the
		// service, then OFF are used only when no preferences are returned.
		if (prefs != null) {
			defaultMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (defaultMode == null) {
			if (this.playlist != null) {
				defaultMode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					defaultMode = this.audioService.getRepeatMode();
				} else {
					defaultMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return defaultMode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode defaultMode = null;
		// Same order as getRepeatMode: stored name under PLAYLIST_MODE with SEQUENTIAL as default,
		// then playlist, service, SEQUENTIAL.
		if (prefs != null) {
			defaultMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (defaultMode == null) {
			if (this.playlist != null) {
				defaultMode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					defaultMode = this.audioService.getShuffleMode();
				} else {
					defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return defaultMode;
	}
	private void savePosition() {
		if (this.layoutManager != null) {
			// -1 (RecyclerView.NO_POSITION) means no row is fully visible, for example in an empty
			// list, and is stored as 0.
			int listPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == -1) {
				listPos = 0;
			}
			// getPreferences is private to this activity class, unlike the named file from
			// getPrefs that holds the modes; player state and current track are written only when
			// a playlist exists.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			final SharedPreferences.Editor t = prefs.edit();
			if (t == null) {
				return;
			}
			t.putInt("listIndex", listPos);
			if (this.playlist != null) {
				t.putString("playerState", this.playlist.playerState.name());
				t.putInt("currentTrack", this.playlist.getCurrentIndex());
			}
			t.commit();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item is pinned to the toolbar with its own icon; otherwise it
		// is removed.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and its reference lets
		// showRefreshItem expand its action view; a progress request made before the menu existed
		// is shown now.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem itemChoice = menu.findItem(R.id.shuffle_mode);
		if (itemChoice != null) {
			final SubMenu subMenu = itemChoice.getSubMenu();
			if (subMenu != null) {
				// The submenu entry for the current mode is checked: shuffle on for any mode but
				// SEQUENTIAL; for repeat single, all, or off for OFF and any other mode.
				final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				itemChoice = subMenu.findItem(id);
				if (itemChoice != null) {
					itemChoice.setChecked(true);
				}
			}
		}
		itemChoice = menu.findItem(R.id.repeat_mode);
		if (itemChoice != null) {
			final SubMenu subMenu = itemChoice.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				itemChoice = subMenu.findItem(id);
				if (itemChoice != null) {
					itemChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Saves the scroll position first so refreshAdapter can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				Audio442487.getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices apply only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Stop is sent as an intent with the service's own stop action; nothing happens when
			// no service is bound.
			case R.id.stop:
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// With a track in the service, the text is listening_to with its now-playing text,
				// unless that is empty or no_track, plus the item's uri when shareable, joined by
				// a space; an empty result falls back to the app name.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = buildNowPlaying(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackColor));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private boolean isPlayingPlaylist() {
		// True only with a bound service whose playlist matches this one; most control updates and
		// broadcast handling depend on it, so playback started elsewhere does not show here.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	@Override
	public final void onItemClick(final int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		Audio442487.getEventName();
		getActivityTitleForAnalytics();
	}
	private void playTrack(final int index) {
		// The index is set first so the playlist handed to the service already points at the
		// chosen track.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter; with no adapter, no item or no service only the
		// playlist's current index changes.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		final AudioItem selected = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
		if (selected != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			// A PLAY intent with the track index does the playing; as a started service the player
			// keeps running even after this activity unbinds.
			final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping titleView makes updateControls take the new track's title.
			this.titleView = null;
			// If the connection was lost, the same intent binds again and onServiceConnected
			// paints the controls.
			if (!this.playerBound) {
				this.playerBinding = true;
				bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", Context.MODE_PRIVATE);
	}
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id selects the action and the item id carries the playlist position, which
		// onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info, 11-13 and 19 cache.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			// An invalid position gives no menu entries at all.
			return;
		}
		final AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when the device reports telephony; setRingtone checks this
		// again.
		if (this.ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
		if (item != null && item.isCacheable()) {
			// An untracked URI, or any URI while the cache service is unbound, is judged by
			// CacheItem.empty(). Stored items offer delete, queued or downloading ones offer
			// cancel, all others offer download-and-play and download.
			final CacheItem cached = this.audioCacheService != null && this.audioCacheService.isTracked(item.uri) ? this.audioCacheService.getItem(item.uri) : CacheItem.empty();
			if (this.audioCacheService != null && this.audioCacheService.isStored(item.uri)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			} else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int i = item.getItemId();
		// The item id is the playlist position set in onCreateItemContextMenu; -1 goes straight to
		// the superclass.
		if (i != -1) {
			boolean handled = false;
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						// Write-settings access comes first: without it the user is sent to the
						// system screen, and onActivityResult (code 50) later calls startAction
						// with the same type and position.
						if (canWriteSettings()) {
							startAction(1, i);
						} else {
							requestSettingsPermission(1, i);
						}
					}
					handled = true;
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							startAction(2, i);
						} else {
							requestSettingsPermission(2, i);
						}
					}
					handled = true;
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							startAction(3, i);
						} else {
							requestSettingsPermission(3, i);
						}
					}
					handled = true;
					break;
				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem selected = this.playlist.getItem(i);
							if (selected != null) {
								String text = buildNowPlaying(selected);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6:
					AudioItem selected = null;
					if (this.playlist != null) {
						selected = this.playlist.getItem(i);
					}
					if (selected != null) {
						selected.type.isLiveStream();
						// Only records the item and opens the progress dialog; onPrepareDialog(3)
						// reads trackItem and starts the lookup.
						this.trackItem = selected;
						showDialog(3);
					}
					handled = true;
					break;
				case 11:
					if (this.playlist != null) {
						final AudioItem selectedItem = this.playlist.getItem(i);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator;
							// PendingIntents whose intents differ only in extras and share a
							// request code would resolve to one, and flag 0 would keep the earlier
							// track's extras.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = this.playlist;
							final String title = selectedItem.title;
							final Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", i);
							playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							// The play intent carries what the player needs to start this track
							// after the download: index, player type 0, playlist id, the manager's
							// action prefix, the title when present, and a PendingIntent that
							// loads the saved playlist file.
							playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442487_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
							}
							final Intent loadIntent = Audio442487_PlaylistManager.createLoadIntent(this, "Audio442487_playlist.json");
							playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent playbackSuccessIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playbackSuccessIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true, which
								// starts the cache service.
								if (this.audioCacheService != null) {
									this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, playbackSuccessIntent);
								} else {
									final Intent cacheIntent2 = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent2.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", selectedItem.uri);
									cacheIntent2.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
									cacheIntent2.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", playbackSuccessIntent);
									startService(cacheIntent2);
								}
								Audio442487.getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (this.playlist != null) {
						final AudioItem selectedItem = this.playlist.getItem(i);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri);
							} else {
								final Intent cacheIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the download is left
					// running.
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem selectedItem = this.playlist.getItem(i);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				case 16:
					// Pause and stop act only when the service plays this playlist and position i
					// is its current track, so a row menu cannot pause or stop a different track.
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
					}
					handled = true;
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						// The current track is seeked to 0 and its stored cache progress reset;
						// for any other track only the stored progress is reset, which needs the
						// cache service. The list is redrawn when something changed.
						final boolean playingCurrentIndex = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i);
						boolean resetRecyclerAdapter = false;
						if (playingCurrentIndex) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.uriAt(i), 0);
							}
							resetRecyclerAdapter = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.uriAt(i), 0);
							resetRecyclerAdapter = true;
						}
						if (resetRecyclerAdapter) {
							final RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the chosen position.
				case 14:
					playTrack(i);
					Audio442487.getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(i);
					Audio442487.getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 19:
					if (this.playlist != null) {
						final AudioItem selectedItem = this.playlist.getItem(i);
						if (selectedItem != null) {
							// Deletion goes to the bound cache service, or otherwise as a DELETE
							// intent that starts it.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteFromCache(selectedItem.uri);
							} else {
								final Intent cacheIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	private void startAction(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		// Storage access is also needed. Both permission paths return here with type and position
		// kept pending; the request code is the type (1 to 3), so onRequestPermissionsResult knows
		// which action to finish.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case -1:
								// which is -1 (DialogInterface.BUTTON_POSITIVE) for OK; -2
								// (BUTTON_NEGATIVE) and any other value drop the pending action.
								ActivityCompat.requestPermissions(Audio442487.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio442487.this.pendingType);
								break;
							default:
								Audio442487.this.pendingType = -1;
								Audio442487.this.pendingIndex = -1;
								break;
							case -2:
								Audio442487.this.pendingType = -1;
								Audio442487.this.pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio442487.this.pendingType = -1;
						Audio442487.this.pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
			return;
		}
		// Context-menu types map to ringtone types: 1 to 1, 2 to 2 and 3 (alarm) to 4, the only
		// values getTypeLabel accepts; any other type does nothing.
		switch (type) {
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
		}
		// The action has been handed off, so the pending slot is freed.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by its which argument; back or
		// an outside touch goes to cancelListener.
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().show();
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// A grant runs the action stored earlier; a denial or an empty result, which a
				// cancelled request gives, leaves it undone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to the superclass, so an old
		// position is not reused by a later result.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}
	private void requestSettingsPermission(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		// OK opens the system screen for changing this package's write-settings access with
		// request code 50, keeping type and position pending for onActivityResult; cancel or back
		// clears them.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case -1:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
						Audio442487.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio442487.this.pendingType = -1;
						Audio442487.this.pendingIndex = -1;
						break;
					case -2:
						Audio442487.this.pendingType = -1;
						Audio442487.this.pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Audio442487.this.pendingType = -1;
				Audio442487.this.pendingIndex = -1;
			}
		});
	}
	private boolean canWriteSettings() {
		// From API 23 the user must allow an app to modify system settings; on older versions the
		// check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		this.activeTask = null;
		this.trackItem = null;
		// Clears the lookup state at once, then posts the dialog work to handler: close the
		// progress dialog, fill the fields from the stream info, and open dialog 2 scrolled to the
		// top.
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio442487.this.removeDialog(3);
					Audio442487.this.fillStreamInfo(item, trackInfo);
					Audio442487.this.trackInfoScrollY = 0;
					Audio442487.this.showingTrackInfo = true;
					Audio442487.this.showDialog(2);
					Audio442487.this.isNewUri(item.uri);
				}
			});
		}
	}
	private boolean isNewUri(final String uri) {
		// A null URI is never new. With lastBadUri "u1", "u1" gives false and "u2" gives true.
		return uri != null && !uri.equals(this.lastBadUri);
	}
	@Override
	protected Dialog onCreateDialog(final int which) {
		Dialog dialog = null;
		switch (which) {
			case 2:
				// Inflated without a parent because AlertDialog.setView attaches it; kept in
				// trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
							setTitle(R.string.track_info_dialog_title).
							setView(this.trackInfoView).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(final DialogInterface dialog, final int which) {
																			// Closing the dialog either way clears
																			// showingTrackInfo, so later saves neither store a
																			// scroll offset nor mark the dialog as open.
																			Audio442487.this.showingTrackInfo = false;
																		}
																	}).
							setOnCancelListener(new DialogInterface.OnCancelListener() {
																		@Override
																		public void onCancel(final DialogInterface dialog) {
																			Audio442487.this.showingTrackInfo = false;
																		}
																	}).
							create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out cancels the running lookup and drops dialog 3 with removeDialog, so
				// the next showDialog(3) builds a new one; with no task running the cancel does
				// nothing further.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Audio442487.this.activeTask != null) {
							Audio442487.this.activeTask.cancel(true);
							Audio442487.this.activeTask = null;
							Audio442487.this.trackItem = null;
							Audio442487.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(final int which, final Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		if (which == 2) {
			// Each section (artist, album, year, stream statistics, description) follows one rule:
			// a non-empty field shows heading, divider and text, while a null or empty one hides
			// all three with GONE. Only the title is always shown, with a placeholder when empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView messageView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (messageView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						messageView.setText(this.trackInfoTitle);
					} else {
						messageView.setText(getString(R.string.track_has_no_title));
					}
				}
				View boldLine = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				messageView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (boldLine != null) {
						boldLine.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (messageView != null) {
						messageView.setText(this.trackInfoArtist);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					if (boldLine != null) {
						boldLine.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				boldLine = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				messageView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (boldLine != null) {
						boldLine.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (messageView != null) {
						messageView.setText(this.trackInfoAlbum);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					if (boldLine != null) {
						boldLine.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				boldLine = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				messageView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (boldLine != null) {
						boldLine.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (messageView != null) {
						messageView.setText(this.trackInfoYear);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					if (boldLine != null) {
						boldLine.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				boldLine = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				messageView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (boldLine != null) {
						boldLine.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (messageView != null) {
						messageView.setText(this.trackInfoShoutcast);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					if (boldLine != null) {
						boldLine.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				boldLine = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				messageView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (boldLine != null) {
						boldLine.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (messageView != null) {
						messageView.setText(this.trackInfoDescription);
						messageView.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the dialog has laid out its content and
						// the saved offset fits; it is only restored when a description is shown.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio442487.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (boldLine != null) {
						boldLine.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (which == 3) {
			// Dialog 3 starts the lookup for trackItem. Live streams, asset files and other files
			// use separate tasks, but every path ends by closing dialog 3 and either opening
			// dialog 2 or showing a toast.
			final AudioItem item = this.trackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last lookup failed is not queried again; its info dialog
					// opens at once from TrackInfo2.empty(), which fillStreamInfo turns into title
					// and description only.
					if (isNewUri(item.uri)) {
						this.trackItem = item;
						final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
							@Override
							public final void onResolved(final TrackInfo2 trackInfo) {
								Audio442487.this.showTrackInfo(item, trackInfo);
							}

							@Override
							public final void onError(final String url, final int code) {
								// The failure path also runs on the handler: it closes the
								// progress dialog, names the URI in a toast when there is one, and
								// records it in lastBadUri so the next request for that stream
								// skips the lookup.
								Audio442487.this.activeTask = null;
								Audio442487.this.trackItem = null;
								final Handler handler = Audio442487.this.handler;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio442487.this.removeDialog(3);
											String errorText;
											if (url != null) {
												errorText = Audio442487.this.getString(R.string.error_getting_track_info_with_uri, url);
											} else {
												errorText = Audio442487.this.getString(R.string.error_getting_track_info_no_uri);
											}
											Audio442487.this.showToast(errorText);
											Audio442487.this.lastBadUri = url;
										}
									});
								}
							}
						});
						this.activeTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.trackItem = item;
					final TrackInfoCallback fileInfoCallback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo audioFileInfo) {
							// Null means the file's tags could not be read.
							if (audioFileInfo != null) {
								onMetadataFetchComplete(audioFileInfo);
							} else {
								onMetadataFetchFailed(item.uri);
							}
						}

						final void onMetadataFetchComplete(final TrackInfo audioFileInfo) {
							// File tags fill title, artist, album, year and, as description, the
							// comment tag; the fields are set on the handler just before
							// showDialog(2), so onPrepareDialog sees them.
							Audio442487.this.activeTask = null;
							Audio442487.this.trackItem = null;
							final Handler handler = Audio442487.this.handler;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio442487.this.removeDialog(3);
										Audio442487.this.trackInfoTitle = audioFileInfo.title;
										Audio442487.this.trackInfoArtist = audioFileInfo.artist;
										Audio442487.this.trackInfoAlbum = audioFileInfo.album;
										Audio442487.this.trackInfoYear = audioFileInfo.year;
										// A file has no stream statistics; the last stream's would stay shown.
										Audio442487.this.trackInfoShoutcast = "";
										Audio442487.this.trackInfoDescription = audioFileInfo.comment;
										Audio442487.this.trackInfoScrollY = 0;
										Audio442487.this.showingTrackInfo = true;
										Audio442487.this.showDialog(2);
									}
								});
							}
						}

						final void onMetadataFetchFailed(final String url) {
							Audio442487.this.activeTask = null;
							Audio442487.this.trackItem = null;
							final Handler handler = Audio442487.this.handler;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio442487.this.removeDialog(3);
										String errorText;
										if (url != null) {
											errorText = Audio442487.this.getString(R.string.error_getting_track_info_with_uri, url);
										} else {
											errorText = Audio442487.this.getString(R.string.error_getting_track_info_no_uri);
										}
										Audio442487.this.showToast(errorText);
									}
								});
							}
						}
					};
					// Assets are opened below the playlist's folder: folder "tracks" and uri
					// "a.mp3" give "tracks/a.mp3", and a null or empty folder uses the uri alone.
					// openFd throws IOException when the asset is missing or stored compressed,
					// handled below like a failed lookup.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
						this.activeTask = assetInfoTask;
						try {
							String file = item.uri;
							final String folder = (this.playlist != null) ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							this.activeTask = null;
							this.trackItem = null;
							final Handler handler = this.handler;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio442487.this.removeDialog(3);
										Audio442487.this.showToast(Audio442487.this.getString(R.string.error_getting_track_info_with_filename, item.uri));
									}
								});
							}
						}
					} else {
						// Any other non-stream item is read by URI through StreamInfoTask,
						// reporting to the same callback.
						final StreamInfoTask audioFileInfoTask = new StreamInfoTask(fileInfoCallback);
						this.activeTask = audioFileInfoTask;
						audioFileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, the progress dialog is closed and an error toast shown.
				final Handler handler2 = this.handler;
				if (handler2 != null) {
					handler2.post(new Runnable() {
						@Override
						public final void run() {
							Audio442487.this.removeDialog(3);
							Audio442487.this.showToast(Audio442487.this.getString(R.string.error_no_track));
						}
					});
				}
			}
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 is the request from requestSettingsPermission. The grant is judged by
		// canWriteSettings, not by resultCode; startAction may then still ask for storage access.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					startAction(this.pendingType, this.pendingIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone radio gives false;
		// when no TelephonyManager is available the method answers true.
		return telephony == null || telephony.getPhoneType() != 0;
	}
	private void setRingtone(final int index, final int type) {
		// "mounted" is Environment.MEDIA_MOUNTED. The checks run in order, each failure with its
		// own toast: storage, playlist, valid item, not a live stream, then telephony for ringtone
		// type 1 only. A passing item goes to SetRingtoneService with its folder and type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	private String getTypeLabel(final int type) {
		String label;
		// Accepts only the ringtone types 1, 2 and 4 and throws for anything else, including the
		// context-menu type 3, which callers convert to 4 first.
		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	private String buildNowPlaying(final AudioItem item) {
		String combinedTitle = "";
		if (item != null) {
			final String title = item.title;
			// With a title, the present parts of artist, album and year follow in parentheses,
			// comma-separated in that order: title T, artist A, no album and year Y give "T (A,
			// Y)"; with none of them it stays "T". A shareable uri is then appended after a space.
			if (title != null && title.length() > 0) {
				combinedTitle = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					combinedTitle += " (";
					if (hasArtist) {
						combinedTitle += artist;
						if (hasAlbum) {
							combinedTitle = combinedTitle + ", " + album;
							if (hasYear) {
								combinedTitle = combinedTitle + ", " + year;
							}
						} else {
							if (hasYear) {
								combinedTitle = combinedTitle + ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							combinedTitle += album;
							if (hasYear) {
								combinedTitle = combinedTitle + ", " + year;
							}
						} else {
							if (hasYear) {
								combinedTitle += year;
							}
						}
					}
					combinedTitle += ")";
				}
				if (item.hasShareableUri()) {
					if (combinedTitle.length() > 0) {
						combinedTitle += " ";
					}
					combinedTitle += item.uri;
				}
			} else {
				// Without a title the uri alone is used, and a null item gives an empty text;
				// every result is wrapped in the listening_to string.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					combinedTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, combinedTitle);
	}
	@Override
	public final void onClick(final View v) {
		if (v != null) {
			final int i = v.getId();
			if (i == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays the playlist's current index, 0 without a playlist, after handing this
					// playlist to the service; this takes the service over even if it was playing
					// another playlist.
					serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					Audio442487.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
			} else if (i == R.id.stop) {
				if (this.audioService != null) {
					final Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
			} else if (i == R.id.prev) {
				// When the service plays this playlist it changes tracks itself; otherwise only
				// the local selection moves and the list is redrawn, with no playback started.
				if (isPlayingPlaylist()) {
					final Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by a
				// toast.
				switch (getRepeatMode()) {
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
	}
	private void showRefreshItem() {
		// With the menu built, the refresh item's action view is expanded; before that, the
		// request is only recorded for onCreateOptionsMenu.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}
	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops the reference. Without a
		// service playing this playlist, the bar is disabled and the controls return to idle: 0:00
		// times, play button, no_track title, no blinking.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayButtonState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				final RecyclerView.Adapter adapter = this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			// With a track loaded, the bar's range is the track duration, matching the positions
			// from getCurrentPosition; a position or duration of -1 shows as 0:00.
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only when no view has been resolved yet or it shows
				// nothing or no_track, so a status or error text set by a broadcast stays visible.
				if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getCurrentPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second progress loop only while playing; progressUpdater keeps
				// re-posting itself as long as the service plays.
				if (this.audioService.isPlaying()) {
					final SeekBar seekBar = this.seekBar;
					seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// Only drags by the user seek, and only when the service plays this playlist; the time
			// label follows the thumb either way. Progress set by code has fromUser false and
			// triggers no seek.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && Audio442487.this.audioService != null) {
						if (Audio442487.this.isPlayingPlaylist()) {
							Audio442487.this.audioService.seekTo(progress);
						}
						Audio442487.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			setPlayButtonState(this.audioService.isPlaying());
		}
	}
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.LOAD", null, this, Audio442487_PlaylistManager.class);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		// maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion.
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	private void savePlaylist() {
		final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.action.SAVE", null, this, Audio442487_PlaylistManager.class);
		intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		// The playlist to save goes through setLoadedPlaylist, not the intent.
		Audio442487_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}
	private void setPlayButtonState(final boolean showPause) {
		boolean doPause = showPause;
		// Pause is shown only when asked for and the service plays this playlist, so another
		// playlist's playback never shows a pause button here; exactly one of the two buttons is
		// visible.
		if (showPause && isPlayingPlaylist()) {
			doPause = true;
		} else {
			doPause = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (doPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (doPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and switches only to the active tint; SEQUENTIAL
			// and any other mode reset the drawable and use the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the
			// active tint, OFF and any other mode the inactive one.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing new
			// toasts; null or empty text shows nothing.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText((CharSequence)text);
				this.toast.show();
			}
		}
	}
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText((CharSequence)text);
		}
	}
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText((CharSequence)text);
		}
	}
	private void setTrackTitle(final String title) {
		// The text is recorded before the view lookup, so statusText is right even when the title
		// view is missing.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText((CharSequence)title);
		}
	}
	private void stopBlink() {
		// Does nothing before the time view has been looked up; otherwise the label is forced
		// visible, since the blinker may stop during its hidden phase.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}
	private boolean isCachedFileAvailable(final String path) {
		// The cache service maps the stored path to a file, which must exist; false without a
		// cache service or with a null or empty path.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
	}
	private void fillStreamInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// TrackInfo2.empty() is compared by reference, so that instance or null means no stream
		// info. Otherwise the title gains the current song after a blank line: item "R" and song
		// "S" give "R", two line separators, then "S".
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// Five lines: online for any nonzero status or offline, current and unique listeners,
			// peak, maximum and bitrate.
			this.trackInfoShoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Stream lookups give no artist, album or year, so these are cleared rather than left from
		// an earlier file.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Only when the service holds a different instance from newPlaylist is the
				// index remapped. If it is not even the same list as newPlaylist, the method
				// returns and the service keeps its own playlist.
				if (!servicePlaylist.isSameObject(newPlaylist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own current index is kept only if it points at the item the
					// service is playing. Otherwise that item is searched in newPlaylist by item,
					// then by uri: index 2 holding X while Y plays, with Y at position 5 of
					// newPlaylist, gives 5. An index not valid in newPlaylist, such as -1, leaves
					// newPlaylist's own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state; a service with no
				// playlist skips this and just receives newPlaylist below.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	// Fixed flags
	private static boolean shouldRefreshControls() {
		return true;
	}
	private static boolean isLoggingEnabled() {
		return false;
	}
	private static boolean shouldShowNowPlaying() {
		return true;
	}
	private static boolean isAutoPlayEnabled() {
		return false;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Mirrors the player's broadcasts onto the controls; every broadcast is dropped unless the
	 * service plays this playlist, so playback from another screen leaves this one idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio442487.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
				intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				// The state arrives by name and is parsed with valueOf. Preparing shows the
				// now-playing text and the pause button and resets progress; Stopped resets
				// progress and blanks a real title; Playing refreshes all controls; Paused shows
				// play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (Audio442487.this.audioService != null) {
							Audio442487.this.setTrackTitle(Audio442487.this.audioService.getNowPlayingText());
						}
						Audio442487.this.setPlayButtonState(true);
						Audio442487.this.stopBlink();
						if (Audio442487.this.seekBar != null) {
							Audio442487.this.seekBar.setProgress(0);
						}
						Audio442487.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio442487.this.resetProgress();
						Audio442487.this.setPlayButtonState(false);
						Audio442487.this.stopBlink();
						if (Audio442487.this.statusText != null && !Audio442487.this.statusText.equals(Audio442487.this.getString(R.string.no_track))) {
							Audio442487.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio442487.shouldRefreshControls();
						Audio442487.this.updateControls();
						Audio442487.this.setPlayButtonState(true);
						Audio442487.this.stopBlink();
						break;
					case Paused:
						Audio442487.this.setPlayButtonState(false);
						Audio442487.this.startBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so rows can show the new state.
				final RecyclerView.Adapter adapter = Audio442487.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio442487.this.seekBar != null) {
					// A seek reported by the player moves the bar and time label; with no seek bar
					// the broadcast is ignored.
					final int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
					Audio442487.this.seekBar.setProgress(seekPosition);
					Audio442487.this.setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					Audio442487.isLoggingEnabled();
				}
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio442487.shouldShowNowPlaying();
				String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text arriving while the service is
				// stopped and a real title is already shown blanks the title instead, as Stopped
				// does above.
				if (text == null || text.length() == 0) {
					text = Audio442487.this.getString(R.string.no_track);
				} else if (Audio442487.this.audioService != null && Audio442487.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio442487.this.statusText != null && !Audio442487.this.statusText.equals(Audio442487.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio442487.this.setTrackTitle(text);
			} else if (!"com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action) && "com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio442487.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Installs the playlist manager's results: a loaded or expanded playlist replaces
	 * this.playlist, keeps the stored modes, is synced into the player and shown, and a failed
	 * load turns into an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean isSamePlaylist = true;
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before this.playlist is replaced: false without a service or when the
				// service holds a playlist that does not match the current one; a service with no
				// playlist counts as the same.
				if (Audio442487.this.audioService == null || Audio442487.this.audioService.getPlaylist() != null && !Audio442487.this.audioService.getPlaylist().matches(Audio442487.this.playlist)) {
					isSamePlaylist = false;
				}
				// The stored modes are read before the swap and laid over the loaded playlist, so
				// a file saved with other modes does not change them.
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio442487_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Audio442487.this.playlist = loadedPlaylist;
					Audio442487.this.playlist.repeatMode = savedRepeatMode;
					Audio442487.this.playlist.shuffleMode = savedShuffleMode;
					Audio442487.this.syncServicePlaylist(Audio442487.this.playlist);
					Audio442487.this.refreshAdapter();
					Audio442487.this.updateModeIcons();
					// A loaded playlist is written straight back through savePlaylist; the
					// PLAYLIST_EXPANDED branch below has no such call.
					Audio442487.this.savePlaylist();
					if (isSamePlaylist) {
						// isSamePlaylist is true only with a bound service, so audioService is not
						// null here.
						Audio442487.this.audioService.setPlaylist(Audio442487.this.playlist);
						Audio442487.this.audioService.startPosition = 0;
					}
					Audio442487.shouldRefreshControls();
					Audio442487.this.updateControls();
					Audio442487.isLoggingEnabled();
					if (Audio442487.this.audioService != null && Audio442487.this.isPlayingPlaylist() && Audio442487.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio442487.this.startBlink();
					}
					Audio442487.isAutoPlayEnabled();
				}
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the playlist is built by expansion instead; the
				// result arrives as PLAYLIST_EXPANDED.
				Audio442487.this.expandPlaylist();
			} else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio442487.this.audioService == null || Audio442487.this.audioService.getPlaylist() != null && !Audio442487.this.audioService.getPlaylist().matches(Audio442487.this.playlist)) {
					isSamePlaylist = false;
				}
				final Playlist.RepeatMode repeatMode2 = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
				final Playlist expandedPlaylist = Audio442487_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					Audio442487.this.playlist = expandedPlaylist;
					Audio442487.this.playlist.repeatMode = repeatMode2;
					Audio442487.this.playlist.shuffleMode = shuffleMode2;
					Audio442487.this.syncServicePlaylist(Audio442487.this.playlist);
					Audio442487.this.refreshAdapter();
					Audio442487.this.updateModeIcons();
					if (isSamePlaylist) {
						Audio442487.this.audioService.setPlaylist(Audio442487.this.playlist);
						Audio442487.this.audioService.startPosition = 0;
					}
					Audio442487.isAutoPlayEnabled();
				}
				// Progress stops whether or not the manager returned a playlist.
				Audio442487.this.hideRefreshItem();
			} else if (!"com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.torbetix.nadadering.mobilelegendslengkap.Audio442487.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error ends the refresh progress; saving and loading errors
					// change nothing, and a missing status does nothing.
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio442487.this.hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Audio442487.isAutoPlayEnabled();
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheStateTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the pass reads the playlist and both services
		 * through it.
		 */
		Audio442487 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the UI thread after the pass; the list is redrawn only when the pass changed
			// something.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recycler != null) {
				final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			// Nothing is done without a playlist and a bound cache service; the loops read
			// activity fields from the background thread.
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean storageAvailable = DeviceStatus.isStorageAvailable();
				final boolean networkAvailable = DeviceStatus.isNetworkAvailable();
				if (this.activity.audioService != null) {
					// Items count as current only when the service plays this playlist; otherwise
					// they are compared with AudioItem.empty() instead of another playlist's
					// track.
					final boolean servicePlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = servicePlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameTrack(currentItem);
							if (this.activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A cached entry whose file is missing, or whose storage is
								// unavailable, loses its flag; a DOWNLOADED entry not yet flagged
								// is flagged when its file exists and reset to NONE when not.
								// Example: a flagged item whose file was deleted is unflagged and
								// the list redrawn.
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path))) {
										this.activity.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
										this.activity.audioCacheService.setFlagged(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With network, a QUEUED download is restarted for cacheable
								// non-stream items; an entry left in PLAYING or STREAMING for a
								// track the service is not playing becomes STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused; when the service is
							// neither, the entry stays as it is.
							if (servicePlaying && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run, and play states stay as stored.
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									this.activity.audioCacheService.setFlagged(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
										this.activity.audioCacheService.setFlagged(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
