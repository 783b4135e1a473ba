/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a control bar. The
 * playlist is either built from resource arrays in onCreate or obtained from
 * Audio442503_PlaylistManager, which loads, expands and saves it as a JSON file and answers
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them. The fields playlist,
 * audioService and cacheService are therefore the state that every handler reads. Context menu
 * actions set a track as a sound after permission round trips, manage cache downloads, or open a
 * track info dialog that background metadata tasks fill.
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

public class Audio442503 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean loggingEnabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the "material"
   * parent can be reached from here.
   */
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

  /**
   * Keeps its default until onToolbarSwatchReady receives a swatch other than -1, which also
   * paints the control layout with it.
   */
  private int toolbarBackgroundColor; // Background color of the control bar
  private String statusText; // Text we're displaying in the title
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy; onServiceDisconnected
   * and onStop leave it in place, so callers test it for null instead of consulting serviceBound.
   */
  private AudioService audioService; // Our audio service, if currently active
  /**
   * Null means not registered. onStart creates and registers a receiver only while this is null,
   * and onStop unregisters it and sets it back to null, so repeated onStart calls do not register
   * it twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache connection's onServiceConnected until onStop unbinds or the service
   * disconnects; onStart binds the cache service only while it is false.
   */
  private boolean cacheServiceBound;
  /**
   * While this is null, the context menu cases start AudioCacheService with explicit intents
   * instead of calling it directly.
   */
  private AudioCacheService cacheService; // Our cache service, if currently active
  /**
   * This receiver and the next use the same null-means-unregistered pattern as
   * audioServiceReceiver.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A new task is started each time the cache service connects; onStop cancels it and drops the
   * reference, so its loop stops at the next isCancelled check.
   */
  private Audio442503.CacheSyncTask cacheSyncTask;
  /**
   * The inflated body of the track info dialog (id 2), created in onCreateDialog and read by
   * onPrepareDialog to fill the rows and by onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY; // Scroll Y position of the track info
  String trackInfoTitle; // The title of the track shown in the dialog
  /**
   * The track info strings are written by showTrackInfoDialog, saved and restored through the
   * instance state bundle, and rendered by onPrepareDialog, which hides any row whose string is
   * null or empty.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; it is non-null while a lookup runs. It is saved as a
   * Parcelable, and onCreate treats a restored one as a reason to load the playlist with a max age
   * of 0.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata task, kept so that the progress dialog's cancel listener and onDestroy
   * can cancel it; showTrackInfoDialog clears it when results arrive.
   */
  MetadataTask trackInfoTask;
  /**
   * Declared volatile so that a write on one thread is seen by reads on another. isNewTrackUrl
   * compares item URLs against it, and it round-trips through the bundle key LastBad7Html.
   */
  volatile String lastLoadedUrl;
  /**
   * True when the playlist comes from the playlist manager instead of fixed resource arrays. It
   * gates the refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * onCreate clears it, and onServiceConnected or refreshPlaylistView clears it once used; an
   * autoPlayTrackIndex of 0 or more takes priority over it.
   */
  private boolean autoPlayPending; // If set, start playing first track when service is started
  /**
   * Set to true by onRetainCustomNonConfigurationInstance and reset to false in every onPause.
   */
  private boolean configurationChanging; // Whether configuration is changing

  /**
   * Looked up in onCreate without a null check, so playTrack, the receivers and refreshPlaybackUi
   * dereference it directly; the layout must define R.id.recycler.
   */
  protected RecyclerView playlistRecyclerView;
  /**
   * Used by refreshPlaylistView to scroll to the saved row and by savePlaybackState to read the
   * first fully visible row.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Null before the menu is created, or when needRefreshAction removed the item;
   * startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
   */
  private MenuItem refreshMenuItem; // Refresh menu item, used for animation
  /**
   * startRefreshAnimation sets it while there is no menu item yet, and onCreateOptionsMenu acts on
   * it. It is saved in the instance state, so a recreated activity resumes the animation.
   */
  private boolean startProgressWhenReady; // Start progress animation when menu ready?
  /**
   * Derived from playlistExpandable in onCreate; when it is false, onCreateOptionsMenu removes the
   * refresh item.
   */
  private boolean needRefreshAction; // Show refresh action?
  /**
   * Set when showTrackInfoDialog opens the dialog and cleared by the dialog's OK and cancel
   * listeners; onCreate restores it and uses it to choose the playlist's max age.
   */
  boolean showingTrackInfo; // Whether we're showing the track info dialog
  /**
   * May be replaced by the service's own instance on connect, or by a list from the playlist
   * manager, so code compares playlists with matches and only sometimes by identity.
   */
  private Playlist playlist;
  private ActionTask cacheConnection;

  /**
   * The control bar views are looked up lazily: the setters fetch them on first use, and onStop
   * nulls seekBar and trackTitleView so they are fetched again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 marks it unset. onCreate fills it from AppUtils.getStationId, and it is passed to
   * AppUtils.getAppName whenever share text needs the app name.
   */
  int artworkColor = -1;

  // Variables used to implement ringtone-setting commands
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, holds a sound request while permission dialogs are open:
   * code 1 is ringtone, 2 notification, 3 alarm and -1 none, and this field holds the track index
   * for that request. Paths that finish or abandon the request reset both fields to -1.
   */
  private int pendingRingtoneType = -1;

  /**
   * Overwritten in each onStart from PodcastPreferences, so STREAM only covers the time before the
   * first onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use and reused by showToast, which swaps in new text each time it shows it.
   */
  private Toast toast = null;
  /**
   * Starting values only; applyTheme replaces both colors from the toolbar theme or from the
   * swatch's title color.
   */
  private int activeColor = 0xDFFFFFFF; // Color used to indicate active play modes, etc.
  private int inactiveColor = 0xDFFFFFFF; // Color used to indicate inactive play modes, etc.
  /**
   * serviceBinding marks a bindService call that has been made; onStart binds only when both flags
   * are false, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These switches are fixed to true here. They gate which context menu entries are added and
   * which group handlers act, and shareOptionEnabled controls the toolbar share action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;
  private boolean timeBlinkVisible = false; // Whether time text view is visible
  /**
   * Created with the looper of the constructing thread, which is the main thread for an activity,
   * so work posted through it, such as showing track info dialogs, runs on the main thread.
   */
  private final Handler handler = new Handler();
  private int displayRotationValue = -1;
  /**
   * -1 means no track was requested; onCreate reads it from the AutoPlayTrack extra only on a
   * fresh start.
   */
  private int autoPlayTrackIndex = -1; // Track to play when service is started

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service. If that reference yields null, the playlist
      // work below is skipped and only the controls and mode icons are refreshed.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed first, so the seek bar and title reflect the service before the
      // playlists are compared.
      refreshPlaybackUi();
      // A service paused on our playlist makes the elapsed time blink, as the Paused broadcast
      // does.
      if (audioService != null && isServicePlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkController != null) {
          blinkController.start();
        }
      }

      // Match the service's track list with ours
      if (playlist != null && audioService != null) {
        // There are three outcomes. If the service holds a non-empty list that matches ours, we
        // adopt its instance. If it has none or an empty one, we give it ours. If it holds a
        // different non-empty list, that list is left in place.
        Playlist plist = audioService.getPlaylist();
        if (plist != null && plist.size() != 0) {
          if (playlist.matches(plist)) {
            // Adopting the service's object means the track index and modes that the service
            // changes are the same ones this activity and its adapter read.
            playlist = plist;
            // Resetting startPosition and turning autoplay off keeps the service from starting on
            // its own after the handoff; playTrack below starts playback when it is requested.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The playlist adapter is still pointing to the old playlist, so
            // update its track list, too
            final PlaylistAdapter adapter =
                (PlaylistAdapter) playlistRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(plist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // If we want to automatically begin playing when connected, do so
        if (autoPlayTrackIndex >= 0) {
          // An explicit index from the launch intent wins over autoPlayPending, which asks for the
          // first track. Both are cleared, so a later reconnect does not play again.
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else {
          if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }

      // The icons come from the stored preferences, so they show the user's last choice rather
      // than the service's state.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps pointing at the old service until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The service is switched to the shared cache file before this activity's own cache file is
      // merged into it, and the sync task is started only after both calls.
      cacheService.switchTo("audio_cache.dat");
      cacheService.loadAndMerge("Audio442503_cache.dat");
      // Each connection starts a new task and hands it this activity through its activity field
      // before execute; onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio442503.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the flag lets the next onStart bind again.
      cacheServiceBound = false;
      cacheConnection = null;
    }
  };

  /**
   * Each run flips the current time label. With timeBlinkVisible false it hides the label and sets
   * the flag, and the next run shows the label and clears the flag. Blinker decides the timing,
   * and resetTimeBlink stops it and forces the label visible.
   */
  private Blinker blinkController = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Toggle the visibility of the current time view
      if (currentTimeView != null) {
        if (timeBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * While the service plays, this reschedules itself on the seek bar every 1000 ms and copies the
   * position to the bar and the elapsed label; once playback stops it does not post again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        final int progress = audioService.getCurrentPosition();
        // A position of -1 is shown as 0:00 in the label, while the bar is handed the -1 as it is.
        if (progress != -1) {
          seekBar.setProgress(progress);
          setElapsedTimeText(TimeFormatter.format(progress));
        }
        else {
          seekBar.setProgress(progress);
          setElapsedTimeText("0:00");
        }
        // Update ourselves again if we're playing
        if (audioService.isPlaying()) {
          // postDelayed on the view queues the runnable on the main thread. onStop nulls seekBar,
          // which ends the chain at the next run's null check.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    // The "material" argument selects which parent the shared resolver checks for.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The names of the classes that count as this activity's parents, read from a string array
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The activity title string doubles as the name sent with analytics.
    return getString(R.string.Audio442503_activity_title);
  }

  @Override
  protected void setContentView() {
    // This layout must contain the music_controls stub, the recycler and the ad layout that
    // onCreate looks up.
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);

    // onStart registers all three receivers through this manager, so it has to be set here.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio442503_activity_title);

    // The control bar is inflated from a ViewStub. NO_ID as the inflated id lets the inflated root
    // keep the id its own layout gives it, and the stub is hidden if inflation returns nothing.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up here, and updatePlayButtons repeats the lookup if they were
    // missing. All transport and mode buttons send their clicks to onClick.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton =
        (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton =
        (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // There is no null check here, so the layout must provide R.id.recycler. setHasFixedSize tells
    // RecyclerView that adapter changes do not resize it.
    playlistRecyclerView = (RecyclerView)findViewById(R.id.recycler);
    playlistRecyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistRecyclerView.setLayoutManager(layoutManager);

    if (artworkColor == -1) {
      // Filled only while still at -1, so a value set earlier is kept.
      artworkColor = AppUtils.getStationId(this);
    }

    // Load settings from the saved instance state if it exists
    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true when the dialog was open or a lookup was running at save
    // time; either case makes the playlist load below pass 0 as its max age.
    if (inState != null) {
      restoringTrackInfo = inState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastLoadedUrl = inState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)inState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = inState.getString("TrackInfoTitle");
      trackInfoAlbum = inState.getString("TrackInfoAlbum");
      trackInfoArtist = inState.getString("TrackInfoArtist");
      trackInfoYear = inState.getString("TrackInfoYear");
      trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
      trackInfoDescription = inState.getString("TrackInfoDescription");
      trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
      statusText = inState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = inState.getBoolean("NeedRefreshAction");
      playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    // Launch extras are read only when there is no saved state, so a rotation does not replay the
    // requested track.
    final Intent intent = getIntent();
    if (intent != null && inState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Three paths follow. With the manager idle and Playlist.isExpandable true, the saved JSON is
    // loaded. With the manager idle and a fixed list, the playlist is built here from resource
    // arrays. With the manager busy, the activity waits for its broadcast and only restores the
    // flags and the refresh animation.
    if (!Audio442503_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio442503_track_types,
          R.array.Audio442503_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a plain launch passes 86400000 as the maximum age in milliseconds, while a
        // return with the track info dialog open or a lookup pending passes 0.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        // addTracks takes the four resource arrays for files, titles, descriptions and types, and
        // returns the builder that then receives the modes and the owner.
        final Playlist.PlaylistExpander playlistExpander =
              new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio442503/playlist_867437_245788_442503";
        final Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
            R.array.Audio442503_track_files,
            R.array.Audio442503_track_titles,
            R.array.Audio442503_track_descriptions,
            R.array.Audio442503_track_types);
        // The modes come from the stored preferences, so a rebuilt list starts with the user's
        // shuffle and repeat choices.
        trackExpander.autoMode = Playlist.AutoMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        // The class name is the playlist's owner in both builders; the folder string above is its
        // id, which is passed as PLAYLIST_ID when caching with autoplay.
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        // Hands the built list to the adapter; the service only receives it in onServiceConnected
        // or playTrack.
        refreshPlaylistView();
      }
    }
    else {
      // The flags are recomputed only on a fresh start; after recreation the values restored above
      // are kept.
      if (inState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio442503_track_types,
            R.array.Audio442503_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While the manager is expanding, the refresh animation resumes, or is deferred until the
      // menu exists.
      if (Audio442503_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation time.
    final Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotationValue = display.getRotation();
    }

    // -1 asks applyTheme to take its colors from the toolbar theme.
    applyTheme(-1);
  }

  private void applyTheme(int activeColorValue) {
    // -1 means the active color comes from the toolbar theme's primary color. If the theme
    // attribute is absent (resource id 0), activeColor keeps its current value.
    if (activeColorValue == -1) {
      int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
      }
    }
    else {
      activeColor = activeColorValue;
    }

    // Inactive color defaults to the active color unless the toolbar theme
    // provides one
    inactiveColor = activeColor;
    int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
    }

    // Play, pause, previous, next and both time labels take activeColor. Shuffle and repeat start
    // in inactiveColor and are re-tinted by their update methods when a mode is on.
    final ImageView drawerButton = (ImageView)findViewById(R.id.play);
    if (drawerButton != null) {
      drawerButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(activeColor);
    }
    final TextView elapsedTimeTextView = (TextView)findViewById(R.id.time_current);
    if (elapsedTimeTextView != null) {
      elapsedTimeTextView.setTextColor(activeColor);
    }
    final ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(activeColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    // -1 means there is no swatch, so the bar keeps its background. The title text color is passed
    // on in every case, and a -1 there makes applyTheme fall back to the theme.
    if (swatchColor != -1) {
      toolbarBackgroundColor = swatchColor;
      final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarBackgroundColor);
      }
    }
    applyTheme(titleTextColor);
  }

  private static String getEventKey() {
    // Lowercases a constant, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Get preferred type of player to use for network streams
    playerType = PodcastPreferences.getPlayerType(this);

    // If we're not bound to the service, bind to it now
    if (!serviceBound && !serviceBinding) {
      // The flag is set before bindService, and it stays true until onStop, so a later onStart
      // while the connection is pending does not bind a second time.
      serviceBinding = true;
      final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // Binds whenever no cache connection has arrived yet, because cacheServiceBound is set only in
    // the connection callback.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register a broadcast receiver to receive status updates from the
    // audio service while we are running
    if (audioServiceReceiver == null) {
      // Registered through LocalBroadcastManager, so only broadcasts sent through the same manager
      // inside this process reach these receivers.
      final IntentFilter filter = new IntentFilter(
          "com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register a broadcast receiver to receive ringtone status updates from
    // SetRingtoneService while we are running
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register a broadcast receiver to receive status updates from
    // the playlist manager while we are running
    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Make sure we have current state of player
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only manager-backed playlists are checked. An EXPANDED status triggers expandPlaylist and
    // skips the load, while a SAVED status reloads the saved JSON with the 86400000 max age.
    if (playlistExpandable) {
      AdManager.refresh();

      // Pick up a playlist that was expanded or saved while we were stopped
      final PlaylistStatus playlistStatus = Audio442503_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves on every pause, so refreshPlaylistView can scroll back to the same row later.
    savePlaybackState();

    configurationChanging = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The blinking is stopped first, so the time label is visible when the activity returns.
    resetTimeBlink();

    // Save the current playlist unless the playlist manager is already busy
    if (playlistExpandable && !Audio442503_PlaylistManager.isSavingOrExpanding(this)) {
      // The save hands the current playlist to the manager through its static slot. It is skipped
      // while the manager is saving or expanding, so the list that the manager is producing in
      // that slot is not replaced.
      savePlaylist();
    }

    // cancel(true) sets the cancelled flag, which the sync loop checks on each pass; a cancelled
    // AsyncTask gets onCancelled instead of onPostExecute.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // If we're bound to the audio service, unbind from it now
    if (serviceBound) {
      // Unbinding happens only after a connection has arrived; both flags are then reset so the
      // next onStart binds again.
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // Unregister the broadcast receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping these references makes the setters and refreshPlaybackUi look the views up again,
    // and a null trackTitleView also makes refreshPlaybackUi rewrite the title.
    trackTitleView = null;
    seekBar = null;

    // Ensure the menu refresh button's animation is stopped
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // The metadata task is cancelled and the item and service references are dropped before super,
    // so a running task does not outlive the activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark again.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The in-flight item is saved only when there is one; onCreate uses it to detect an
    // interrupted lookup.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastLoadedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no
    // TrackInfoScrollY is written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scView = trackInfoView.findViewById(R.id.scrollview);
      if (scView != null) {
        trackInfoScrollY = scView.getScrollY();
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

  /** Expand the playlist manually. */
  private void expandPlaylist() {
    // The request carries the four resource array ids, the JSON file name and a save-after flag.
    // The playlist shell with folder, modes and owner is handed over through the manager's static
    // slot before startService. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio442503_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio442503/playlist_867437_245788_442503";
    expander.autoMode = Playlist.AutoMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio442503_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio442503_track_files);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio442503_track_titles);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio442503_track_descriptions);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio442503_track_types);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
        "Audio442503_playlist.json");
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    startRefreshAnimation();
  }

  /** Refresh our playlist View. */
  private void refreshPlaylistView() {
    // Returns when the recycler does not exist.
    if (playlistRecyclerView == null) {
      return;
    }

    // Set our view's adapter to display the current playlist
    if (playlistRecyclerView.getAdapter() == null) {
      // The adapter is created once, with this activity as its click and context menu listener;
      // after that only its playlist is swapped.
      playlistRecyclerView.setAdapter(
                      new PlaylistAdapter(this, this, this, playlist,
                      R.layout.audio_list_row_audio442503));
    }
    else {
      final PlaylistAdapter adapter =
          (PlaylistAdapter)playlistRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll the list view to the index where we were before
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If we want to automatically begin playing when the service is started,
    // do so here
    if (playlist != null && audioService != null) {
      // Autoplay here does not start over a playing service: a requested track starts only if the
      // service is stopped, or paused on a different playlist. Example: with the service paused on
      // our own list and autoPlayTrackIndex 2, nothing plays, but the index is still cleared.
      if (autoPlayTrackIndex >= 0) {
        final boolean serviceUsingPlaylist = playlist.matches(
            audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceUsingPlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        // Without a requested index, autoPlayPending asks for track 0 under the same conditions;
        // when it is not set, the method ends here.
        if (!autoPlayPending) {
          return;
        }
        final boolean serviceUsingPlaylist = playlist.matches(
            audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceUsingPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public final void onItemClick(int track) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (track < 0) {
      return;
    }

    playTrack(track);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /** Play the track. */
  private void playTrack(int track) {
    // The index is set on our playlist before the adapter check, so it changes even when the item
    // lookup fails.
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)playlistRecyclerView.getAdapter();
    // Playing needs both an item at that adapter position and a known service; otherwise only the
    // index has changed.
    if ((adapter != null ? (AudioItem)adapter.getItem(track) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      // Uses the service's own play action and class, and passes the index as TRACK_INDEX.
      final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", track);
      startService(intent);

      // A null trackTitleView makes refreshPlaybackUi replace the title with the new now-playing
      // text.
      trackTitleView = null;
      // When not bound, the same play intent is used for binding, and the UI refresh waits for
      // onServiceConnected.
      if (!serviceBound) {
        // If we're not bound to the service, bind to it now
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /** Get our user preferences for the audio activity. */
  private SharedPreferences getPlayerPrefs() {
    // Shuffle and repeat live in this named preferences file rather than in the activity's own
    // getPreferences file, so any code that opens the same name sees the same modes.
    return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Set the repeat mode of the player.
   *
   * @param newRepeatMode Mode to set repeat mode to
   * @param toastMessage non-empty message to show or null if a
   * message is not to be shown
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
      String toastMessage)
  {
    // The mode is applied to the service and to our playlist separately because they may be
    // different objects.
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    updateRepeatIcon(newRepeatMode);

    final SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        // commit writes synchronously, so getRepeatMode reads the new value back at once.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Set the shuffle mode of the playlist.
   *
   * @param newShuffleMode Mode to set shuffle mode to
   * @param toastMessage non-empty message to show or null if a
   * message is not to be shown
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
      String toastMessage)
  {
    // Our list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only sets the mode
    // field here.
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's list gets the same mode; the comment below explains when it is also shuffled.
    final Playlist apl = (audioService != null) ? audioService.getPlaylist() : null;
    if (apl != null) {
      apl.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Skipped when hasSameOrder reports the service list is ours, which was just shuffled above.
        if (playlist == null || !apl.hasSameOrder(playlist)) {
          apl.shuffle();
        }
      }
    }
    updateShuffleIcon(newShuffleMode);

    final SharedPreferences prefs = getPlayerPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /** Get the repeat mode of the player. */
  private Playlist.RepeatMode getRepeatMode() {
    // Stored preferences win. With nothing stored, the default name OFF is used, so the playlist
    // and service fallbacks below apply only if the preferences object is null. valueOf throws
    // IllegalArgumentException if the stored string is not a RepeatMode name.
    final SharedPreferences prefs = getPlayerPrefs();
    Playlist.RepeatMode defaultRepeatMode = null;
    if (prefs != null) {
      defaultRepeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (defaultRepeatMode == null) {
      if (playlist != null) {
        defaultRepeatMode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          defaultRepeatMode = audioService.getRepeatMode();
        }
        else {
          defaultRepeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return defaultRepeatMode;
  }

  /** Get the shuffle mode of the player. */
  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, with SEQUENTIAL as the stored default; an unknown stored name
    // throws.
    final SharedPreferences prefs = getPlayerPrefs();
    Playlist.ShuffleMode defaultShuffleMode = null;
    if (prefs != null) {
      defaultShuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (defaultShuffleMode == null) {
      if (playlist != null) {
        defaultShuffleMode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          defaultShuffleMode = audioService.getShuffleMode();
        }
        else {
          defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return defaultShuffleMode;
  }

  /** Save the list position and playback state. */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 comes back when no row is fully visible, for example with an empty list, and it is
      // saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // The player state and current index are written only when a playlist exists, while
          // listIndex is written regardless. These keys go to the activity's own preferences,
          // separate from the shuffle and repeat file.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Show the share button as an action item, or remove it
    if (shareOptionEnabled) {
      // When sharing is enabled, the share item is pinned to the toolbar with the share icon;
      // otherwise it is removed from the menu.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Enable or disable the Refresh option
    if (needRefreshAction) {
      // The refresh item is kept only when needRefreshAction is set, and a deferred animation
      // request is carried out now that the item exists.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and the menu to the base class's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Reflect the shuffle mode in its menu item
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // Runs before each display, so the checked submenu entries follow the stored modes.
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL checks shuffle_mode_off, and any other mode checks shuffle_mode_on.
        int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Reflect the repeat mode in its menu item
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Example: a stored ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
        // repeat_mode_all, and anything else keeps the default repeat_mode_off.
        Playlist.RepeatMode rm = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (rm) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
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
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rc;

    // Handled items set rc to true; an item that leaves rc false is also passed to the base class.
    switch (item.getItemId()) {

      case R.id.goto_current_track:
        // Shows a fixed message and does not scroll the list.
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        rc = true;
        break;

      case R.id.refresh:
        // The list position is saved first, because the EXPANDED handler calls
        // refreshPlaylistView, which scrolls back to the saved row.
        savePlaybackState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        rc = true;
        break;

      case R.id.repeat_mode_all:
        rc = false;
        // Repeat choices need a playlist; without one, rc stays false.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          rc = true;
        }
        break;

      case R.id.repeat_mode_off:
        rc = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          rc = true;
        }
        break;

      case R.id.repeat_mode_single:
        rc = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          rc = true;
        }
        break;

      case R.id.share: {
        // Create some text to send that represents the current track
        String nowPlayingMessage = "";
        // With a service that has a track, its now-playing text is used unless it is empty or the
        // no_track placeholder, and the item's URI is appended after a space when it is shareable.
        if (audioService != null && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingMessage = getString(R.string.listening_to, title);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (nowPlayingMessage.length() > 0) {
              nowPlayingMessage += " ";
            }
            nowPlayingMessage += currentItem.uri;
          }
        }
        else {
          // Without a service track, the playlist's current item is described by
          // buildNowPlayingText, but only when a current index is set.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingMessage = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        // When the message is still empty, listening_to is filled with the app name instead.
        final String subjectText = nowPlayingMessage.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, artworkColor))
            : nowPlayingMessage;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
        startActivity(shareIntent);
        rc = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        rc = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        rc = false;
        break;

      case R.id.stop:
        // The stop intent goes to the service's own class; rc is true even when there is no
        // service.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        rc = true;
        break;

      default:
        rc = false;
        break;
    }
    return rc || super.onOptionsItemSelected(item);
  }

  /** True if the audio service is using our playlist. */
  private boolean isServicePlayingPlaylist() {
    // Compares with matches, so a service holding a different Playlist object that matches ours
    // still counts as playing our playlist.
    return ((audioService != null) && (playlist != null) &&
            (playlist.matches(audioService.getPlaylist())));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu,
      int trackIndex)
  {
    // Each entry encodes the action in its group id and the track in its item id, and
    // onContextItemSelected decodes them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
    // download and play, 12 download, 13 cancel, 19 delete.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      final AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone only on devices with telephone capability
      if (ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
      // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
      if (item != null && item.isCacheable()) {
        // An untracked URI or a missing service gives CacheItem.empty(), so the state tests below
        // have an object to read. A stored file gets the delete entry, a queued or downloading one
        // gets cancel, and anything else gets both download entries.
        CacheItem cached = cacheService != null && cacheService.isTracked(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
        if (cacheService != null && cacheService.isStored(item.uri)) {
          contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
          contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        } else {
          contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
          contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem mi) {
    // The item id carries the track index set in onCreateItemContextMenu; NO_ID marks items from
    // elsewhere, which go to the base class.
    final int track = mi.getItemId();
    if (track != View.NO_ID) {

      // Handle context menu group ID
      switch (mi.getGroupId()) {

        case 1:
          // The sound cases need system-settings write access first. With access, runStorageAction
          // continues; without it, a rationale dialog can lead to the settings screen, which
          // returns through onActivityResult. The break inside the if keeps the request from
          // running when access already exists.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              runStorageAction(1, track);
              break;
            }
            requestWriteSettingsPermission(1, track);
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              runStorageAction(2, track);
              break;
            }
            requestWriteSettingsPermission(2, track);
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              runStorageAction(3, track);
              break;
            }
            requestWriteSettingsPermission(3, track);
          }
          break;

        case 4:
          // Builds the same kind of text as the toolbar share, but for the chosen row; when the
          // playlist or item is missing, a toast is shown and nothing is started.
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem item = playlist.getItem(track);
              if (item != null) {
                final String nowPlayingMessage = buildNowPlayingText(item);
                final String subjectText = nowPlayingMessage.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, artworkColor))
                    : nowPlayingMessage;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          break;

        // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog for
        // that progress dialog picks the item up and launches the task.
        case 6:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null) {
              item.type.isLiveStream();
              gettingTrackInfoItem = item;
              showDialog(3);
            }
          }
          break;

        case 11:
          // Live streams and uncacheable items are skipped. The play intent carries the track,
          // player type, playlist id, manager prefix, title and a second PendingIntent that asks
          // the manager to load the saved JSON; the cache service is handed it to fire once the
          // download is done.
          if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null && item.isCacheable() &&
                !item.type.isLiveStream())
            {
              // Intent passed to the caching service to start playback once
              // the file is downloaded
              final int autoplayRequestCode = IdGenerator.next();
              final Playlist plist = playlist;

              final String title = item.title;
              final Intent uIntent = new Intent(
                  "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this,
                  AudioService.class);
              uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", track);
              uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
              if (plist != null) {
                uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
                        plist.id);
              }
              uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio442503_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
              }
              final Intent lintent = Audio442503_PlaylistManager.createLoadIntent(this, "Audio442503_playlist.json");
              uIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), lintent, 0));
              // Both PendingIntents get distinct request codes from IdGenerator, because
              // PendingIntent identity ignores extras and equal intents with equal codes would be
              // merged.
              final PendingIntent uPendingIntent = PendingIntent.getService(
                  this, autoplayRequestCode, uIntent, 0);
              if (uPendingIntent != null) {
                // With a bound cache service the download is queued directly; otherwise a DOWNLOAD
                // intent with FROM_URI, AUTOPLAY and the PendingIntent starts the service.
                if (cacheService != null) {
                  cacheService.enqueueDownload(item.uri, false,
                      true, uPendingIntent);
                }
                else {
                  final Intent intent = new Intent(
                      "com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                  intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                  intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT",
                      uPendingIntent);
                  startService(intent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12:
          // A plain download, with the same choice between a direct call and an intent and with
          // AUTOPLAY false.
          if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null && item.isCacheable() &&
                !item.type.isLiveStream())
            {
              if (cacheService != null) {
                cacheService.download(item.uri);
              }
              else {
                final Intent intent = new Intent(
                    "com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI",
                        item.uri);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case 13:
          // Cancelling needs a bound cache service; without one nothing happens.
          if (playlist != null && cacheService != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;

        case 14:
          // Groups 14 and 15 both play the chosen track.
          playTrack(track);
          getEventKey();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(track);
          getEventKey();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Pause and stop act only when the service is on our playlist and the chosen row is its
          // current track, so a menu opened on another row does nothing.
          if (audioService != null
              && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(track))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null
              && playlist != null &&
                  playlist.matches(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(track))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;

        case 18:
          // For the current track of our list, the service seeks to 0 and the cached progress for
          // its URI is reset. For other rows, only the cached progress is reset, and only with a
          // bound cache service. The list is redrawn when either happened.
          if (audioService != null
              && playlist != null)
          {
            boolean updateThisUi = false;
            if (playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(track))
            {
              // Restart the current track from the beginning
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.uriAt(track), 0);
              }
              updateThisUi = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress2(playlist.uriAt(track), 0);
              updateThisUi = true;
            }
            if (updateThisUi) {
              final RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          // Deletes the cached file, using the same direct-call or DELETE-intent fallback as the
          // downloads.
          if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if (item != null) {
              if (cacheService != null) {
                cacheService.deleteFromCache(item.uri);
              }
              else {
                final Intent intent = new Intent(
                    "com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(mi);
      }
      // Any handled group consumes the event.
      return true;
    }
    return super.onContextItemSelected(mi);
  }

  /**
   * Set the given track as a sound after making sure the
   * WRITE_EXTERNAL_STORAGE permission has been granted.
   */
  private void runStorageAction(final int requestCode, final int track)
  {
    // The request is stored before any dialog, so the dialog callbacks and
    // onRequestPermissionsResult can complete it.
    pendingRequestCode = requestCode;
    pendingRingtoneType = track;
    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When the user refused before, a rationale dialog comes first. Its OK requests the
      // permission with pendingRequestCode, and its cancel button or a dismissal drops the
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio442503.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                  }
                });
        return;
      }
      // The result will be received in onRequestPermissionsResult()
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      return;
    }

    // We already have permission
    switch (requestCode) {
      // With permission already granted, codes 1, 2 and 3 map to ringtone, notification and alarm,
      // and the track comes from the parameter.
      case 1:
        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsSound(track, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /** Show a dialog explaining why a permission is needed. */
  private void showPermissionRationale(String rationale,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener that tells them apart by the which value; a cancel such as
    // the back key reaches the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
  {
    // An empty grantResults is treated as a denial. The pending fields are cleared after every
    // result, including codes handed to the base class.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType,
                  RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType,
                  RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /** Ask the user to allow modifying system settings. */
  private void requestWriteSettingsPermission(final int requestCode, final int track)
  {
    // The request is saved first. OK opens the system screen for this package's modify-settings
    // permission with request code 50, and onActivityResult picks up from there; cancel drops the
    // request.
    pendingRequestCode = requestCode;
    pendingRingtoneType = track;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Go to the modify system settings screen
                    final Intent startIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI points the settings screen at this app.
                    startIntent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                    startActivityForResult(startIntent, 50);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
  }

  /** True if system settings can be written; always true before API 23. */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /** Called when track info has been received. */
  void showTrackInfoDialog(final AudioItem item,
      final TrackInfo2 stats)
  {
    // The fields are cleared at once, and all dialog work is posted to the main-thread handler,
    // whatever thread calls this.
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Removes the progress dialog, so a later lookup creates a fresh one.
          removeDialog(3);
          // Missing stats, or the TrackInfo2.empty() marker, give just the item title and a blank
          // status section.
          if (stats == null || stats == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            // Example: item title "News" and song title "Live" give "News", two line separators,
            // then "Live". The status block is an online or offline line, then current and unique
            // listeners, peak, max and bitrate, one per line.
            final String separator =
                    System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString((stats.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
          }
          // Artist, album and year are blanked, so their rows are hidden. The description comes
          // from the item, and the dialog opens at its top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackUrl(item.uri);
        }
      });
    }
  }

  /**
   * The track info helpers' steps around the dialog, as showTrackInfoDialog takes them: the lookup
   * is over, the dialog opens at its top, and onPrepareDialog fills its views when it is shown.
   */
  static void clearTrackInfo(Audio442503 activity) {
    // Drops the task and the item, so a new lookup can start.
    activity.trackInfoTask = null;
    activity.gettingTrackInfoItem = null;
  }

  static void refreshTrackInfoViews(Audio442503 activity) {
    // Zero makes the scroll that onPrepareDialog posts go to the top.
    activity.trackInfoScrollY = 0;
  }

  static void updateTrackInfoState(Audio442503 activity) {
  }

  /** True if URL is not null and differs from the last loaded one. */
  private boolean isNewTrackUrl(String url) {
    return (url != null && !url.equals(lastLoadedUrl));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {

      // Track info dialog
      case 2: {
        // Inflated without a parent; the view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface di, int which) {
                    // OK and cancel both clear showingTrackInfo, so a saved state no longer
                    // reports the dialog as open.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                  }
                })
            .create();
        break;
      }

      // Progress dialog while getting track info
      case 3: {
        // An indeterminate progress dialog. Cancelling it stops the task and removes the dialog,
        // so the next showDialog(3) creates and prepares it again.
        final ProgressDialog progressDialog =
                new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            // Cancel getting metadata
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      default: {
        // Ids other than 2 and 3 go to the base class.
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs on every showDialog, so each display refills the rows from the current strings.
    if (id == 2) {
      // Needs both the flag and the inflated view; otherwise the rows keep their earlier contents.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView)trackInfoView
            .findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title falls back to track_has_no_title.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          }
          else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        // Five sections (artist, album, year, status and description) follow one pattern: the
        // heading, divider line and text are shown together when the string is non-empty and all
        // hidden otherwise. The variable artistView is reused for every section's text view.
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
          if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) { headingView.setVisibility(View.GONE); }
          if (lineView != null) { lineView.setVisibility(View.GONE); }
          if (artistView != null) { artistView.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        artistView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
          if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
          if (artistView != null) {
            artistView.setText(trackInfoAlbum);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) { headingView.setVisibility(View.GONE); }
          if (lineView != null) { lineView.setVisibility(View.GONE); }
          if (artistView != null) { artistView.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        artistView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
          if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
          if (artistView != null) {
            artistView.setText(trackInfoYear);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) { headingView.setVisibility(View.GONE); }
          if (lineView != null) { lineView.setVisibility(View.GONE); }
          if (artistView != null) { artistView.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        artistView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
          if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
          if (artistView != null) {
            artistView.setText(trackInfoShoutcast);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) { headingView.setVisibility(View.GONE); }
          if (lineView != null) { lineView.setVisibility(View.GONE); }
          if (artistView != null) { artistView.setVisibility(View.GONE); }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        artistView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
          if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
          if (artistView != null) {
            artistView.setText(trackInfoDescription);
            artistView.setVisibility(View.VISIBLE);
            // Restore the scroll position once the view has been laid out
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Only the description branch restores the scroll, so without a description the
              // saved offset is not applied.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headingView != null) { headingView.setVisibility(View.GONE); }
          if (lineView != null) { lineView.setVisibility(View.GONE); }
          if (artistView != null) { artistView.setVisibility(View.GONE); }
        }
      }
    }

    // Track info progress dialog: start getting the track info
    else if (id == 3) {
      // A live stream whose URL differs from lastLoadedUrl runs StreamInfoTask2 with a
      // StreamCallback, and one with the same URL gets empty info shown directly. Assets run
      // AssetInfoTask on an opened file descriptor, and other items run StreamInfoTask; both
      // report through TrackInfoReadyCallback. With no item, TrackInfoFailureRunnable is posted.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewTrackUrl(item.uri)) {
            gettingTrackInfoItem = item;
            final StreamCallback callback =
                    new StreamCallback(this, item);
            final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfoDialog(item, TrackInfo2.empty());
          return;
        }

        gettingTrackInfoItem = item;
        final TrackInfoReadyCallback badUiRunner =
                new TrackInfoReadyCallback(this, item);
        if (item.isAsset()) {
          final AssetInfoTask assetInfoTask = new AssetInfoTask(badUiRunner);
          trackInfoTask = assetInfoTask;
          try {
            // Prepend the playlist's asset folder, if any
            String assetName = item.uri;
            // Example: folder "Audio442503/playlist_867437_245788_442503" and uri "a.mp3" open
            // "Audio442503/playlist_867437_245788_442503/a.mp3" from the assets; a null or empty
            // folder leaves the uri as it is.
            final String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              assetName = folder + "/" + assetName;
            }
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
            return;
          } catch (IOException e) {
            // When the asset cannot be opened, the lookup state is cleared and TrackInfoRunnable
            // is posted for the item instead of running a task.
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new TrackInfoRunnable(this, item));
            }
            return;
          }
        }
        final StreamInfoTask streamInfoTask = new StreamInfoTask(badUiRunner);
        trackInfoTask = streamInfoTask;
        streamInfoTask.execute(new String[]{item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new TrackInfoFailureRunnable(this));
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used for the modify-settings screen, and access is checked again
    // here. With access and a pending request, runStorageAction resumes it and may still ask for
    // the storage permission; without access the request is dropped.
    if (requestCode == 50) {
      // Check to see if the write settings permission was granted
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 &&
                pendingRingtoneType != -1) {
          runStorageAction(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** True unless the device reports having no phone radio. */
  private boolean hasTelephony() {
    final TelephonyManager tm = (TelephonyManager)getSystemService(
        Context.TELEPHONY_SERVICE);
    // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Set the selected track as the given Ringtone Manager type, which can be
   * a ringtone, notification or alarm.
   */
  private void setAsSound(int track, int type) {
    // The checks run in order, each with its own toast: mounted external storage, a playlist, a
    // valid index, a non-live item, and telephony for the ringtone type.
    boolean isMounted = Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
    if (isMounted) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        }
        if (item != null) {
          // Cannot set a stream as a ringtone, notification sound or
          // alarm
          final boolean isLive = item.type.isLiveStream();
          if (isLive) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            // The work is handed to SetRingtoneService with the item, the playlist folder and the
            // RingtoneManager type; the service's outcome arrives as RINGTONE_SET or ERROR local
            // broadcasts.
            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM",
                item);
            setRingtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE",
                type);
            startService(setRingtoneIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /** Get the name of the given sound type. */
  private String getSoundTypeName(int type) {
    // Only the three RingtoneManager types map to names and any other value throws; the callers
    // here pass only those three.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Build text to be displayed when we are listening to item.
   *
   * @param item is the currently playing item
   */
  private String buildNowPlayingText(final AudioItem item) {
    // Example: title "Song", album "LP", artist "Band" and year "1999" give "Song (LP, Band,
    // 1999)", and title plus year alone give "Song (1999)". Without a title, the URI alone is
    // used. The result is wrapped in the listening_to string, even when empty.
    String nowPlayingMessage = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        if (item.hasShareableUri()) {
          // The URI follows the title after one space when hasShareableUri. An item without a title
          // falls back to its URI alone.
          nowPlayingMessage = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else {
          nowPlayingMessage = title;
        }
      }
      else {
        final String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlayingMessage = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingMessage);
  }

  @Override
  public void onClick(View v) {
    final View view = v;
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        // Play gives the service our playlist and its current index, or 0 without a playlist.
        // Unlike playTrack it does not bind first, so it does nothing until the service is known.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }

      else if (id == R.id.pause) {
        // Pause and stop use the service's own actions and class.
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
        }
      }

      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
        }
      }

      else if (id == R.id.prev) {
        // Let the service go to the previous track if it is using our
        // playlist; otherwise move within our playlist
        if (isServicePlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
        }
        else {
          // When the service is not on our playlist, only our playlist's index moves, nothing
          // starts playing, and the whole list is redrawn.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        // Let the service go to the next track if it is using our
        // playlist; otherwise move within our playlist
        if (isServicePlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between the two modes and announces the new mode with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      }

      else if (id == R.id.indicator_repeat) {
        // Cycle: off -> one track -> all tracks -> off
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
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

  /** Start the refresh item's progress animation, or defer it until the menu exists. */
  private void startRefreshAnimation() {
    // With the item present, the action view is expanded at once and the deferral is cleared;
    // before the menu exists, the flag makes onCreateOptionsMenu start it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /** Stop the refresh item's progress animation. */
  private void stopRefreshAnimation() {
    // The deferral is cleared too, so a menu created later does not start the animation for a
    // refresh that has finished.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /** Set controls in our layout. */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call, because onStop drops it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // There are two states. When the service is on our playlist, every control mirrors it and
      // the seek listener is installed; otherwise all controls are reset to the no-track look and
      // the list is redrawn.
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when there is no cached title view, no status, or the
          // no_track placeholder, so a status set by a broadcast is kept.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // A position of -1 shows as 0 on the bar and 0:00 in the label; a duration of -1
          // likewise shows 0:00.
          final int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setElapsedTimeText(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(0);
            setElapsedTimeText("0:00");
          }

          final int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          }
          else {
            setTotalTimeText("0:00");
          }

          // Update the seek bar if we're currently playing
          if (audioService.isPlaying()) {
            // Starts the progressUpdater chain, which keeps posting itself while the service
            // plays.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // Seek the player when the user drags the seek bar
        seekBar.setOnSeekBarChangeListener
            (new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar bar,
                  int progress, boolean fromUser) {
                // Only user drags seek, and only while the service plays our list; the label
                // follows the thumb in both cases.
                if (fromUser && audioService != null) {
                  if (isServicePlayingPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setElapsedTimeText(TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar bar) {
              }

              @Override
              public final void onStopTrackingTouch(SeekBar bar) {
              }
            });

        // The pause button is shown only if the service is playing our list.
        updatePlayButtons(audioService.isPlaying());
        return;
      }

      // The service is not playing our playlist
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setElapsedTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeBlink();
      final RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Load the playlist.
   *
   * @param maxAgeMillis maximum age before expiring
   */
  private void loadPlaylist(final long maxAgeMillis) {
    // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which the receiver turns into
    // an expand) or ERROR; maxAgeMillis is passed through to it.
    final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.action.LOAD",
        null, this, Audio442503_PlaylistManager.class);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
        "Audio442503_playlist.json");
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /** Save the playlist. */
  private void savePlaylist() {
    final Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.action.SAVE",
        null, this, Audio442503_PlaylistManager.class);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
        "Audio442503_playlist.json");
    // The playlist goes to the manager through its static slot, which is set before startService
    // so the manager can read it.
    Audio442503_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Show the play or pause button.
   *
   * @param displayPauseButton TRUE to show Pause button, FALSE to show Play
   */
  private void updatePlayButtons(final boolean displayPauseButton) {
    // Example: true while the service plays some other playlist still shows the play button,
    // because isServicePlayingPlaylist is false.
    final boolean playing = displayPauseButton && isServicePlayingPlaylist();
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
   * Update the shuffle icon.
   *
   * @param newShuffleMode shuffle mode
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode newShuffleMode) {
    final ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SHUFFLE changes only the tint and keeps the current drawable, while the other cases also
      // reset the drawable.
      switch (newShuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable
                  (R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor,
                  PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor,
                  PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable
                  (R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor,
                  PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Update the repeat icon.
   *
   * @param newRepeatMode repeat mode
   */
  private void updateRepeatIcon(final Playlist.RepeatMode newRepeatMode) {
    final ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable and
      // differ by tint.
      switch (newRepeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor,
                  PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getThemeResId(this,
                  R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor,
                  PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor,
                  PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Display a toast notification.
   *
   * @param message String to show in notification
   */
  private void showToast(final String message) {
    // Null or empty messages are ignored; the Toast is created once with empty text and reused.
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
   * Set the total time text view to the given String.
   *
   * @param text String to display on the UI
   */
  private void setTotalTimeText(final String text) {
    // The view is cached after the first lookup; a layout without it makes this a no-op.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Set the elapsed time text view to the given String.
   *
   * @param text String to display on the UI
   */
  private void setElapsedTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Set the track title to the given String and remember it in statusText.
   *
   * @param title String to display on the UI
   */
  private void setTrackTitle(final String title) {
    // statusText is updated even when there is no title view. It is saved in the instance state
    // and checked by refreshPlaybackUi and the receiver.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /** Stop blinking the current time and make it visible. */
  private void resetTimeBlink() {
    // Forcing VISIBLE after stopping undoes a blink that ended on the hidden phase.
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Hand the given playlist to the audio service, keeping its current track. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Callers assign the new list to playlist before calling, so the identity test compares the
    // service's list with the new one; when they are the same object, no index work is needed.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // A different but matching list is pointed at the service's track: the service's index if
        // that slot still holds its current item, else that item's position in the new list, else
        // a position found by URI.
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            // Audio service is using some other playlist
            return;
          }
          // Example: the service is at index 4, but that slot holds an item other than
          // getCurrentItem's; indexOf finds the item at 6 in the new list, so 6 becomes current.
          // If both lookups fail, the index is -1 and the new list keeps its own index.
          int serviceTrackIndex = servicePlaylist.getCurrentIndex();
          if (serviceTrackIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                      audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              serviceTrackIndex = newPlaylist.indexOf(item);
              if (serviceTrackIndex == -1) {
                serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              serviceTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(serviceTrackIndex)) {
            newPlaylist.setCurrentIndex(serviceTrackIndex);
          }
        }
        // The player state is copied whenever the service's list was the same object or matched; a
        // non-matching list returns before this.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no list, which gives it the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // getEventKey lowercases the same word for its key.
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /** BroadcastReceiver for ringtone broadcasts. */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
      String action = intent.getAction();
      if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /** BroadcastReceiver for playlist manager broadcasts. */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // On a finished load, the list from the manager's static slot replaces ours.
      if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Whether the service has no playlist or is using ours
        boolean shareWithService = true;
        // Decided before playlist is replaced: the service shares our list if it has none or if
        // its list matches the previous one.
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          shareWithService = false;
        }

        // The stored modes are read before the swap and written onto the loaded list, so a file
        // saved with other modes does not change the user's choice.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist loadedPlaylist = Audio442503_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The sync aligns the current track with the service, the view then shows it, and the
          // list is written back through savePlaylist.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          // shareWithService is true only with a non-null audioService, so no null check is needed
          // here.
          if (shareWithService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();

          // As on connect, a service paused on our list starts the time blink.
          if (audioService != null && isServicePlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
        return;
      }
      if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A NOT_LOADED answer starts expandPlaylist.
        expandPlaylist();
        return;
      }
      if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same steps as a load, except that no save is made here, since expandPlaylist asked the
        // manager to save after expanding; the refresh animation is stopped even when no list came
        // back.
        boolean shareWithService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          shareWithService = false;
        }

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist expandedPlaylist = Audio442503_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (shareWithService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // The STATUS extra is parsed with PlaylistStatus.valueOf, which throws on an unknown name;
      // only ERROR_EXPANDING has an effect, stopping the refresh animation.
      if (!"com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.torbetix.nadadering.mobilelegendslengkap.Audio442503.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        final String status = intent.getStringExtra(
            "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              return;

            case ERROR_LOADING:
              return;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /** BroadcastReceiver for cache service broadcasts. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /** BroadcastReceiver for audio service broadcasts. */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Respond to the audio service only while it plays our playlist
      if (!isServicePlayingPlaylist()) {
        return;
      }
      // The STATE extra is parsed with valueOf. Each state adjusts the title, buttons, seek bar
      // and blinking, and the list is redrawn afterwards so its rows reflect the new state.
      if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
        final String newState = intent.getStringExtra(
            "com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
        intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(newState)) {
          // Preparing already shows the pause button and clears the position for the coming track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            resetTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setElapsedTimeText("0:00");
            break;

          case Stopped:
            // The seek bar is fetched if missing, and the title is blanked unless it already shows
            // the no_track placeholder.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setElapsedTimeText("0:00");
            updatePlayButtons(false);
            resetTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // refreshPlaybackUi also restarts the progress updater.
            refreshPlaybackUi();
            updatePlayButtons(true);
            resetTimeBlink();
            break;

          case Paused:
            // A pause shows play again and makes the elapsed time blink.
            updatePlayButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          default:
            break;
        }
        final RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing extra counts as position 0; the update is ignored until the seek bar exists.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra(
              "com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setElapsedTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra(
            "com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked when the service is stopped and a real title is showing, and
        // null or empty text shows no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }
        else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra(
            "com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
        // A non-null error message replaces the title.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /** Brings the cache state of each playlist item in line with the player. */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; every step reads the activity's fields through
     * it.
     */
    Audio442503 activity;

    @Override
    protected final void onPostExecute(Object returnValue) {
      // Runs on the main thread; the adapter is redrawn only if the background pass changed
      // something and the task was not cancelled.
      final Boolean hasListAdapterChanged = (Boolean) returnValue;
      // If we've changed some of the cache state, update the list adapter
      if (!isCancelled() && hasListAdapterChanged && activity.playlistRecyclerView != null) {
        final RecyclerView.Adapter adapter =
            activity.playlistRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object... arguments) {
      // Runs on a background thread and reads the activity's playlist and services directly.
      boolean hasListAdapterChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once, so the whole loop uses one value of each.
        final boolean cachingEnabled = CacheSettings.isAvailable();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // playingItem is the service's current item only when the service is on our list;
          // otherwise it is AudioItem.empty().
          final boolean isServicePlayingPlaylist =
                  activity.playlist.matches(activity.audioService.getPlaylist());
          final AudioItem playingItem =
              (isServicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean isPlayingItem = item.isSameTrack(playingItem);
              if (activity.cacheService.isTracked(url)) {
                final CacheItem ci = activity.cacheService.getItem(url);
                // For each tracked URL, an entry flagged as cached whose file is gone, or with
                // caching off, is unflagged; a DOWNLOADED entry that is not flagged is flagged if
                // its file exists and reset to NONE if not.
                if (ci.cached) {
                  if (!(cachingEnabled && cacheExists(ci.fileName))) {
                    activity.cacheService.setFlagged(url, false);
                    hasListAdapterChanged = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && cacheExists(ci.fileName)) {
                    activity.cacheService.setFlagged(url, true);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  hasListAdapterChanged = true;
                }
                final CacheItem.CacheState cacheState = ci.state;
                // cacheState comes from the CacheItem fetched above, before any setStatus made in
                // this iteration.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  // Queued entries are downloaded when auto-download is on, and a PLAYING or
                  // STREAMING entry that is not the current item of a service on our list becomes
                  // STOPPED.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                          cacheState == CacheItem.CacheState.STREAMING) &&
                         (!isServicePlayingPlaylist || !isPlayingItem)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  hasListAdapterChanged = true;
                }
              }

              // Mark the item the service is using as streaming, playing or paused
              if (isServicePlayingPlaylist && isPlayingItem) {
                // The current item follows the service: STREAMING or PLAYING while playing, PAUSED
                // while paused; otherwise its state is left as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  hasListAdapterChanged = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  hasListAdapterChanged = true;
                }
              }
            }
          }
        }
        else {
          // Without a playback service, only the cached-file checks run and play states are not
          // touched.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (activity.cacheService.isTracked(url)) {
                final CacheItem ci = activity.cacheService.getItem(url);
                if (ci.cached) {
                  if (!(cachingEnabled && cacheExists(ci.fileName))) {
                    activity.cacheService.setFlagged(url, false);
                    hasListAdapterChanged = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && cacheExists(ci.fileName)) {
                    activity.cacheService.setFlagged(url, true);
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  hasListAdapterChanged = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService requesterCacheService = activity.cacheService;
      }
      // Boxed so the raw AsyncTask can return it as an Object to onPostExecute.
      return new Boolean(hasListAdapterChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /** Does the cached file for the given URI exist? */
    private boolean cacheExists(String uri) {
      // The argument is a cache file name from CacheItem.fileName, which the service maps to a
      // path; a null or empty name counts as absent.
      return activity.cacheService != null && uri != null && uri.length() > 0 &&
          new File(activity.cacheService.getPath(uri)).exists();
    }
  }
}
