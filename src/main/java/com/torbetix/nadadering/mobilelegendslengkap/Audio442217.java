/*
 * Runs an audio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. In onCreate the playlist is either built at once from
 * resource arrays or requested from Audio442217_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts later install it with the stored shuffle and repeat modes and hand it to the service.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Buttons, the options menu and the
 * per-track context menu end in startService intents or direct service calls, and ringtone,
 * notification and alarm assignment passes a write-settings step and then a storage permission
 * step before SetRingtoneService is started.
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

/**
 * Serves as the row-click and context-menu listener of its own PlaylistAdapter and as the click
 * listener of each player button found in onCreate, so user input on the list and the controls
 * reaches the methods of this class.
 */
public class Audio442217 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * and onPrepareDialog fills it or starts its work.
     */
    private static final int TRACK_INFO_DIALOG         = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean defaultEnabled = true;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with its group and uses the
     * track index as the item id, and onContextItemSelected dispatches on the group. The ringtone,
     * notification and alarm values (1, 2 and 3, since Menu.NONE is 0) also serve as permission
     * request codes in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE                = Menu.NONE + 1;
    private static final int MENU_GROUP_NOTIFICATION            = Menu.NONE + 2;
    private static final int MENU_GROUP_ALARM                   = Menu.NONE + 3;
    private static final int MENU_GROUP_SHARE                   = Menu.NONE + 4;
    private static final int MENU_GROUP_FILE_TRACK_INFO         = Menu.NONE + 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = Menu.NONE + 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK          = Menu.NONE + 12;
    private static final int MENU_GROUP_CANCEL_CACHING          = Menu.NONE + 13;
    private static final int MENU_GROUP_PLAY_NEW_TRACK          = Menu.NONE + 14;
    private static final int MENU_GROUP_STREAM_TRACK            = Menu.NONE + 15;
    private static final int MENU_GROUP_PAUSE                   = Menu.NONE + 16;
    private static final int MENU_GROUP_STOP                    = Menu.NONE + 17;
    private static final int MENU_GROUP_REPLAY_TRACK            = Menu.NONE + 18;
    private static final int MENU_GROUP_DELETE_CACHED_TRACK     = Menu.NONE + 19;

    // These are saved in the saved instance state:
    private String statusText;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK and cancel handlers. onPrepareDialog
     * fills the dialog only while it is set, and when it is restored as true onCreate sends a
     * playlist max age of 0 instead of one day.
     */
    boolean showingTrackInfo;                             // True when track info dialog is displayed
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run, so startRefreshAnimation
     * records an early request here and onCreateOptionsMenu starts the animation once it has the
     * item.
     */
    private boolean startProgressWhenReady;               // Set if refresh is requested before action is ready
    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item; onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;                    // Set to show refresh action in toolbar

    /**
     * -1 marks an unset value; onCreate replaces it with AppUtils.getStationId(this), and the
     * share code passes it to AppUtils.getAppName.
     */
    int accentColor = -1;                                 // Main accent color (before theme assigned)
    /**
     * Static, so one resolver serves every instance of this activity.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * The playlist on screen. onServiceConnected replaces it with the service's own object when
     * the two match, and PlaylistManagerReceiver replaces it with the manager's current playlist
     * on PLAYLIST_LOADED and PLAYLIST_EXPANDED. CacheSyncTask reads it from its worker thread.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so it can still be set after
     * onStop unbinds. Uses guard against null, either directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Assigned when the cache service connects; while it is null, the download and delete entries
     * fall back to startService intents.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been created yet or the refresh entry
     * was removed.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Uri of the last live stream whose info came back null or empty, recorded by
     * StreamTrackInfoCallback. isNewTrack compares against it, so onPrepareDialog shows empty info
     * for that uri without querying it again. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;                          // Stream whose track info could not be read
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist goes through the manager (load, expand, save) instead of being built in place.
     */
    private boolean playlistExpandable;                   // True if playlist needs to be expanded
    /**
     * Consumed by refreshPlaylistAdapter and onServiceConnected, which play track 0 when it is set
     * and then clear it; onCreate starts it as false.
     */
    private boolean resumePlaybackPending;                // True if resume playback is pending when service starts
    /**
     * Index taken from the AutoPlayTrack extra, read only on a fresh start; -1 means none. It is
     * played once by whichever of refreshPlaylistAdapter or onServiceConnected finds both the
     * playlist and the service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;                       // Index of track to auto-play
    /**
     * Holds a MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION or MENU_GROUP_ALARM value, not a
     * RingtoneManager type, while a permission request is in flight; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;                 // Type of ringtone to be set (after permission granted)
    /**
     * Track index paired with pendingRingtoneType; the two are reset to -1 together whenever a
     * request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;                   // Index of track to be set as ringtone (after permission granted)

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;  // Type of player for current playlist
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the visible toast instead of queueing another one.
     */
    private Toast statusToast = null;                     // Toast shown when user adjusts shuffle/repeat setting
    /**
     * Starting tint for icons and texts until applyToolbarTheme assigns one from the theme or from
     * a toolbar swatch.
     */
    private int primaryColor = -536870913;                // Primary color for text/icons
    private int secondaryColor = -536870913;              // Secondary color for text/icons
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set before
     * bindService, so a second onStart before the connection arrives does not bind again. onStop
     * resets both.
     */
    private boolean serviceBound = false;                 // True if bound to playback service
    private boolean serviceBinding = false;               // True if binding to playback service
    private boolean cacheBound;
    private ActionTask pendingTrackInfoLoader;
    /**
     * Flipped by the titleBlinker runnable on each run; it decides whether the next run shows or
     * hides the current time.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted here runs on the main
     * thread; the track info code posts its dialog calls through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;                     // Current display rotation

    private int controlsBackgroundColor;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in each
     * onPause.
     */
    private boolean retainingConfiguration;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action; shareMenuEnabled separately controls the per-track share
     * entry. The ringtone, notification and alarm flags above gate both adding and handling their
     * context-menu entries.
     */
    private boolean shareActionEnabled = true;

    /**
     * Delegates to the shared ParentResolver with the key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442217_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved fields and then takes one of two paths for the playlist.
     * If the manager is idle, an expandable playlist is requested with loadPlaylist and a plain
     * one is built at once from resource arrays. If the manager is already busy, a later manager
     * broadcast delivers the playlist. Service binding happens in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442217_activity_title);

        // Inflate the music controls
        ViewStub bottomSheetStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub; a null result hides the
        // stub.
        if (bottomSheetStub != null)
        {
            bottomSheetStub.setLayoutResource(R.layout.music_controls);
            bottomSheetStub.setInflatedId(View.NO_ID);
            if (bottomSheetStub.inflate() == null)
                bottomSheetStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need a click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter updates do not change the RecyclerView's own size, so it can skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still -1, so a value that is already set is kept.
        if (accentColor == -1)
            accentColor = AppUtils.getStationId(this);

        // True when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it selects a max age of 0 for the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");

            // The item whose info was being fetched; onPrepareDialog reads it from trackInfoItem
            // when the progress dialog is prepared.
            trackInfoItem    = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not play the
        // AutoPlayTrack a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Don't resume playback unless playlist manager monitor fires
        resumePlaybackPending = false;

        // When the manager is idle this activity obtains the playlist itself; otherwise it waits
        // for the manager's broadcast, which PlaylistManagerReceiver handles once onStart has
        // registered it.
        if (!Audio442217_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Determine if the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio442217_track_types,
                                                       R.array.Audio442217_track_files);
            // An expandable playlist is loaded from Audio442217_playlist.json by the manager, and
            // needRefreshAction makes the refresh item appear.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. While a track info dialog
                // is open or still loading, the value sent as MAX_AGE_MILLISECS is 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The playlist is not expandable, so create it now from the
                // resource arrays and refresh the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path for this playlist; expandPlaylist sets the same value.
                expander.path = "Audio442217/playlist_867437_245788_442217";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                                                      R.array.Audio442217_track_files,
                                                                      R.array.Audio442217_track_titles,
                                                                      R.array.Audio442217_track_descriptions,
                                                                      R.array.Audio442217_track_types);
                // The modes come from getShuffleMode and getRepeatMode, so the stored preferences
                // decide them. ownerClassName records this activity's class name on the playlist.
                tracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // The adapter is created now because the playlist already exists; the service may
                // not be bound yet, in which case auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The playlist manager is loading or expanding the playlist and
            // will broadcast an event when it's finished
            if (savedInstanceState == null)
            {
                // On a fresh start the expandable flag and the refresh action are computed here;
                // after recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio442217_track_types,
                                                           R.array.Audio442217_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the options menu does not exist yet, this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio442217_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Ensure the volume indicator shows when adjusting music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarTheme to use the toolbar theme's colors; onToolbarSwatchReady calls
        // it again later with a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * A toolbarSwatch of -1 means no swatch is given. In that case primaryColor comes from the
     * toolbar theme, and it keeps its previous value when there is no toolbar theme.
     * secondaryColor starts equal to primaryColor and is derived from it when a toolbar theme
     * exists. Play, pause, previous, next and the time and title texts take primaryColor. The
     * shuffle and repeat icons take secondaryColor until updateShuffleIndicator or
     * updateRepeatIndicator tints them for an active mode.
     */
    private void applyToolbarTheme(int toolbarSwatch)
    {
        // Use the given color, or the toolbar theme's foreground color when none is given
        if (toolbarSwatch == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            primaryColor = toolbarSwatch;
        }

        // Set primary and secondary color in all the text views
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        final ImageView playSymbol = (ImageView) findViewById(R.id.play);
        if (playSymbol != null)
            playSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
        if (pauseSymbol != null)
            pauseSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        final ImageView prevSymbol = (ImageView) findViewById(R.id.prev);
        if (prevSymbol != null)
            prevSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextSymbol = (ImageView) findViewById(R.id.next);
        if (nextSymbol != null)
            nextSymbol.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleSymbol = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleSymbol != null)
            shuffleSymbol.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatSymbol = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatSymbol != null)
            repeatSymbol.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * A swatch of -1 leaves the controls background as it is. contrastingSwatch is passed through
     * unchanged, so -1 there makes applyToolbarTheme fall back to the toolbar theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int contrastingSwatch)
    {
        if (swatch != -1)
        {
            // Update the color of the control's background
            controlsBackgroundColor = swatch;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
        }

        // Adjust the color of the text and symbols to work with the selected color(s)
        applyToolbarTheme(contrastingSwatch);
    }

    /**
     * Lower-cases the literal Audio and appends _event, which gives audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services and registers the three local receivers. onStop undoes
     * all of these, so each start registers each receiver once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Start or bind to service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is raised before bindService, so a repeated onStart before
            // onServiceConnected does not bind a second time. The binding intent carries the START
            // action and a PLAYER_TYPE of 0, and BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBinding = true;
            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in cacheConnection.onServiceConnected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null.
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On the first start audioService is still null here, so this shows the idle state;
        // onServiceConnected calls it again once the service is available.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED status triggers a fresh expansion and
     * SAVED a load with a one-day max age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio442217_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // The first fully visible row is stored so that refreshPlaylistAdapter can scroll back to
        // it.
        saveListState();

        retainingConfiguration = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in steps. The playlist is saved unless the manager is already saving or
     * expanding, the cache sync task is cancelled, both services are unbound and the three
     * receivers are unregistered. trackTitleView and seekBar are cleared so the next
     * updatePlayerUi looks them up again and rewrites the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopTitleBlink();

        if (playlistExpandable)
        {
            // Save the playlist in case it has changed
            if (!Audio442217_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null)
        {
            // Cancelling lets the worker loop stop at its next isCancelled check and keeps
            // onPostExecute from refreshing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service so this object can be garbage collected
        if (serviceBound)
        {
            // serviceBinding is cleared too so the next onStart binds again; audioService itself
            // stays assigned until onDestroy.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for updates from audio service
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

        // Clean up resources
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // An outstanding info fetch is cancelled, and the item it was for is dropped, before the
        // activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads; LastBad7Html is spelled the same way in both
     * places. GettingTrackInfo is written only while a fetch is pending, so a missing key on
     * restore means there was no fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise TrackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from resource arrays. An expander with the path and
     * modes but no tracks is first set as the manager's current playlist; the intent then carries
     * the array resource ids, the file name and SAVE_AFTER_EXPANDING. PlaylistManagerReceiver
     * installs the result on PLAYLIST_EXPANDED and stops the animation there or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Have the playlist manager rebuild the playlist from the resource arrays
        Intent expandPlaylistIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442217_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442217/playlist_867437_245788_442217";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio442217_PlaylistManager.setCurrentPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442217_track_files);
        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442217_track_titles);
        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442217_track_descriptions);
        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442217_track_types);
        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");
        expandPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and then handles
     * pending playback. The adapter is created once; later calls only give it the new playlist.
     * Nothing happens without recyclerView.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442217);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Update the position of the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by saveListState; 0 is used when it has never been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start the auto-play track (or resume playback) if the service is stopped,
        // or paused on another playlist
        if (playlist != null && audioService != null)
        {
            // This block needs both the playlist and the service; if the service is not bound yet,
            // autoPlayTrack stays set for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                // playTrack runs when the service is stopped, or when it is paused and matches()
                // on its playlist returned false. For example, autoPlayTrack 2 with a stopped
                // service plays track 2. autoPlayTrack then becomes -1 whether or not it played.
                boolean servicePlaylistDiffers = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistDiffers))
                {
                    playTrack(autoPlayTrack);
                }

                // Reset this var so it does not get played again
                autoPlayTrack = -1;
            }
            else
            {
                // Auto play track is not set. Resume playback if necessary
                if (!resumePlaybackPending)
                    return;

                // Same rule as the auto-play branch, but playback starts at track 0.
                boolean servicePlaylistDiffers = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistDiffers))
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch so that a resume request is not acted on twice.
            resumePlaybackPending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Don't do anything if the click is not valid
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks trackIndex as current in the playlist, then asks the service to play it. The adapter
     * must hold an item at that index, or nothing is sent. The service receives the whole playlist
     * with start position 0 and auto-play off, followed by a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // recyclerView is dereferenced without a check, so this relies on the view found in
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem == null)
            return;

        if (audioService != null)
        {
            // Select this track to be played now
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlayerUi rewrite the title for the new
            // track.
            trackTitleView = null;

            // If the service was unbound, the same play intent is used to bind again, and the UI
            // refresh happens in onServiceConnected instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * in that order. A null or empty title shows no toast; the options menu calls it that way,
     * while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String title)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the indicators
        updateRepeatIndicator(mode);

        // Save this repeat mode so it can be used for new tracks
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the change to disk before returning.
                editor.commit();
            }
        }

        // Show the new repeat mode
        if (title != null && title.length() > 0)
            showToast(title);
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the stored preference. Switching
     * to SHUFFLE reorders the activity playlist at once; switching to SEQUENTIAL only changes the
     * mode field, and nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String title)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is handled separately because it can be a different object from
        // playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when its order differs from the freshly
                // shuffled activity list, or when there is no activity list. A list already in
                // that order is therefore not shuffled a second time.
                boolean serviceDiffers = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (serviceDiffers)
                    servicePlaylist.shuffle();
            }
        }

        // Update the view
        updateShuffleIndicator(mode);

        // Save this shuffle mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the new shuffle mode
        if (title != null && title.length() > 0)
            showToast(title);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved repeat mode takes precedence over the playlist's or service's
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        // The stored name defaults to OFF. Enum.valueOf returns a constant or throws
        // IllegalArgumentException for an unknown name, so the fallback to the playlist's or the
        // service's mode is reached only when no preferences object is returned.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            // Use the default repeat mode
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved shuffle mode takes precedence over the playlist's or service's
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        // Same pattern as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            // Use the default shuffle mode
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
     * Stores listIndex in the activity's private preferences, and, while a playlist exists, its
     * playerState name and current index. Nothing is written without a layout manager.
     */
    private void saveListState()
    {
        // Save list position, player state and current track in preferences
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // 0 is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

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

    /**
     * Inflates the options menu, adjusts the share and refresh items according to
     * shareActionEnabled and needRefreshAction, and then hands the menu to the superclass's
     * three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so that startRefreshAnimation and stopRefreshAnimation
        // can expand and collapse its action view. A request that arrived earlier through
        // startProgressWhenReady is carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
     * stored preferences even after a change made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Check the current shuffle option
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem selectedItem = submenu.findItem(shuffleItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Check the current repeat option
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any mode not listed check the repeat-off entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:  repeatItemId = R.id.repeat_mode_single;  break;
                    case ALL_TRACKS: repeatItemId = R.id.repeat_mode_all;     break;
                    default:                                                  break;
                }

                MenuItem selectedItem = submenu.findItem(repeatItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked as handled also go to the superclass. These include the two shuffle
     * entries, and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null)
                    toast.show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved first so that refreshPlaylistAdapter scrolls back to
                // it once the expanded playlist arrives.
                saveListState();

                // Refresh the playlist
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Builds the share text from the service's current track when it has one, otherwise
            // from the playlist's current item, and otherwise from the app name. With a service
            // track, the text is listening_to formatted with the now-playing text, followed by a
            // space and the item's uri when that uri is shareable. A now-playing text equal to
            // no_track is not used.
            case R.id.share:
            {
                // Build the text to be shared
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, name);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        // The separating space is added only when text already holds something.
                        text += (text.length() > 0 ? " " : "");
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }

                // Fallback when neither source produced any text.
                if (text.length() == 0)
                    text = (getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)));
                String subject = text;

                // Compose the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Sends the stop action only when a service is assigned, but counts as handled either
            // way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False when either the service or the playlist is missing; otherwise the result of
     * playlist.matches on the service's playlist. The receivers and UI updates use it to ignore
     * playback of another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false);
    }

    /**
     * Builds the per-track menu. Every entry carries the track index as its item id and its action
     * as its group id, and onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // An invalid index produces no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (playlist != null)
        {
            // Get the selected audio item
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_FILE_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that hasTelephony accepts.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (item != null && item.isCacheable())
            {
                // With no cache service bound, the CacheItem.empty() result is used and isStored
                // is not asked, so the entries depend on that item's state. A stored file shows
                // only the delete entry. A queued or downloading record shows cancel. Anything
                // else shows the two download entries.
                CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                if (audioCacheService != null && audioCacheService.isStored(item.uri))
                    menu.add(MENU_GROUP_DELETE_CACHED_TRACK, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
                else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(MENU_GROUP_CANCEL_CACHING, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                else
                {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the track index taken from the item id.
     * Known groups return true whether or not they acted, and unknown groups go to the superclass.
     * Only the share branch sets intent, which is started at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        Intent intent;
        boolean handled = false;

        // Items without an ID are handled by the superclass
        if (aItem.getItemId() == -1)
            return super.onContextItemSelected(aItem);

        // The item id is the track index set in onCreateItemContextMenu; -1 has already gone to the
        // superclass above.
        final int trackPosition = aItem.getItemId();
        final int groupId = aItem.getGroupId();

        intent = null;
        switch (groupId)
        {
            case MENU_GROUP_SHARE:
            {
                if (!shareMenuEnabled)
                    break;
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                // The share text describes the chosen track, not the one currently playing.
                String text = getNowPlayingText(selectedItem);
                String title = text;
                if (text.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                // Compose the share intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                break;
            }

            // Ringtone, notification and alarm share one chain. Without write-settings access, the
            // system settings screen is opened first (request code 50), and onActivityResult then
            // continues with requestStoragePermission. The chain ends in setAsRingtone once
            // external storage may be written.
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_RINGTONE, trackPosition);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackPosition);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, trackPosition);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackPosition);
                }

                break;
            }

            case MENU_GROUP_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_ALARM, trackPosition);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, trackPosition);
                }

                break;
            }

            case MENU_GROUP_FILE_TRACK_INFO:
            {
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem == null)
                    break;

                // trackInfoItem must be set before showDialog, because onPrepareDialog of the
                // progress dialog reads it to start the fetch.
                trackInfoItem = selectedItem;

                // The track info is loaded while the progress dialog is shown
                showDialog(GETTING_TRACK_INFO_DIALOG);
                break;
            }

            // Downloads the track without playing it. A bound cache service is called directly;
            // otherwise the request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
            // false.
            case MENU_GROUP_DOWNLOAD_TRACK:
            {
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem == null)
                    break;

                // Only cacheable tracks that are not live streams can be downloaded
                if (!selectedItem.isCacheable() || selectedItem.type.isLiveStream())
                    break;

                if (audioCacheService != null)
                    audioCacheService.download(selectedItem.uri);
                else
                {
                    // The caching service is not bound; start it with an intent
                    Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                break;
            }

            // Downloads the track and plays it once caching completes, by handing the cache
            // service a PendingIntent for the AudioService PLAY action.
            case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
            {
                if (playlist == null)
                    break;

                AudioItem item = playlist.getItem(trackPosition);
                if (item == null)
                    break;

                // Only cacheable tracks that are not live streams can be downloaded
                if (!item.isCacheable() || item.type.isLiveStream())
                    break;

                // Create a pending intent that will play the track once caching is complete
                int requestId = IdGenerator.next();
                PendingIntent pendingIntent;

                final Playlist currentPlaylist = playlist;
                String title = item.title;

                // The play intent carries the track index, a player type of 0, the playlist id
                // when there is a playlist, the manager's action prefix, and a title when it is
                // non-empty.
                Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", trackPosition);
                playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442217_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);

                // A second PendingIntent wraps the manager's load intent for
                // Audio442217_playlist.json and travels inside the play intent.
                Intent loadIntent = Audio442217_PlaylistManager.createLoadIntent(this, "Audio442217_playlist.json");
                // Each PendingIntent gets a fresh IdGenerator request code. PendingIntents whose
                // intents compare equal (extras are not compared) and whose request codes match
                // are the same token, so distinct codes keep the intents of earlier downloads from
                // being reused.
                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound service gets the PendingIntent directly. Otherwise the DOWNLOAD intent
                // carries AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                if (audioCacheService != null)
                {
                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                }
                else
                {
                    // The caching service is not bound; start it with an intent
                    Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Cancelling needs the bound cache service; this group has no intent fallback.
            case MENU_GROUP_CANCEL_CACHING:
            {
                if (playlist == null || audioCacheService == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem == null)
                    break;

                audioCacheService.cancelDownload(selectedItem.uri);

                break;
            }

            // Both of these groups play the chosen track exactly as a row click does.
            case MENU_GROUP_PLAY_NEW_TRACK:
            {
                playTrack(trackPosition);
                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case MENU_GROUP_STREAM_TRACK:
            {
                playTrack(trackPosition);
                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause, stop and replay act on the service only when it holds a playlist matching
            // this one and the chosen track is that playlist's current track.
            case MENU_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            // Replay seeks the current track to 0 and resets its stored cache progress. For any
            // other track, only the stored progress is reset, which needs the cache service. The
            // list is redrawn when either case applied.
            case MENU_GROUP_REPLAY_TRACK:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
                    {
                        // Reset the position of the currently playing track to 0
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.uriAt(trackPosition), 0);

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.uriAt(trackPosition), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletion goes to the bound cache service, or to AudioCacheService as a DELETE intent
            // when it is not bound.
            case MENU_GROUP_DELETE_CACHED_TRACK:
            {
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(trackPosition);
                if (selectedItem == null)
                    break;

                if (audioCacheService != null)
                    audioCacheService.deleteFromCache(selectedItem.uri);
                else
                {
                    // The caching service is not bound; start it with an intent
                    Intent deleteIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                }

                break;
            }

            default:
                return super.onContextItemSelected(aItem);
        }

        // Only the share branch produces an intent here.
        if (intent != null)
            startActivity(intent);

        return true;
    }

    /**
     * Second step of the ringtone chain. The request is kept in pendingRingtoneType and
     * pendingTrackIndex, then WRITE_EXTERNAL_STORAGE is checked. Without the permission, the
     * system request is made with the menu group as the request code, after an explanation dialog
     * when the platform asks for one, and onRequestPermissionsResult finishes the job. With the
     * permission, the group is mapped to a RingtoneManager type and setAsRingtone runs at once.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale)
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 // Uses pendingRingtoneType as the request code,
                                                 // which at this point still equals the ringtoneType
                                                 // that was passed in.
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Ok button
                                                     ActivityCompat.requestPermissions(Audio442217.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRingtoneType);
                                                     break;

                                                 // Refusing the explanation drops the pending
                                                 // request, and no system request is made.
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // No thanks button
                                                     pendingRingtoneType = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);

                // The permission request result callback will handle the rest
            }
        }
        else
        {
            // For example, MENU_GROUP_NOTIFICATION maps to RingtoneManager.TYPE_NOTIFICATION; any
            // other value sets nothing but is still cleared below.
            switch (ringtoneType)
            {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm groups used in
     * requestStoragePermission. An empty grantResults array, as delivered when a request is
     * interrupted, counts as a refusal. The pending request is cleared after every code, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case MENU_GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case MENU_GROUP_ALARM:
            {
                if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the ringtone chain on Android 6.0 and later. After the explanation dialog, the
     * system write-settings screen for this package opens with request code 50. Refusing or
     * dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             myIntent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                                             // onActivityResult matches this request code 50.
                                             startActivityForResult(myIntent, 50);
                                             break;
                                         }

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRingtoneType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     pendingRingtoneType = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs the user-granted access that
     * Settings.System.canWrite reports; earlier versions are treated as having it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;     // Pre-Android 6.0
    }

    /**
     * The fetch in progress for the track info dialog, or null. onDestroy and the progress
     * dialog's cancel handler cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the result is shown, or when the fetch fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Root view of the track info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog; a null or empty value hides that section. They are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, applied again after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Shows info for a live stream. The dialog work is posted to mainHandler, so it runs on the
     * main thread whatever thread the callback arrives on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The platform line separator joins the lines of the title and the status
                    // text.
                    final String REFRESH_TOKEN = System.getProperty("line.separator");
                    // A null result, or the object returned by TrackInfo2.empty() compared by
                    // identity, shows only the item's title and no stream status.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // For example, item title T and song title S give T, two line separators,
                        // then S; an empty song title leaves T on its own.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + REFRESH_TOKEN + REFRESH_TOKEN + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines: online or offline from a non-zero or zero status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted into its string resource.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + REFRESH_TOKEN +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + REFRESH_TOKEN +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) + REFRESH_TOKEN +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) + REFRESH_TOKEN +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are emptied for streams, which hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * The tags of an asset or remote file (null when none could be read) go into the dialog with
     * the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags)
    {
        // Unlike the TrackInfo2 overload, this one calls the dialog methods directly instead of
        // posting them; IoErrorRunnable reaches it through a post to mainHandler.
        trackInfoTask = null;
        trackInfoItem = null;
        removeDialog(GETTING_TRACK_INFO_DIALOG);

        trackInfoTitle = item.title;
        trackInfoArtist = (tags != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null) ? tags.album : "";
        trackInfoYear = (tags != null) ? tags.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so the stream that last returned no
     * info gives false; a null uri also gives false.
     */
    private boolean isNewTrack(String title)
    {
        return (title != null && !title.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, and both
     * its OK button and cancelling clear showingTrackInfo. Cancelling the progress dialog stops
     * any running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int id)
                                 {
                                     showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialogInterface)
                                 {
                                     showingTrackInfo = false;
                                 }
                             })
                             .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling acts only while a fetch exists; the dialog is then removed so
                        // the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields. For the progress dialog it starts the fetch for trackInfoItem, choosing
     * the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, rule and text are shown only for a non-empty value and set
            // to GONE otherwise, so missing tags leave no gaps.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted because the scroll view has not yet laid out the new
                    // text, and ScrollView.scrollTo clamps to the current content height. The
                    // saved offset is restored only when there is a description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            AudioItem item = trackInfoItem;
            // With no item there is nothing to fetch; closing the dialog is posted rather than
            // done inside onPrepareDialog.
            if (item == null)
            {
                // No track selected; just close the progress dialog
                if (mainHandler != null)
                {
                    mainHandler.post(new ClearTrackInfoRunnable(this));
                }

                return;
            }

            // Items that are not live streams have their tags read. Remote files go through
            // StreamInfoTask with the uri, and assets go through AssetInfoTask with an opened file
            // descriptor; both report to AssetTrackInfoCallback.
            if (!item.type.isLiveStream())
            {
                trackInfoItem = item;

                // Get track info for the selected track
                AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, item);
                if (!item.isAsset())
                {
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{ item.uri });
                }
                else
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try
                    {
                        // Build the path of the asset
                        String filename = item.uri;
                        // For example, folder tracks and uri a.mp3 open tracks/a.mp3; a null or
                        // empty folder opens the uri as given.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + filename;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // When the asset cannot be opened, no task runs, and IoErrorRunnable shows
                        // the dialog with only the item's own title and description.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new IoErrorRunnable(this, item));
                        }
                    }
                }
            }
            else
            {
                // A live stream is queried with StreamInfoTask2 unless it is the uri recorded in
                // lastBadHtml, in which case the empty info is shown straight away.
                if (isNewTrack(item.uri))
                {
                    trackInfoItem = item;

                    StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);

                    // Get track info for the selected stream
                    StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{ item.uri });
                }
                else
                {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. The decision rests on canWriteSettings
     * rather than resultCode. If access is now granted and a request is still pending, the chain
     * continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasTelephony()
    {
        boolean telephony;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            telephony = true;
        else
            telephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return telephony;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony. Each
     * failed check shows its own toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (selectedItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isStream = selectedItem.type.isLiveStream();
                if (isStream)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. setAsRingtone only
     * receives the three types handled here; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. For example, title T
     * with an empty album, artist A and year Y gives T (A, Y); a year alone gives T (Y); no album,
     * artist or year gives T. A shareable uri is appended after a space. An item without a title
     * contributes its uri, and a null item, or one with neither title nor uri, passes an empty
     * argument to listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String artistTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);

                if (albumExists || artistExists || yearExists)
                {
                    // Build title (Album, Artist, Year)
                    artistTitle = title + " (";

                    if (albumExists)
                    {
                        // Album exists -- add it
                        artistTitle += album;

                        // Artist?
                        if (artistExists)
                            artistTitle += ", " + artist;

                        // Year?
                        if (yearExists)
                            artistTitle += ", " + year;
                    }
                    else if (artistExists)
                    {
                        // Album does not exist, but artist does -- add it
                        artistTitle += artist;

                        // Year?
                        if (yearExists)
                            artistTitle += ", " + year;
                    }
                    else if (yearExists)
                    {
                        // Album and artist don't exist, but year does
                        artistTitle += year;
                    }

                    artistTitle += ")";
                }
                else
                {
                    // No album, artist, or year -- use title as-is
                    artistTitle = title;
                }

                // Include URL?
                if (item.hasShareableUri())
                {
                    if (artistTitle.length() > 0)
                        artistTitle += " ";
                    artistTitle += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    artistTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, artistTitle);
    }

    /**
     * Handles the player buttons. Play hands the service this playlist at position 0 and plays its
     * current index, or index 0 when there is no playlist; pause and stop only send their actions.
     * Previous and next go through the service when it is playing this playlist; otherwise they
     * only move the playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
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
            // If the service plays this playlist, let it move to the previous track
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
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // If the service plays this playlist, let it move to the next track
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
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it stays in step with the options menu.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Set the repeat mode, according to the current repeat mode...
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (repeatMode)
            {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));   break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,       getString(R.string.repeat_is_off));          break;
                default: break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress view. When the item does not
     * exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any request that is still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Receives the playback service. On connection it refreshes the UI, blinks the time when this
     * playlist is paused, and reconciles the playlists: a service without a playlist gets this
     * activity's playlist, and a matching service playlist replaces the activity's object so both
     * use one instance. A pending auto-play or resume is then carried out, and the mode indicators
     * are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Initialize global vars
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder's serviceRef holds the service; the cast requires the binder to be a
            // ServiceBinder.
            serviceBound = true;

            // Update the player
            updatePlayerUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist assigned to it. Use the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Use the service's playlist if it matches the activity's
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object makes the list on screen show the same
                        // current index and order the service is using.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Perform a pending auto-play request
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlaybackPending = false;
                }

                // Otherwise, resume playback if necessary
                else if (resumePlaybackPending)
                {
                    playTrack(0);
                    resumePlaybackPending = false;
                }
            }

            // Update the modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clean up variables
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at audio_cache.dat, merges in Audio442217_cache.dat
     * and starts a CacheSyncTask that reconciles cache records with the playlist. switchTo is
     * called before loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Initialize global vars
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio442217_cache.dat");

            // A new task is created on each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio442217.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and pendingTrackInfoLoader; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clean up variables
            cacheBound = false;
            pendingTrackInfoLoader = null;
        }
    };

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service is playing a
     * playlist that matches this one; every other broadcast is dropped at the top of onReceive.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state)
                {
                    // Preparing shows the pause button, stops the blink and zeroes the position
                    // for the new track.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        // updatePlayerUi also starts the once-a-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }

                // Update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the per-track indicators follow the
                // player.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Applied only when a seek bar is attached; a missing extra gives 0.
                    int progress = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowplayingText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // service is stopped and the title still shows a track.
                if (nowplayingText == null || nowplayingText.length() == 0)
                    nowplayingText = getString(R.string.no_track);
                else
                {
                    // Clear the title when the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowplayingText = "";
                    }
                }
                setTrackTitle(nowplayingText);
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                // An error message takes the title's place; a missing message changes nothing.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it to the service and redraw. LOADED also saves
     * it back, and EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, SAVED is
     * ignored, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service is bound and has no playlist or one that
                // matches the activity's current playlist
                boolean playlistDiffers =
                    !(audioService == null) &&
                    !(audioService.getPlaylist() == null ? false : !audioService.getPlaylist().matches(playlist));

                // Reassign the current settings after the playlist manager
                // updates the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before playlist is replaced, so the stored preferences decide
                // them rather than the fields of the new playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio442217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist relies on playlist already being the new object, because
                    // it compares the service's playlist against that field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update buttons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // playlistDiffers was computed against the previous playlist; when it is true,
                    // the service is handed the new one again with start position 0.
                    if (playlistDiffers)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist is not loaded. Expand it now
                expandPlaylist();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // True when the service is bound and has no playlist or one that
                // matches the activity's current playlist
                boolean playlistDiffers =
                !(audioService == null) &&
                !(audioService.getPlaylist() == null ? false : !audioService.getPlaylist().matches(playlist));

                // Reassign the current settings after the playlist manager
                // updates the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio442217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update buttons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistDiffers)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // This broadcast is ignored
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; valueOf throws for an unknown name.
                String errorText = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (errorText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio442217_playlist.json, sending maxAge in milliseconds as
     * MAX_AGE_MILLISECS; the callers pass one day or 0. PlaylistManagerReceiver installs a
     * playlist on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.action.LOAD",
                                               null,
                                               this,
                                               Audio442217_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");
        loadPlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Called from onStop and after PLAYLIST_LOADED.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442217.PlaylistManager.action.SAVE",
                                               null,
                                               this,
                                               Audio442217_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");

        // Activity's playlist is the most recent playlist. Update the playlist
        // manager so its playlist is up to date
        Audio442217_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. Both callers set `playlist` to
     * newPlaylist first, so the first check asks whether the service already holds that object. A
     * service on an unrelated playlist (neither that object nor matching) is left alone. Otherwise its current track
     * is found in the new list, its playback state is copied, and the list is handed to the
     * service from position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but its item 3 is not the service's
                    // current item. The current item is then looked up in newPlaylist, first by
                    // object and then by uri. A service with no current item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied even when the service already holds this object.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Only a service playing this
     * playlist fills them in; otherwise everything is reset to 0:00, no_track and the play button.
     * seekBar is looked up on each call because onStop clears it, and nothing happens without it.
     */
    private void updatePlayerUi()
    {
        // Set the slider to the media player's current position and the maximum slider
        // position to the media player's duration
        seekBar =  (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten when no title view is cached, no title has been set, or
                // it shows no_track; otherwise the current text is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String nowplayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowplayingText);
                }

                // A position of -1 from the service is shown as 0:00 and a zero bar.
                int progress = audioService.getCurrentPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                progress = audioService.getDuration();
                if (progress != -1)
                    setTotalTime(TimeFormatter.format(progress));
                else
                    setTotalTime("0:00");

                // Keep the slider and track time updated while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, and only while the
            // service is still playing this playlist, but the time label follows the drag in both
            // cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(value);
                            setCurrentTime(TimeFormatter.format(value));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // With no service or another playlist playing, the controls fall back to the idle
            // state and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the seek bar and current time moving. Each run reads the position and posts itself
     * again 1000 ms later while the service is playing. It stops once playback stops, the service
     * is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // Keep the slider up to date
                int progress = audioService.getCurrentPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    // ProgressBar clamps -1 up to its minimum, so the bar shows the start of the
                    // track.
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Update the progress every second while media is playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * When both buttons exist, exactly one of play and pause is visible; pause shows only while
     * playing is true and this playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and uses primaryColor;
     * SEQUENTIAL and any other mode reset the drawable and use secondaryColor, so the tint alone
     * marks the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Tints the repeat button. OFF and unknown modes use the plain icon in secondaryColor,
     * ONE_TRACK uses the repeat-one icon in primaryColor, and ALL_TRACKS uses the plain icon in
     * primaryColor, so ALL_TRACKS differs from OFF by tint alone.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeResId(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use and cached; a layout without the view makes these
     * calls do nothing.
     */
    private void setTotalTime(String text)
    {
        // Fetch the total time view if it's not set
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        // Fetch the current time view if it's not set
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Toggles the visibility of the current time
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        // Each run flips the current time's visibility. Trace: titleBlinkVisible starts false, so
        // the first run hides the time and sets the flag to true, and the second run shows it and
        // sets the flag back to false. Nothing happens until setCurrentTime has found
        // currentTimeView.
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * statusText is recorded even without a title view; onSaveInstanceState keeps it, and the
     * receivers compare it with no_track.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        // Fetch the title text view if it's not set
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Acts only once setCurrentTime has found currentTimeView; the time is then left visible.
     */
    private void stopTitleBlink()
    {
        // Reset the blinker and show the current time
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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

    /**
     * The empty override means the superclass version of this hook is not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Created when the cache service connects; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with files on disk and with playback. For each tracked uri in the
     * playlist it clears the cached flag when the file is gone, flags or resets DOWNLOADED
     * records, starts queued downloads when auto-download is on, and marks the service's current
     * track as PLAYING, STREAMING or PAUSED. It returns whether any record changed, and
     * onPostExecute then redraws the list. The host's fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the task reads and writes activity state through it.
         */
        Audio442217 host;

        @Override protected final Object doInBackground(Object[] arguments)
        {
            boolean playlistDisplayNeedsUpdating = false;

            if (host.playlist != null && host.audioCacheService != null)
            {
                // When caching is not available, exists is false for every item, so every cached
                // flag is cleared and every DOWNLOADED record is reset to NONE.
                boolean cacheTracksToDevice = CacheSettings.isAvailable();

                // Keep playlist up to date with caching changes
                final boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null)
                {
                    // With the service on another playlist, serviceCurrentTrack is
                    // AudioItem.empty(), and isCurrentTrack is only used together with
                    // servicePlaylistCurrent.
                    boolean servicePlaylistCurrent = (host.playlist.matches(host.audioService.getPlaylist()));
                    AudioItem serviceCurrentTrack = (servicePlaylistCurrent ? host.audioService.getCurrentItem() :
                                                     AudioItem.empty());

                    // The loop checks isCancelled on each pass, so the cancel from onStop ends it
                    // early.
                    for (int i = 0, trackCount = host.playlist.size();
                         i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem ai = host.playlist.getItem(i);
                        if (ai == null)
                            continue;

                        String uri = ai.uri;
                        boolean isCurrentTrack = ai.isSameTrack(serviceCurrentTrack);

                        if (host.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = host.audioCacheService.getItem(uri);
                            // A record marked as cached keeps its flag only with caching
                            // available, a non-empty file name and an existing file; otherwise the
                            // flag is cleared.
                            if (ci.cached)
                            {
                                boolean exists = (cacheTracksToDevice &&
                                                  host.audioCacheService != null &&
                                                  ci.fileName != null && ci.fileName.length() > 0 &&
                                                  (new File(host.audioCacheService.getPath(ci.fileName))).exists());
                                if (!exists)
                                {
                                    host.audioCacheService.setFlagged(uri, false);
                                    playlistDisplayNeedsUpdating = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = (cacheTracksToDevice &&
                                                  host.audioCacheService != null &&
                                                  ci.fileName != null && ci.fileName.length() > 0 &&
                                                  (new File(host.audioCacheService.getPath(ci.fileName))).exists());
                                // A finished download is flagged as cached when its file exists
                                // and reset to NONE when it does not; either way the list needs a
                                // redraw.
                                if (exists)
                                    host.audioCacheService.setFlagged(uri, true);
                                else
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                playlistDisplayNeedsUpdating = true;
                            }

                            CacheItem.CacheState status = ci.state;
                            // Queued tracks are started only when auto-download is on, and only if
                            // they are cacheable and not live streams.
                            if (cacheQueueEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if (ai.isCacheable() && !ai.type.isLiveStream())
                                    host.audioCacheService.download(ai.uri);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not on is set to STOPPED.
                                if (!servicePlaylistCurrent || !isCurrentTrack)
                                {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistDisplayNeedsUpdating = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped current track is left as it is. This runs
                        // whether or not the uri is tracked.
                        if (servicePlaylistCurrent && isCurrentTrack)
                        {
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming())
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                playlistDisplayNeedsUpdating = true;
                            }
                            else if (host.audioService.isPaused())
                            {
                                host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                playlistDisplayNeedsUpdating = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run. Records whose state is
                    // already consistent are skipped with continue, so they do not trigger a
                    // redraw.
                    for (int i = 0, trackCount = host.playlist.size();
                         i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem ai = host.playlist.getItem(i);
                        if (ai == null)
                            continue;

                        String uri = ai.uri;
                        if (host.audioCacheService.isTracked(uri))
                        {
                            CacheItem ci = host.audioCacheService.getItem(uri);
                            if (ci.cached)
                            {
                                boolean exists = (cacheTracksToDevice &&
                                                  host.audioCacheService != null &&
                                                  ci.fileName != null && ci.fileName.length() > 0 &&
                                                  (new File(host.audioCacheService.getPath(ci.fileName))).exists());
                                if (exists)
                                    continue;
                                host.audioCacheService.setFlagged(uri, false);
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = (cacheTracksToDevice &&
                                                  host.audioCacheService != null &&
                                                  ci.fileName != null && ci.fileName.length() > 0 &&
                                                  (new File(host.audioCacheService.getPath(ci.fileName))).exists());
                                if (exists)
                                    host.audioCacheService.setFlagged(uri, true);
                                else
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;

                            playlistDisplayNeedsUpdating = true;
                        }
                    }
                }
            }
            else if (host.playlist != null)
            {
                AudioCacheService acs = host.audioCacheService;
            }

            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(playlistDisplayNeedsUpdating);
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws the list unless the task was cancelled or nothing
         * changed.
         */
        @Override protected final void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean)result;
            if (!isCancelled() && needsRefresh && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, with an explicit host reference. It is posted when the progress dialog has no item
     * to fetch, and it removes that dialog.
     */
    private static class ClearTrackInfoRunnable implements Runnable
    {
        private Audio442217 host;

        public ClearTrackInfoRunnable(Audio442217 host)
        {
            this.host = host;
        }

        @Override public void run()
        {
            host.removeDialog(GETTING_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset could not be opened; it shows the info dialog with no tags, so only the
     * item's title and description appear.
     */
    private static class IoErrorRunnable implements Runnable
    {
        private Audio442217 host;
        private AudioItem item;

        public IoErrorRunnable(Audio442217 host, AudioItem item)
        {
            this.host = host;
            this.item = item;
        }

        @Override public void run()
        {
            host.showTrackInfo(item, (TrackInfo) null);
        }
    }

    /**
     * Forwards file or asset tags to the TrackInfo overload of showTrackInfo for the item it was
     * built with.
     */
    private static class AssetTrackInfoCallback implements TrackInfoCallback
    {
        protected AudioItem item;
        protected Audio442217 host;

        public AssetTrackInfoCallback(Audio442217 host, AudioItem item)
        {
            this.host = host;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo trackInfo)
        {
            host.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Stream variant that receives TrackInfo2 results through StreamInfoTask2.DownloadListener.
     */
    private static class StreamTrackInfoCallback extends AssetTrackInfoCallback implements StreamInfoTask2.DownloadListener
    {
        public StreamTrackInfoCallback(Audio442217 host, AudioItem item)
        {
            super(host, item);
        }

        /**
         * A null or empty result records the uri in lastBadHtml before the info is shown, so
         * isNewTrack returns false for it next time and onPrepareDialog skips the query.
         */
        @Override public void onResolved(TrackInfo2 trackInfo)
        {
            // Remember a stream without track info so it isn't queried again
            if (trackInfo == null || trackInfo == TrackInfo2.empty())
                host.lastBadHtml = item.uri;
            host.showTrackInfo(item, trackInfo);
        }

        // Every failure is followed by the empty info, which onResolved records.
        @Override public void onError(String url, int code)
        {
        }
    }
}
