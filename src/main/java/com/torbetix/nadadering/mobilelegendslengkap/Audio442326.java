/*
 * Shows a playlist screen for audio tracks with playback controls. Playback is handed to a bound
 * AudioService, and downloads go to a bound AudioCacheService. The playlist is either built
 * directly from resource arrays, or loaded and expanded in the background by
 * Audio442326_PlaylistManager, whose results arrive as local broadcasts and replace the shared
 * playlist field. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so every service call is guarded for a null service. Context-menu
 * actions set ringtones after a two-stage permission check, share tracks, manage the cache, or
 * open a track-info dialog filled by a background metadata task.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control bar buttons and as the adapter's row-click and
 * row-context-menu callback, so all input from the list and from the controls lands in this
 * activity and goes through the same playlist and service fields.
 */
public class Audio442326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for managed dialogs passed to showDialog. DIALOG_WAIT shows a spinner while
     * onPrepareDialog starts the metadata fetch. DIALOG_TRACK_INFO shows the result once
     * showTrackInfo posts it back to the UI thread.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Background color of the control bar, assigned only when the toolbar swatch reports a real
     * color rather than -1.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next and the title and time texts. It keeps this initial
     * value until applyToolbarColors replaces it with the swatch tint or the theme's primary
     * color.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. The indicator update
     * methods switch to toolbarTint when a mode is on, so the two tints tell on and off apart.
     */
    private int controlTint = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on the main thread, so runnables posted here, such as the track-info result, run on
     * the UI thread even when a background task finished the fetch.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily and cached; updatePlayButtons keeps exactly one of the play and pause
     * buttons visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached view lookups filled on first use by setTotalTime, setCurrentTime and setTrackTitle.
     * onStop clears trackTitleView so that the title is looked up again and rewritten from the
     * service after the next start.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Kept only when the refresh action is present in the menu; showRefreshItem expands its action
     * view as a progress indicator while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title should overwrite what is shown.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * -1 until onCreate fills it from AppUtils.getStationId; it selects the app name used in
     * fallback share text.
     */
    int shareIconId = -1;
    /**
     * The list shown by the adapter. It is replaced by the service's own list when the two match,
     * or by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * True when the track resources need background expansion; loading, saving and refreshing then
     * all go through Audio442326_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu honours it once the item has been inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Service reference taken from the player binder; null until playerConnection connects and
     * after onDestroy. serviceBinding marks a bind that is still in flight, so onStart does not
     * issue a second bind before the connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service reference taken from the cache binder in cacheConnection. While it is null, most
     * cache actions fall back to explicit intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with the files on disk; cancelled in onStop.
     */
    private Audio442326.CacheSyncTask cacheSyncTask;
    private ActionTask audioTask;
    /**
     * autoPlayPending asks for track 0 to be played. autoPlayTrack holds a track index from the
     * launching intent's AutoPlayTrack extra, with -1 meaning none. Either request is used up once
     * both a playlist and the service are available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Re-read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Registered in onStart and removed in onStop; a null field means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for getting results of set ringtone tasks.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receiver for getting playlist manager task results.
    private Audio442326.PlaylistManagerReceiver playlistManagerReceiver;
    // LocalBroadcastManager instance to register service broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotationValue = -1;
    /**
     * The ringtone action (1 ringtone, 2 notification sound, 3 alarm) and the playlist index, kept
     * while a permission dialog or the system write-settings screen is open. -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Switches for the context-menu actions; a disabled action is left out of the menu and also
     * ignored when selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is forced into the toolbar; otherwise it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfo_view;
    /**
     * Vertical scroll of the track-info text. It is saved across recreation and reapplied after
     * the dialog is filled, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog, filled by fillTrackInfo; an empty or null value
     * hides its section.
     */
    String trackInfo6Title;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means a fetch is in progress; the value
     * survives recreation through the saved state, and the fetch is restarted in onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * Metadata task currently running; it is cancelled when the wait dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewHtml, where a match skips the fetch and shows
     * empty metadata. Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True while the track-info dialog is meant to be visible; the OK button and cancelling both
     * reset it.
     */
    boolean showingTrack_Info;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden without calling super, so the base activity's handling of this hint does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442326_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control bar and restores the track-info and progress state written by
     * onSaveInstanceState. It then starts getting a playlist: a background load for expandable
     * playlists, or a direct build from resource arrays otherwise. Services are not bound here;
     * binding happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442326_activity_title);

        // The control bar lives in a stub. Inflating it replaces the stub, and a null result hides
        // the stub, so the lookups below simply find nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View child = stub.inflate();

            if (child == null)
                stub.setVisibility(View.GONE);
        }

        // These null checks allow the buttons to be missing from the layout, and every later use
        // of them is guarded the same way.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so the many notifyDataSetChanged calls do not trigger a full relayout of the parent.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while the field still holds -1.
        if (shareIconId == -1)
            shareIconId = AppUtils.getStationId(this);

        boolean showingTrackInfo = false;

        // Restores what onSaveInstanceState wrote. A non-null GettingTrackInfo item means a
        // metadata fetch was interrupted, and the track-info flow has to resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrack_Info = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                showingTrackInfo = true;

            trackInfo6Title = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writes the restored title back into the control bar before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play extra, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; refreshAdapter and the player connection start track 0 only when it is
        // set.
        autoPlayPending = false;

        // When the manager is already loading, for example after recreation during a load, the
        // result will come through PlaylistManagerReceiver, so no new request is made.
        if (!Audio442326_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442326_track_types, R.array.Audio442326_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or visible track-info dialog forces a maximum age of 0. Otherwise a
                // saved playlist is accepted up to 1440 minutes old: 1440 × 60,000 = 86,400,000
                // ms, which is 24 hours.
                long maxAgeMs = showingTrackInfo || showingTrack_Info ? 0 : 1440 * DateUtils.MINUTE_IN_MILLIS;
                loadPlaylist(maxAgeMs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with shuffle and repeat modes taken from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442326/playlist_867437_245788_442326";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio442326_track_files, R.array.Audio442326_track_titles, R.array.Audio442326_track_descriptions, R.array.Audio442326_track_types);
                builder.autoMode = Playlist.AutoMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // After recreation these flags already came from the saved state, so only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442326_track_types, R.array.Audio442326_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress indicator again for an expansion that is already running.
            if (Audio442326_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotationValue = display.getRotation();

        // -1 means there is no swatch tint yet, so the theme colors are used.
        applyToolbarColors(-1);
    }

    /**
     * Tints the control bar. toolbarTint comes from the swatch, or from the theme's primary color
     * when swatchTint is -1. controlTint comes from the theme's secondary color, with toolbarTint
     * passed in as its fallback. Transport buttons and texts take toolbarTint, while the shuffle
     * and repeat indicators take controlTint as their inactive color.
     */
    private void applyToolbarColors(int swatchTint) {
        if (swatchTint == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else
            toolbarTint = swatchTint;

        // Stays equal to toolbarTint when the toolbar theme attribute does not resolve.
        controlTint = toolbarTint;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
            controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(toolbarTint);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(toolbarTint);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(toolbarTint);
    }

    /**
     * A bgColor of -1 leaves the control bar background unchanged. The tint is always forwarded,
     * so a tint of -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int tint) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);

            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(tint);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each step. The null and flag checks stop repeated starts from registering twice or starting
     * a second player bind. refreshPlayerUi runs immediately, so the controls show a disabled
     * state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 goes through bindService, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // These receivers only get broadcasts sent through LocalBroadcastManager. They are removed
        // in onStop, so no view is updated while the activity is stopped.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio442326.AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone results are listened for under both the success and the error action.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Covers every outcome the playlist manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio442326.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed. Status EXPANDED
     * triggers a new expansion, and SAVED reloads the saved file with the 24-hour limit. Other
     * statuses are left for the receiver to handle.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio442326_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = 1440 * DateUtils.MINUTE_IN_MILLIS;

                loadPlaylist(maxAgeMs);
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
     * Persists the scroll position and the playback cursor every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The order matters here. The playlist is saved while the field is still set, the sync task is
     * cancelled before the cache service it reads is unbound, and the receivers are removed so no
     * broadcast updates views while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTitleBlink();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // started together.
        if (playlistExpandable)
            if (!Audio442326_PlaylistManager.isBusySaving(this))
                savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next refresh look them up again, and it also makes
        // refreshPlayerUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred progress request does not survive the
        // stop.
        hideRefreshItem();
    }

    /**
     * Cancels the running metadata task so its callback does not reach a destroyed activity, then
     * drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back: the in-flight track-info item, the dialog flag, the
     * dialog texts and scroll, the refresh-progress flags, the expandability flag and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle istate) {
        super.onSaveInstanceState(istate);
        
        // Present only while a fetch is running; its presence tells onCreate to resume the fetch.
        if (trackInfoItem != null)
            istate.putParcelable("GettingTrackInfo", trackInfoItem);

        istate.putString("LastBad7Html", lastBad7Html);
        istate.putBoolean("ShowingTrackInfo", showingTrack_Info);

        // The scroll offset is read from the live view and saved only while the dialog is showing.
        if (showingTrack_Info && trackInfo_view != null) {
            View view = trackInfo_view.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                istate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        istate.putString("TrackInfoTitle", trackInfo6Title);
        istate.putString("TrackInfoAlbum", trackInfoAlbum);
        istate.putString("TrackInfoArtist", trackInfoArtist);
        istate.putString("TrackInfoYear", trackInfoYear);
        istate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        istate.putString("TrackInfoDescription", trackInfoDescription);

        istate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        istate.putBoolean("NeedRefreshAction", needRefreshAction);
        istate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        istate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle istate) {
        super.onRestoreInstanceState(istate);
    }

    /**
     * Starts a background expansion. An expander playlist carrying the path, modes and owner class
     * is handed to the manager through its static setCurrentPlaylist. The intent carries the
     * resource array ids, the file name and a request to save after expanding. The result comes
     * back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442326_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442326/playlist_867437_245788_442326";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Stored in the manager before the intent is sent.
        Audio442326_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442326_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442326_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442326_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442326_track_types);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards. It then
     * scrolls to the row saved by savePlaybackState and handles any pending auto-play. Without
     * both a playlist and a service it returns before auto-play, which the player connection then
     * handles itself.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442326));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The default of 0 scrolls to the top when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null)
            return;

        // An explicit track from the intent takes priority over autoPlayPending. It starts only if
        // the service is stopped, or paused on a different list. For example, with the service
        // paused on this same list nothing is played, but the index is still cleared.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        } else if (!autoPlayPending)
            return;
        else {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                playTrack(0);
        }

        autoPlayPending = false;
    }

    /**
     * Row tap; negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        String eventAction = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends its play action with
     * the index. The item is looked up through the adapter; if there is no item at that index or
     * the service is not yet bound, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(index);

        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        // startPosition 0 with auto-play off makes the selected track play from its beginning.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent;

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes refreshPlayerUi write the new track's now-playing
        // text.
        trackTitleView = null;

        // If the service is unbound, it is bound with the same play intent; otherwise the controls
        // refresh now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshPlayerUi();
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private preferences that keep the scroll row and the cursor.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the local playlist and redraws the indicator. It
     * then persists the enum name synchronously with commit, and shows the toast text when it is
     * not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on both the local and the service playlists, shuffling each when shuffle is
     * turned on. The service list is reshuffled only when its order does not already match the
     * local playlist's new order, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderDiffers = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

                if (orderDiffers)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reads the stored enum name, with OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The fallbacks to the
     * playlist, then the service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, using 0 when no
     * row is fully visible and -1 is reported. It also stores the playlist's player state and
     * cursor. refreshAdapter restores the row.
     */
    void savePlaybackState() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, then forces share into the toolbar or removes it, and keeps or
     * removes the refresh item according to needRefreshAction. If an expansion began before the
     * menu existed, startProgressWhenReady makes the refresh progress appear now. The base class
     * receives the menu last, with false as its flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean result = false;

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result |= super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * stay in step with changes made through the indicator buttons. SEQUENTIAL checks
     * shuffle_mode_off and any other mode checks shuffle_mode_on. Repeat maps OFF, ONE_TRACK and
     * ALL_TRACKS to off, single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;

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

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle entries leave it
     * false, and the repeat entries set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text plus its current item's shareable uri.
                // Otherwise it uses text built from the local playlist's current item, and it
                // names the app when neither gives any text.
                String listening_to = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();

                    // The no-track placeholder is never shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        listening_to = getString(R.string.listening_to, track);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listening_to.length() > 0)
                            listening_to += " ";

                        listening_to += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening_to = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listening_to.length() == 0)
                    listening_to = getString(R.string.listening_to, AppUtils.getAppName(this, shareIconId));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(share);

                handled = true;
                break;
            }
            // Stop is sent as the service's stop action through startService.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            // Saves the scroll position first, then starts a fresh expansion with its progress
            // indicator.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String eventAction = getEventName();
                String eventLabel = getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist matches this screen's. The receivers,
     * the seek bar and the transport buttons use it to decide whether the service's state belongs
     * to this list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) ? true : false;
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action in
     * onContextItemSelected, and its item id is the playlist index, so the index travels with the
     * menu item. With no playlist or an invalid index, no entries are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry requires telephony; the notification and alarm entries do not.
        if (ringtoneEnabled) {
            boolean hasPhone = hasCellularPhone();

            if (hasPhone)
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundEnabled)
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
        if (item != null && item.isCacheable()) {
            // Untracked uris get an empty CacheItem, so the state checks below need no null test.
            CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // The stored state takes priority. A stored file offers only deletion, a queued or
            // downloading one only cancellation, and anything else both download entries.
            if (audioCacheService != null && audioCacheService.isStored(item.uri)) {
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist index. An item id of -1 and
     * unknown groups go to the superclass. Groups 1 to 3 need write-settings access first, then
     * the storage permission, and only then start the ringtone service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);

        int playlistPosition = item.getItemId();
        int groupId = item.getGroupId();

        AudioItem audioItem;

        switch(groupId) {
            // When write-settings access is missing, the requestWriteSettings dialog sends the
            // user to system settings and onActivityResult resumes the flow. Otherwise the storage
            // permission check runs now.
            case 1:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        ensurePermissionAndSetRingtone(1, playlistPosition);
                    else
                        requestWriteSettings(1, playlistPosition);

                return true;
            case 2:
                if (notificationSoundEnabled)
                    if (canWriteSettings())
                        ensurePermissionAndSetRingtone(2, playlistPosition);
                    else
                        requestWriteSettings(2, playlistPosition);

                return true;
            case 3:
                if (alarmSoundEnabled)
                    if (canWriteSettings())
                        ensurePermissionAndSetRingtone(3, playlistPosition);
                    else
                        requestWriteSettings(3, playlistPosition);

                return true;
            // The share text comes from buildNowPlayingText, and each failure shows its own toast.
            case 4: // share
                Intent share = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(playlistPosition);

                        if (audioItem != null) {
                            String listening_to = buildNowPlayingText(audioItem);

                            if (listening_to.length() == 0)
                                listening_to = getString(R.string.listening_to, AppUtils.getAppName(this, shareIconId));

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listening_to);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (share != null)
                        startActivity(share);
                }

                return true;
            case 6: // show_track_info
                if (playlist != null) {
                    audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // Stored before showDialog so onPrepareDialog for DIALOG_WAIT finds the
                        // item; it is also what onSaveInstanceState keeps across recreation.
                        trackInfoItem = audioItem;

                        // the track info is fetched in onPrepareDialog
                        showDialog(DIALOG_WAIT);
                    }
                }

                return true;
            // Download then play. A PendingIntent for the PLAY action, carrying the index,
            // playlist id, manager prefix, title and a nested load PendingIntent, is passed to the
            // cache service as the auto-play intent.
            case 11: // play_from_cache
                if (playlist != null) {
                    audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, which with flags 0 would be reused, keeping their
                        // old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", playlistPosition);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442326_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);

                        Intent loadIntent = Audio442326_PlaylistManager.createLoadIntent(this, "Audio442326_playlist.json");
                        // Wraps the manager's load intent for the saved playlist file, so it can
                        // be started later from outside this activity.
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            String eventAction = getEventName();
                            String eventLabel = getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            // Downloads without playing; live streams and items that cannot be cached are skipped.
            case 12: // cache_download
                if (playlist != null) {
                    audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                return true;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: // cache_cancel_download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14: { // play_track
                playTrack(playlistPosition);
                String eventAction = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                playTrack(playlistPosition);
                String eventAction = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                return true;
            }
            // Pause, stop and restart act only when the chosen row is the current track of the
            // list the service is playing.
            case 16:
                if (audioService == null || playlist == null)
                    return true;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return true;
            case 17:
                if (audioService == null || playlist == null)
                    return true;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return true;
            // Restart rewinds the current track with seekTo(0) and resets its stored cache
            // progress. For any other row only the cache progress is reset, and that needs the
            // cache service. Rows are redrawn when anything changed.
            case 18:
                if (audioService == null || playlist == null)
                    return true;

                boolean changed = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.uriAt(playlistPosition), 0);

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.uriAt(playlistPosition), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                return true;
            // Deletes from the cache directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: // cache_delete
                if (playlist != null) {
                    audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Second stage of the ringtone flow: it records the action and index, then checks the storage
     * write permission. Without it, the system request (possibly after a rationale dialog) uses
     * the action number 1, 2 or 3 as its request code, and onRequestPermissionsResult maps that
     * back to a ringtone type. With it, setRingtone runs now and the pending state is cleared.
     */
    private void ensurePermissionAndSetRingtone(int requestCode, int playlistPosition) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = playlistPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter, because the
                                // dialog click arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio442326.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showPermissionDialog(rationale, listener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        }

        // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        switch(requestCode) {
            case 1:
                setRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Both buttons share one listener that switches on which button was pressed. The cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Grant results arrive for request codes 1 to 3, and the playlist position comes from
     * pendingPermissionCode. A denial or an empty result does nothing. The pending pair is cleared
     * in every case, including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * First stage of the ringtone flow. It explains the need, then opens the system screen for
     * modifying system settings for this package, with request code 50 so onActivityResult can
     * check again on return. Declining or cancelling clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int playlistPosition) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = playlistPosition;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };

        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * From API 23 the write-settings grant is checked at run time; earlier versions have no such
     * grant, so the result is true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Receiving end of the metadata fetch. It clears the pending task and item at once, then posts
     * to the UI thread to close the wait dialog, fill the texts and show the info dialog scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);

                    fillTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;
                    showingTrack_Info = true;
                    showDialog(DIALOG_TRACK_INFO);

                    boolean getData = isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog strings. Without metadata, or with the shared empty instance, only the item
     * title is used and the listener section is emptied so it hides. With metadata, the song title
     * goes two line breaks below the item title, and the status, listener, peak, maximum and
     * bitrate lines are joined with the platform line separator. Artist, album and year are always
     * emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
        if (metadata == null || metadata == TrackInfo2.empty()) {
            trackInfo6Title = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfo6Title = audioItem.title + newLine + newLine + metadata.getSongTitle();
            else
                trackInfo6Title = audioItem.title;

            // A status of 0 counts as offline, and any other value as online.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newLine;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += newLine;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += newLine;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += newLine;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri is never new.
     */
    private boolean isNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBad7Html) ? true : false;
    }

    /**
     * Create the track info dialog or the wait dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it each time the dialog shows, and
                // onSaveInstanceState reads its scroll offset.
                trackInfo_view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfo_view).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrack_Info = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrack_Info = false;
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_WAIT:
                // Indeterminate spinner. Cancelling it stops the metadata task and forgets the
                // item, so a later recreation does not resume the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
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

    /**
     * Fills in the track info dialog, or starts the task that fetches the track info for the wait dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Does nothing unless the dialog is meant to be showing and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrack_Info || trackInfo_view == null)
                return;

            TextView textView = (TextView)trackInfo_view.findViewById(R.id.title_text);

            if (textView != null) {
                if (trackInfo6Title != null && trackInfo6Title.length() > 0)
                    textView.setText(trackInfo6Title);
                else {
                    String description = getString(R.string.track_has_no_title);
                    textView.setText(description);
                }
            }

            // Each section has a heading, a divider and a text. All three are shown for non-empty
            // text and removed from the layout otherwise, so missing details leave no gaps.
            View heading = trackInfo_view.findViewById(R.id.artist_heading);
            View line = trackInfo_view.findViewById(R.id.artist_line);
            textView = (TextView)trackInfo_view.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfo_view.findViewById(R.id.album_heading);
            line = trackInfo_view.findViewById(R.id.album_line);
            textView = (TextView)trackInfo_view.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfo_view.findViewById(R.id.year_heading);
            line = trackInfo_view.findViewById(R.id.year_line);
            textView = (TextView)trackInfo_view.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfo_view.findViewById(R.id.shoutcast_heading);
            line = trackInfo_view.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfo_view.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfo_view.findViewById(R.id.description_heading);
            line = trackInfo_view.findViewById(R.id.description_line);
            textView = (TextView)trackInfo_view.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out,
                    // restoring trackInfoScrollY after recreation.
                    final ScrollView scrollView = (ScrollView)trackInfo_view.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_WAIT) {
            // Picks the fetch by item kind. Non-live assets are read through the asset's file
            // descriptor, other non-live items by StreamInfoTask on the uri, and live streams by
            // StreamInfoTask2. When isNewHtml finds the live uri equal to lastBad7Html, empty
            // metadata is shown at once instead.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    trackInfoItem = audioItem;
                    TrackInfoCallback listener = new Audio442326$17(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;

                        try {
                            String trackUri = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String resolvedUri;

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                resolvedUri = assetFolder + "/" + trackUri;
                            else
                                resolvedUri = trackUri;

                            assetInfoTask.execute(getAssets().openFd(resolvedUri));
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Audio442326$18(this, audioItem));
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        StreamInfoTask2.DownloadListener listener2 = new Audio442326$16(this, audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(listener2);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                }
            } else if (handler != null)
                handler.post(new Audio442326$19(this));
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and an action is
     * pending, the flow continues with the storage check; otherwise the pending action is dropped.
     * The result code is not used because the grant is read directly.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                    ensurePermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionCode);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio; a missing TelephonyManager is
     * treated as having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return true;
    }

    /**
     * Validates before handing work to SetRingtoneService. External storage must be mounted, the
     * playlist and index must be valid, the item must not be a live stream, and a ringtone needs
     * telephony. Each failure shows a toast instead. The service receives the item, the playlist
     * folder and the ringtone type, and its results are broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int selection, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three ringtone types used here have display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Builds the share text. With no title the uri is used. With a title, the artist, album and
     * year that are present follow in one parenthesis separated by commas, then the uri if it is
     * shareable. For example, title "Intro", artist "Band", no album or year, and shareable uri u
     * give "Intro (Band) u", wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title == null || title.length() == 0) {
                String item_uri = audioItem.uri;

                if (item_uri != null && item_uri.length() > 0)
                    text = audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " ";

                    if (hasArtist) {
                        text += "(" + artist;

                        if (hasAlbum) {
                            text += ", " + album;

                            if (hasYear)
                                text += ", " + year;
                        } else if (hasYear)
                            text += ", " + year;

                        text += ")";
                    } else if (hasAlbum) {
                        text += "(" + album;

                        if (hasYear)
                            text += ", " + year;

                        text += ")";
                    } else if (hasYear)
                        text += "(" + year + ")";
                } else
                    text = title;

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";

                    text += audioItem.uri;
                }
            }
        }

        // Applied even for a null item, which formats listening_to with an empty argument.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Handles control bar clicks. Play hands this playlist to the service and plays the current
     * index, or 0 with no playlist. Previous and next go through the service only when it is
     * playing this list; otherwise they move the local cursor and redraw the rows. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventAction = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();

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
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. If the menu is not
     * built yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, even when there is no menu item to collapse.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
    
    // Service connection for the audio player service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startTitleBlink();

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, it selects the shared cache index file, merges this screen's own cache file into
     * it, then starts CacheSyncTask to reconcile the records with the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio442326_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio442326.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioTask = null;
        }
    };

    /**
     * Redraws the control bar from the service. Unless a bound service is playing this list, the
     * seek bar is disabled and reset, both times show 0:00, and the title shows the no-track text.
     * Otherwise the seek bar's maximum is the track duration, the position and times come from the
     * service (with -1 shown as 0:00), and while playing progressUpdater is scheduled one second
     * later.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        boolean hasTrack = audioService.hasTrack();

        if (!hasTrack)
            seekBar.setProgress(0);
        else {
            seekBar.setMax(audioService.getDuration());

            // The title is rewritten only when the cached view was dropped or no real title is
            // shown, so error texts set by the receiver are not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int progress = audioService.getCurrentPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }

        // User drags seek the service only while it plays this list; the time text follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum acceptable age. The
     * outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent;
        intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.action.LOAD", null, this, Audio442326_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static holder, then asks it to save to
     * the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.action.SAVE", null, this, Audio442326_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        Audio442326_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing and when the service is playing this list;
     * otherwise play shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show_pause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (show_pause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (show_pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current icon and switches to the active tint; off restores the icon
     * with the inactive controlTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint. OFF shows the plain icon in controlTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView == null)
            return;

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();

        // With no service list, the new one is handed over directly without copying state.
        if (serviceList != null) {
            Playlist.validate();

            // A different list that does not match is left alone, and the service keeps its own. A
            // matching copy gets the service's current track selected.
            if (!serviceList.isSameObject(newPlaylist)) {
                if (!serviceList.matches(newPlaylist))
                    return;

                int index = serviceList.getCurrentIndex();

                // The service's own index is trusted only if it points at the item the service
                // reports as current. Otherwise the item is searched for in the new list, first as
                // an item and then by uri, giving -1 when not found.
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem matchItem = audioService.getCurrentItem();

                    if (matchItem != null) {
                        index = newPlaylist.indexOf(matchItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri(matchItem.uri);
                    } else
                        index = -1;
                }

                // An index of -1 or out of range leaves the new list's cursor where it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // Copies the service's playback state so the list reflects it.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private boolean cachedFileExists(String path) {
        // Resolves a cache record's path through the cache service and checks that the file
        // exists; false without the service or for an empty path.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    // AudioService broadcast receiver updates the UI when the activity is running.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts about another list are ignored entirely. Preparing shows the new title and
         * the pause button and resets progress. Paused shows play and blinks the time. Stopped
         * resets progress and clears a real title. Playing redraws the whole control bar. Rows are
         * redrawn after every state change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                int playerType = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While stopped, a real title is cleared
                // rather than replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Audio cache service broadcast receiver.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Returns at once for every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    // Receiver for getting results of set ringtone tasks.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone actions are matched, and neither leads to any change here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receiver for getting playlist manager task results.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. autoUpdate is decided against the old playlist before it
         * is replaced: it stays true only if the service is bound and has no list, or a matching
         * one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoUpdate = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    autoUpdate = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list replaces the field but keeps the stored shuffle and repeat
                // modes. It is then synced with the service, shown, and saved back through the
                // manager.
                Playlist tempPlaylist = Audio442326_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();

                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTitleBlink();
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the screen falls back to a fresh expansion.
                expandPlaylist();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoUpdate = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    autoUpdate = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Same steps as loading, but without a save, since the expand request already
                // asked the manager to save. The progress indicator is hidden either way.
                Playlist tempPlaylist = Audio442326_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442326.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work, which is hiding the progress indicator.
                // valueOf throws on a status name that is not a PlaylistStatus.
                String errorStatus = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation between cache records and files on disk, over every track of the
     * playlist, run once per cache connection. It returns whether any record changed, and
     * onPostExecute redraws the rows when something did and the task was not cancelled. activity
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442326 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null)
                return new Boolean(changed);

            if (activity.audioCacheService == null)
                return new Boolean(changed);

            // When the cache is not available, every file counts as missing, so flagged records
            // lose their flag and downloaded ones are reset to NONE.
            boolean keepCached = CacheSettings.isAvailable();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();

            // Without a player, only flags are reconciled. A flagged record whose file is gone
            // loses the flag. An unflagged DOWNLOADED record becomes flagged if its file exists,
            // or NONE otherwise.
            if (activity.audioService == null) {
                int count = activity.playlist.size();

                // Checks isCancelled at each step, so a cancel from onStop ends the pass early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.flagged) {
                                boolean pathExists = keepCached && activity.cachedFileExists(cacheItem.path);

                                if (pathExists)
                                    continue;

                                activity.audioCacheService.setFlagged(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                boolean pathExists = keepCached && activity.cachedFileExists(cacheItem.path);

                                if (pathExists)
                                    activity.audioCacheService.setFlagged(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else {
                // With a player, the current item counts only if the service plays this list;
                // otherwise an empty item stands in.
                boolean comparePlaylists = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = comparePlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean matchesCurrent = audioItem.isSameTrack(currentItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.flagged) {
                                boolean pathExists = keepCached && activity.cachedFileExists(cacheItem.path);

                                if (!pathExists) {
                                    activity.audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean pathExists = keepCached && activity.cachedFileExists(cacheItem.path);

                                if (pathExists)
                                    activity.audioCacheService.setFlagged(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued records are started when auto-download is on. A record marked
                            // playing or streaming that is not the service's current track of this
                            // list is marked STOPPED.
                            if (autoCache && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                boolean mustStop = !comparePlaylists;

                                if (!mustStop) {
                                    mustStop = !matchesCurrent;
                                }

                                if (mustStop) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, and PAUSED while paused.
                        if (comparePlaylists && matchesCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * A cancelled task leaves the rows alone even if records changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Repeats every 1000 ms while the service plays, moving the seek bar and the current time. It
     * stops rescheduling itself once playback stops, and returns quietly without a service or seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int progress = audioService.getCurrentPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, and Blinker schedules
     * the runs. startTitleBlink starts it when paused; stopTitleBlink stops it and leaves the time
     * visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null)
                return;

            if (titleBlinkOn)
                timeCurrentView.setVisibility(View.VISIBLE);
            else
                timeCurrentView.setVisibility(View.INVISIBLE);

            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * Flipped by each blink; the view is shown when the flag was true before the flip.
     */
    private boolean titleBlinkOn = false;

    /**
     * Empty or null messages are ignored; the shared Toast is created on first use.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both time setters look up and cache their view on first use and skip silently when it is
     * absent.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Records the text in statusText even when the view is missing, so the text survives
     * recreation and drives the later title checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts the shared blinker; stopTitleBlink is its counterpart.
     */
    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Does nothing until the current-time view has been looked up, because stopping also forces
     * that view visible.
     */
    void stopTitleBlink() {
        if (titleBlinker == null)
            return;

        if (timeCurrentView == null)
            return;

        titleBlinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
