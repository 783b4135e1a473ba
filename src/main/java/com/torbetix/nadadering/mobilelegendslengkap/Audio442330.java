/*
 * Shows a playlist of audio tracks and drives playback, downloads and sound settings for them
 * through separate services. The playlist is built at once from resource arrays or, when
 * expandable, loaded and expanded by Audio442330_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers the receivers, and onStop undoes both. UI actions reach AudioService as intents,
 * and its broadcasts plus progressUpdater polling update the seek bar, times, title and buttons.
 * Shuffle mode, repeat mode and list position persist in SharedPreferences.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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

import com.torbetix.nadadering.mobilelegendslengkap.AudioService.PlaybackState;
import com.torbetix.nadadering.mobilelegendslengkap.CacheItem.CacheState;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.AdvanceReason;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.AutoMode;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.RepeatMode;
import com.torbetix.nadadering.mobilelegendslengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and
 * context-menu listener of PlaylistAdapter; updatePlaylistView passes this activity for both roles
 * when it creates the adapter.
 */
public class Audio442330
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Delegates to the shared static ParentResolver with the fixed key "material", so the answer
     * depends on that resolver and not on any state of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed analytics type; together with getActivityTitleForAnalytics it labels this screen for
     * the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442330_activity_title);
    }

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

    /**
     * The audio_main layout has to provide the recycler view, because onCreate uses it without a
     * null check; the music controls, seek bar and time labels are all looked up with null checks
     * instead.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED, and by the service's copy in onServiceConnected when the two match, so
     * the activity and the service can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Registered in onStart and unregistered and set to null in onStop; null means it is not
     * registered, which lets the next onStart register it again.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator. It stays null
     * until onCreateOptionsMenu runs, and is null again when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction is called before the menu exists, so that onCreateOptionsMenu
     * shows the progress later. It survives recreation through the saved state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It gates loading from
     * JSON, saving in onStop and the reload in onRestart; on recreation it comes from the saved
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start from track 0 once both the playlist and the service are present.
     * updatePlaylistView and onServiceConnected read it and reset it to false.
     */
    private boolean playOnLoad;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding completes some
     * time after onStart, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection; context menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private ActionTask cacheBinding;
    /**
     * The sync task started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Registered in onStart for the five AudioService broadcasts and removed in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Found again in updatePlaybackUi and set to null in onStop. progressUpdater checks it for
     * null, so nulling it ends the polling chain once the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. onStop and playTrackAt set it to null, which makes updatePlaybackUi
     * rewrite the title from the service's now-playing text on its next run.
     */
    private TextView titleView;
    /**
     * Background color for the controls, taken from the toolbar swatch; a white swatch leaves it
     * unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Play and pause buttons, looked up lazily. updatePlayPauseButtons keeps one of them visible
     * and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog; set in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo; // Whether the dialog must be showing.
    MetadataTask metadataTask; // Task for getting a track info.
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * restored with a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // Track title, if showingTrackInfo is true.
    String trackInfoAlbum; // Album, if showingTrackInfo is true.
    /**
     * Like the title and album fields, these texts fill the track info dialog; a null or empty
     * value hides that section's heading, line and text.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem; // Item for which track info is currently being fetched.
    /**
     * URI of the last live stream whose info came back empty; hasNewHtml refuses a new fetch for
     * it. It is volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastFailedHtml;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string to decide whether a real title is
     * shown.
     */
    private String statusText;
    private boolean configChanging;
    /**
     * -1 until onCreate asks AppUtils for the id; the share paths pass it to AppUtils.getAppName
     * for the fallback text.
     */
    int stationId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index kept while permission dialogs
     * or the system settings screen are open; -1 means nothing is pending. The type also serves as
     * the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on the mode buttons replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors. The primary color tints the play, pause, prev and next buttons
     * and the text labels; the accent color tints the shuffle and repeat indicators while their
     * modes are off.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected, while binding is set just before bindService.
     * onStart binds only when both are false, so a bind still in progress is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean binding = false;
    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds again
     * only when it is false.
     */
    private boolean cacheBound;
    /**
     * Each flag controls both adding its context menu entry and acting on the selection; the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinker; each tick applies it to the current time view and then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, which the dialog calls in showTrackInfo need.
     */
    private final Handler handler = new Handler();
    /**
     * The list of tracks and its linear layout manager; the typed layoutManager field is used to
     * save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    // Makes the current time blink while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so until a time has been
            // shown the blinker ticks change nothing.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying alternates the view each tick: a tick with titleBlinkOn
                // true shows the time, the next hides it.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Track to start from the "AutoPlayTrack" extra of a fresh launch, or -1. Whichever of
     * updatePlaylistView and onServiceConnected first has both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Static, so one resolver serves every instance of this activity.
     */
    private static AndromoActivity.ParentResolver parentReachability = new AndromoActivity.ParentResolver();

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the bar is still set from it
                    // and the label shows "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The task reposts itself only while the service is playing, so pausing or
                    // stopping ends the chain and updatePlaybackUi starts it again. It is posted
                    // on the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls stub, wires the buttons and the list, restores dialog and refresh
        // state from a saved bundle, and then either builds the playlist at once or asks the
        // playlist manager for it. A playlist built here is shown immediately; a requested one
        // arrives later through PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442330_activity_title);
        // The controls come from a ViewStub; NO_ID keeps the id declared by the inflated layout's
        // root instead of replacing it with another one.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are fetched only if not cached yet, and each listener is set only when the
        // button exists in the inflated layout.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager
                = new LinearLayoutManager(this);
        // The cast keeps a typed reference for findFirstCompletelyVisibleItemPosition in
        // savePlaybackState and scrollToPosition in updatePlaylistView.
        this.layoutManager = (LinearLayoutManager) layoutManager;
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }
        // On recreation the dialog fields, the status title and the refresh flags come back from
        // the bundle; the title text is applied at once so it shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // While the manager is busy, no request is sent here; its broadcast later delivers the
        // playlist.
        if (Audio442330_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is still busy, so we wait for its broadcast.
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here; a recreated activity keeps the
                // values restored from the bundle. Both flags get the same result.
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Audio442330_track_types,
                        R.array.Audio442330_track_files);
            }
            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Audio442330_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // The manager is idle, so this instance decides how to get the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442330_track_types,
                    R.array.Audio442330_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // If showing track info from a previous run, don't load from server.
                long maxAgeMillis;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
                }
                // The result is handled as a manager broadcast: PLAYLIST_LOADED installs the
                // playlist, while PLAYLIST_NOT_LOADED leads to expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with modes read from preferences, and shown at once without a manager
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442330/playlist_867437_245788_442330";
                expander = expander.addTracks(this,
                        R.array.Audio442330_track_files,
                        R.array.Audio442330_track_titles,
                        R.array.Audio442330_track_descriptions,
                        R.array.Audio442330_track_types);
                expander.autoMode = AutoMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) Audio442330.this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White tells applyThemeColors that no color is given, so it takes the colors from the
        // toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Picks the primary color from the argument, or from the toolbar theme when the argument is
     * white, then derives the accent color from the toolbar theme, falling back to the primary
     * color. With a white argument and no toolbar theme the primary color keeps its previous
     * value. Each control found in the layout is tinted with one of the two.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            // No color given; take it from the toolbar theme.
            int tbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tbar != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbar));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The accent starts as the primary color so that it has a value when no toolbar theme is
        // set.
        this.accentColor = this.primaryColor;
        // Adjust for toolbar theme:
        int tbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tbar != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbar), this.primaryColor);
        }

        // Play button:
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button:
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Title:
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        // Time labels:
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        // Prev button:
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button:
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicator shuffle:
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in the accent color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color to show that a mode is on.
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicator repeat:
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Time label total:
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    /**
     * A white background is treated as no swatch, so the controls background stays as it was; the
     * primary color is applied in any case, with white again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != Color.WHITE) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with the START action and player type 0, binds the cache service,
     * and registers the three local receivers, each only when not already bound or registered.
     * onStop undoes each step and resets the matching flag or field, so the next onStart sets it
     * up again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Start and/or bind to the service that controls audio playback.
        if (!serviceBound && !binding) {
            // binding is set before bindService so that a second onStart before the connection
            // arrives does not bind again.
            binding = true;
            Intent serviceIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for service broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        // Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        // Receives the manager's loaded, not loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        updatePlaybackUi(); // Service might be bound already.
    }

    /**
     * Runs when the activity comes back from being stopped. For an expandable playlist it
     * refreshes ads and asks the manager again based on its status: EXPANDED starts a new
     * expansion, SAVED reloads the JSON with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio442330_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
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
     * Runs savePlaybackState on each pause, so the stored list row and track are current before
     * the activity can be stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState(); // in case of task kill
        configChanging = false; // Set to true in onRetainCustomNonConfigurationInstance().
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);
    }

    /**
     * Undoes onStart: stops the blink, saves an expandable playlist, cancels the sync task,
     * unbinds both services, unregisters the three receivers and drops view references. Setting
     * each reference to null lets the next onStart set it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTitleBlink();
        if (playlistExpandable) {
            // Avoid reading and writing JSON at the same time.
            if (!Audio442330_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled on each track and stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing binding as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With seekBar null, progressUpdater stops reposting; with titleView null, the next
        // updatePlaybackUi rewrites the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference
     * before the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change, which onPause resets.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh flags for onCreate to restore. The scroll
     * offset is read from the dialog only while it is showing; otherwise no offset is stored and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a fetch is pending, so the restored value is null otherwise.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate; this only runs the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Playlist.
    ///////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the manager to expand the playlist again from the resource arrays. A playlist with
        // the same path and modes but no tracks added is set as the manager's current playlist
        // first, and the EXPAND intent carries the array ids, the JSON file name and the save
        // flag. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio442330_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442330/playlist_867437_245788_442330";
        expander.autoMode = AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // The intent carries only resource ids and options; the playlist itself goes to the
        // manager's static slot, set before the service is started.
        Audio442330_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442330_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442330_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442330_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442330_track_types);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                "Audio442330_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio442330.this.startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list, creating the adapter on first use and swapping its playlist
     * afterwards, and scrolls to the row saved in "listIndex". When the service is bound it also
     * starts the pending autoplay track or track 0, but only if the service is stopped, or paused
     * on a different playlist. For example with autoPlayTrackIndex 3 and the service paused on
     * this playlist, nothing plays but the index is still reset to -1.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442330);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastFirstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastFirstVisiblePosition);
            }
        }
        // Returning here keeps autoPlayTrackIndex and playOnLoad pending, so onServiceConnected
        // can act on them.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (playOnLoad) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                // Play from start.
                playTrackAt(0);
            }
        }
        playOnLoad = false;
    }

    // Makes the service use the given playlist, keeping the track that the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist object to the service so playback continues on the same track. If
        // the service holds a different object that does not match, nothing changes and the
        // service keeps its playlist. If it matches, the new playlist gets the service's current
        // index and player state. A service without a playlist receives the new one as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSameObject(newPlaylist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service is playing. Otherwise the current item is looked up in the new
                    // playlist by item and then by URI; for example if the service plays the track
                    // at row 5 of the new playlist, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 or falls outside the new playlist leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaybackState write the service's state for the new
                // object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the row current in the activity's playlist, then starts it in the service with a play
     * intent carrying the index. Without an adapter item or a bound service it returns after the
     * index change, so only the selection moves. If the service is not bound yet it binds with the
     * same intent and the connection callback updates the UI; otherwise the UI updates at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        } else {
            item = null;
        }
        if (item == null || audioService == null) {
            return;
        }
        // The service receives this playlist before the play intent that names a row of it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes updatePlaybackUi take the new track's title.
        titleView = null;
        if (!serviceBound) {
            binding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, apart from getPreferences,
     * which holds this activity's list row, player state and track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator and stores the
     * mode name; commit writes synchronously. A null or empty toast text, as the menu passes,
     * shows no toast.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(ShuffleMode newMode, String toastText) {
        // We have to set shuffle state both in the view's playlist and the service's playlist,
        // because service might not be bound.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Choosing SHUFFLE reshuffles even if the playlist is already in shuffle mode.
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // The service's playlist needs its own shuffle order unless it has the same tracks.
                boolean isSameShuffleOrder;
                if (playlist != null) {
                    // When both playlists already share an order, the service's one is not
                    // reshuffled, so the list and the service keep the same order.
                    isSameShuffleOrder = servicePlaylist.hasSameOrder(playlist);
                } else {
                    isSameShuffleOrder = false;
                }
                if (!isSameShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * a stored name that is not a constant. The fallback to the playlist, the service or OFF is
     * used only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        if (mode == null) {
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
     * Same lookup as getRepeatMode for the shuffle mode, with the PLAYLIST_MODE key and SEQUENTIAL
     * as default.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }
        if (mode == null) {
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
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in this activity's preferences. NO_POSITION, as with an empty list or a row taller than the
     * screen, is saved as row 0. Nothing is written while layoutManager is null, and the state and
     * index only with a playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overflow menu.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, pins share to the toolbar when enabled, and keeps the refresh entry
        // only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // With refreshItem now set, showRefreshAction expands it and clears
            // startProgressWhenReady.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is opened, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                // Set the item that should be checked.
                ShuffleMode playlistMode = getPlaylistMode();
                int id;
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem playlistItem = shuffleMenu.findItem(id);
                if (playlistItem != null) {
                    playlistItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatModel = getRepeatMode();
                int id;
                // The default branch shares the OFF case, so a mode outside the three listed
                // checks the off entry.
                switch (repeatModel) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, share, the repeat and shuffle entries and the current-track entry.
     * Items not marked handled go to the base class; that includes the shuffle entries and the
     * repeat entries while there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didHandle = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                didHandle = true;
                break;
            // Prefers the service's now-playing text and, if shareable, the current item's URI,
            // joined by a space after the listening_to text. Without a track in the service it
            // uses the playlist's current item through buildShareText.
            case R.id.share:
                String songText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentStream = audioService.getCurrentItem();
                    if (currentStream != null && currentStream.hasShareableUri()) {
                        if (songText.length() > 0) {
                            songText = songText + " ";
                        }
                        songText = songText + currentStream.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songText = buildShareText(playlist.getCurrentItem());
                }
                // Neither the service nor the playlist gave any text, so the shared text names the
                // app instead.
                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(sendIntent);
                didHandle = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    didHandle = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandle = true;
                break;
            default:
                break;
        }
        // Always pass any unhandled menu options to the base class.
        return didHandle || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and it matches the service's
     * playlist; most playback paths use it to tell whether the service is playing this screen's
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context menu.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the row's context menu. The group id encodes the action and the item id carries
        // the row index, which onContextItemSelected reads back. Invalid rows, or no playlist,
        // give no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (item != null && item.isCacheable()) {
                // Untracked URIs and an unbound cache service use CacheItem.empty() for the state
                // check; the stored check needs the bound service, so without it the delete entry
                // is not offered.
                CacheItem cached = cacheService != null && cacheService.isTracked(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheService != null && cacheService.isStored(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
                } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dispatches on the group set in onCreateItemContextMenu, with the item id as the row index.
     * Item id -1 and unknown groups go to the base class; each known group returns true even when
     * it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Group 6 stores the track and shows progress dialog 3; onPrepareDialog then starts the
        // matching info fetch.
        if (group == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    track.type.isLiveStream();
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set the row as ringtone, notification or alarm sound. The system write
        // settings permission is checked first, then the storage permission in
        // requestPermissionAndSet, and the type number passes through both steps.
        if (group == 1) {
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSet(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;
        }
        if (group == 2) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;
        }
        if (group == 3) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;
        }

        // Group 4 shares one row's text, falling back to the app name text; a missing playlist or
        // item shows an error toast instead.
        if (group == 4) {
            if (shareMenuEnabled) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String text = buildShareText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                        }
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            return true;
        }
        // Group 11 downloads the track and plays it afterwards. It builds a play intent for
        // AudioService with the row, playlist id, manager prefix and title, then passes the
        // wrapped play intent to the cache service or, when unbound, to a DOWNLOAD intent with
        // AUTOPLAY. Live streams and non-cacheable tracks are skipped.
        if (group == 11) {
            // Download the track and play it when done.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    // Each request code comes from IdGenerator, so pending intents for different
                    // tracks stay distinct; PendingIntent matching ignores extras, and equal codes
                    // would reuse one pending intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio442330_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                    }
                    // A second pending intent, for loading the playlist JSON through the manager,
                    // travels inside the play intent with its own request code.
                    Intent loadIntent = Audio442330_PlaylistManager.createLoadIntent(this, "Audio442330_playlist.json");
                    playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }
        // Group 12 downloads without playing; the bound service is used directly, otherwise an
        // intent with AUTOPLAY false.
        if (group == 12) {
            // Download the track.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(track.uri);
                    } else {
                        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
        }
        // Group 13 cancels a download only through the bound cache service.
        if (group == 13) {
            // Cancel the download.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            return true;
        }
        // Groups 14 and 15 both play the row like a tap does.
        if (group == 14) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        if (group == 15) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        // Group 16 pauses only when the row is the current track of the playlist the service is
        // playing.
        if (group == 16) {
            // Pause the current track.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        // Group 17 stops under the same condition as the pause group.
        if (group == 17) {
            // Stop the current track.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        // Group 18 rewinds the row: for the service's current track it seeks to 0 and resets the
        // cached progress; for any other row only the cached progress is reset, which needs the
        // cache service. The list is redrawn only when something changed.
        if (group == 18) {
            // Rewind the track to its start.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.uriAt(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.uriAt(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
        // Group 19 deletes the cached file, through the bound service or a DELETE intent.
        if (group == 19) {
            // Delete the track from the cache.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    if (cacheService != null) {
                        cacheService.deleteFromCache(track.uri);
                    } else {
                        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then sets the sound at once when storage permission is granted.
     * Otherwise it asks, with a rationale dialog first when the platform suggests one. The sound
     * type doubles as the request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * ringtone, notification and alarm.
     */
    private void requestPermissionAndSet(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We already have the correct permissions.
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so the pending values are cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRingtoneType still holds the type here, since only the
                            // negative button and cancel clear it.
                            ActivityCompat.requestPermissions(Audio442330.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps request codes 1, 2 and 3 to the three sound types and sets the pending row when the
     * first result is granted. Other codes go to the base class. The pending values are cleared
     * afterwards in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the user denies the request, the permissions arrays are both empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and explains the need for write settings access. The positive button
     * opens the system screen for this app with request code 50, which onActivityResult picks up;
     * the other choices clear the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // "Change System Settings" screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * From API 23 the write settings permission is checked at runtime; earlier versions have no
     * such runtime check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Custom dialogs.
    ///////////////////////////////////////////////////////////////////////////

    private void showTrackInfo(
            final AudioItem stream,
            final TrackInfo2 info) {
        // Fills the dialog fields from stream statistics and shows dialog 2. The work is posted to
        // the handler, so it runs on the UI thread whichever thread calls this method. Null or
        // empty info shows only the stream title and description, with no statistics section.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = stream.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String songText = info.getSongTitle();
                        // A song title is appended after a blank line: "Station" and "Song" become
                        // "Station", two line separators, then "Song".
                        if (songText.length() > 0) {
                            trackInfoTitle = stream.title + newline + newline + songText;
                        } else {
                            trackInfoTitle = stream.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online; the listener counts and the bitrate
                        // follow on their own lines.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Stream statistics carry no artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = stream.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(stream.uri);
                }
            });
        }
    }

    /**
     * Tags read from an asset or remote file: the dialog shows the artist, album and year with the
     * item's own title and description.
     */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        // Unlike the TrackInfo2 overload this touches the dialogs directly, so callers must
        // already be on the UI thread.
        removeDialog(3);
        trackInfoTitle = item.title;
        trackInfoArtist = info.artist;
        trackInfoAlbum = info.album;
        trackInfoYear = info.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * True for a non-null URI that differs from the last failed one; with lastFailedHtml null,
     * each non-null URI counts as new.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(lastFailedHtml);
    }

    /**
     * Creates dialog 2, the track info view whose OK and cancel clear showingTrackInfo, and dialog
     * 3, an indeterminate progress dialog whose cancel stops the fetch. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Track info dialog.
            case 2:
                // The view is inflated each time the dialog is created and kept so onPrepareDialog
                // and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress while getting the track info.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes dialog 3 so the next showDialog(3) creates a fresh
                        // one; without a running task the cancel changes nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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

    /**
     * Called right before the dialog is shown. Fills in the track info dialog, or starts
     * fetching the track info for the progress dialog.
     *
     * @param id     The dialog identifier
     * @param dialog The dialog that has been produced by
     *               this.onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set; the title falls back to
                // the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, line and text only when its value is
                    // non-empty and is hidden with GONE otherwise; the same pattern repeats for
                    // album, year, statistics and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out.
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch for the stored item. Live streams use StreamInfoTask2 unless
                // the stream failed before, in which case the empty info is shown at once; assets
                // use AssetInfoTask on a file descriptor; other files use StreamInfoTask on the
                // URI. Without an item the progress dialog is removed.
                final AudioItem stream = trackInfoItem;
                if (stream != null) {
                    if (stream.type.isLiveStream()) {
                        // Don't try again for a stream whose track info could not be fetched before.
                        if (hasNewHtml(stream.uri)) {
                            trackInfoItem = stream;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                public void onResolved(TrackInfo2 info) {
                                    // An empty result marks the stream as failed, so later
                                    // requests for it skip the fetch.
                                    if (info == TrackInfo2.empty()) {
                                        // Remember the stream, so that we don't ask it again.
                                        lastFailedHtml = stream.uri;
                                        showTrackInfo(stream, TrackInfo2.empty());
                                        return;
                                    }
                                    showTrackInfo(stream, info);
                                }

                                public void onError(String url, int code) {
                                    // Every failure ends in onResolved with TrackInfo2.empty().
                                }
                            };

                            metadataTask = new StreamInfoTask2(listener);
                            ((StreamInfoTask2) metadataTask).execute(stream.uri);
                        } else {
                            showTrackInfo(stream, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = stream;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                if (info == null) {
                                    showTrackInfo(stream, TrackInfo2.empty());
                                    return;
                                }
                                showTrackInfo(stream, info);
                            }
                        };
                        if (stream.isAsset()) {
                            metadataTask = new AssetInfoTask(listener);
                            try {
                                String assetPath = stream.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path: folder "audio" and
                                // URI "a.mp3" open "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                ((AssetInfoTask) metadataTask).execute(afd);
                            } catch (IOException ex) {
                                // Opening the asset failed, so the pending state is cleared and
                                // the empty info is shown through the handler instead.
                                ex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(stream, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            metadataTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) metadataTask).execute(stream.uri);
                        }
                    }
                } else {
                    // No stored item, for example after a restore without one, so the progress
                    // dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request 50 returns from the write settings screen. If access is now granted and a request is
     * pending, it continues with the storage permission step; otherwise the request is dropped.
     * The base class is then called for each code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write settings screen.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestPermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // The user did not grant it - end pending operation.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    ///////////////////////////////////////////////////////////////////////////
    // Sounds and ringtones.
    ///////////////////////////////////////////////////////////////////////////

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a phone type of NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that the row exists, that it is not a
     * live stream, and that a ringtone has telephony, with a toast for each failure. Then
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage is available.
        } else {
            // No external storage available.
            String name = getSoundTypeName(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String name = getSoundTypeName(soundType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, name),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Audio442330.this, SetRingtoneService.class);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds "title (artist, album, year) uri" inside the listening_to text. Empty parts are left
     * out with their commas, the parentheses appear only when at least one part is present, and
     * the URI only when shareable. For title "Song", artist "A", no album and year "1999", the
     * text holds "Song (A, 1999)". Without a title the raw URI is used whether shareable or not; a
     * null item gives an empty string to the format.
     */
    private String buildShareText(AudioItem item) {
        String shared = "";
        if (item != null) {
            String uri = item.uri;
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                shared = title;
                boolean isMetaData = false;
                if (artist != null && artist.length() > 0) {
                    isMetaData = true;
                }
                if (album != null && album.length() > 0) {
                    isMetaData = true;
                }
                if (year != null && year.length() > 0) {
                    isMetaData = true;
                }
                if (isMetaData) {
                    shared += " (";
                    // Artist, album, year
                    StringBuilder sb = new StringBuilder();
                    if (artist != null && artist.length() > 0) {
                        sb.append(artist);
                        if (album != null && album.length() > 0) {
                            sb.append(", ").append(album);
                            if (year != null && year.length() > 0) {
                                sb.append(", ").append(year);
                            }
                        } else if (year != null && year.length() > 0) {
                            sb.append(", ").append(year);
                        }
                    } else if (album != null && album.length() > 0) {
                        sb.append(album);
                        if (year != null && year.length() > 0) {
                            sb.append(", ").append(year);
                        }
                    } else if (year != null && year.length() > 0) {
                        sb.append(year);
                    }
                    shared += sb.toString();
                    shared += ")";
                }
                // Add URI for other apps to play.
                if (item.hasShareableUri()) {
                    if (shared.length() > 0) {
                        shared = shared + " ";
                    }
                    shared += uri;
                }
            } else {
                if (uri != null && uri.length() > 0) {
                    shared = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shared);
    }

    /**
     * Play hands the playlist to the service and plays its current index. Prev and next go to the
     * service when it plays this playlist; otherwise only the list selection moves. The indicators
     * toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio442330.this, audioService.getClass());
                int currentIndex;
                if (playlist != null) {
                    // The playlist's current index is sent as it is, which can be -1 when no track
                    // was selected; without a playlist row 0 is sent.
                    currentIndex = playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio442330.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio442330.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio442330.this, audioService.getClass());
                startService(intent);
            } else {
                // Only the playlist index changes; the selected track plays when the user presses play.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio442330.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio442330.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to the manager: LOADED and EXPANDED install the manager's current playlist with the
     * stored modes, NOT_LOADED starts an expansion, and ERROR with an expanding status hides the
     * progress. SAVED is matched by the filter but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the new playlist to the service only if it isn't playing another playlist.
                boolean giveToService = true;
                // Decided before the playlist is replaced, so the check compares the service's
                // playlist with the old one. An unbound service, or one on a different playlist,
                // does not get the new one here; syncServicePlaylist may still hand it over when
                // it matches.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    giveToService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                // Stored modes override those in the loaded playlist. After the view updates, the
                // playlist is saved again and, if the service is paused on it, the blinker starts.
                Playlist loaded = Audio442330_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // On PLAYLIST_NOT_LOADED the playlist is expanded afresh from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean giveToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    giveToService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Audio442330_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
                return;
            }
            // The condition holds only for the ERROR action. A missing status does nothing;
            // valueOf throws for a status name that is not a PlaylistStatus constant.
            if (!"com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Updates the player controls from AudioService broadcasts. Each broadcast is ignored unless
     * the service is playing this activity's playlist, which includes the time while it is
     * unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s;
            String action = intent.getAction();
            // Only broadcasts about this activity's playlist matter.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                s = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(s);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the bar and time before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar can be null here, since onStop clears it and only
                        // updatePlaybackUi and this branch look it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the progress
                        // polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Pausing is the only state that starts the blinker. Every other state
                        // calls stopTitleBlink, which stops it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time label to the reported position, when the bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Once playback has stopped, the track text is removed.
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // A missing or empty text shows no_track.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                s = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Connection to AudioService. When it connects, the activity either takes over the service's
     * copy of its playlist or gives the service its own, then runs any pending autoplay and
     * refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes through the binder's reference; later steps check it for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. If it matches, the activity adopts
                // the service's object so index and state come from playback; if not, the service
                // keeps playing the other playlist. An empty or missing service playlist is
                // replaced with the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Continue with the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay takes precedence over playOnLoad, and both are consumed here.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService stays set until onDestroy or the next
            // connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared "audio_cache.dat" store, merges this screen's own cache file into it,
        // and then starts a CacheSyncTask to reconcile the tracks' states.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio442330_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio442330.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Brings the cache states of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the background loop reads the activity's playlist, services and
         * recycler through it.
         */
        Audio442330 activity;

        /**
         * Runs off the UI thread and reconciles the cache records of the playlist's tracks.
         * Flagged items whose file is gone, or when caching is unavailable, lose the flag;
         * DOWNLOADED items are flagged if caching is available and the file exists, and reset to
         * NONE otherwise. With the service bound it also resumes queued downloads, stops stale
         * PLAYING or STREAMING records and marks the current track. The result says whether
         * anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean wentOnAir = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());

                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty() instead.
                    AudioItem playing = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem station = activity.playlist.getItem(i);
                        if (station != null) {
                            String uri = station.uri;
                            boolean isPlaying = station.isSameTrack(playing);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.flagged) {
                                    // For example with caching available and a path "x.mp3" whose
                                    // file is missing, the record loses its flag.
                                    boolean actuallyDownloaded = enabled &&
                                            activity.cacheService != null &&
                                            item.path != null && item.path.length() > 0 &&
                                            new File(activity.cacheService.getPath(item.path)).exists();
                                    if (!actuallyDownloaded) {
                                        activity.cacheService.setFlagged(uri, false);
                                        wentOnAir = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    boolean actuallyDownloaded = enabled &&
                                            activity.cacheService != null &&
                                            item.path != null && item.path.length() > 0 &&
                                            new File(activity.cacheService.getPath(item.path)).exists();
                                    if (actuallyDownloaded) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    // A DOWNLOADED record is changed in both branches, flagged or
                                    // reset, so the list is redrawn.
                                    wentOnAir = true;
                                }

                                // Resume queued downloads.
                                CacheState status = item.state;
                                // Queued downloads resume only with auto download on, and only for
                                // cacheable tracks that are not live streams.
                                if (autoDownload && status == CacheState.QUEUED) {
                                    if (station.isCacheable() && !station.type.isLiveStream()) {
                                        activity.cacheService.download(station.uri);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track that is not
                                    // playing in this playlist becomes STOPPED.
                                    if (!isPlaying ||
                                            !isPlayingCurrentPlaylist) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        wentOnAir = true;
                                    }
                                }
                            }

                            // Update status depending on current player state.
                            if (isPlayingCurrentPlaylist && isPlaying) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    wentOnAir = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    wentOnAir = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the service only the file checks run.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem station = activity.playlist.getItem(i);
                        if (station != null) {
                            String uri = station.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.flagged) {
                                    boolean actuallyDownloaded = enabled &&
                                            activity.cacheService != null &&
                                            item.path != null && item.path.length() > 0 &&
                                            new File(activity.cacheService.getPath(item.path)).exists();
                                    if (!actuallyDownloaded) {
                                        activity.cacheService.setFlagged(uri, false);
                                        wentOnAir = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    boolean actuallyDownloaded = enabled &&
                                            activity.cacheService != null &&
                                            item.path != null && item.path.length() > 0 &&
                                            new File(activity.cacheService.getPath(item.path)).exists();
                                    if (actuallyDownloaded) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheState.NONE);
                                    }
                                    wentOnAir = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(wentOnAir);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and some record changed.
            boolean wentOnAir = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (wentOnAir && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view as a progress indicator, or, before the menu exists, sets
     * the flag that makes onCreateOptionsMenu do it.
     */
    private final void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Shown once the options menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears the deferred request, so a menu created later does not
     * show it.
     */
    private final void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. A service that is not playing
     * this activity's playlist is treated as absent, and the controls go to their idle state.
     * Otherwise the bar takes the duration and position, the title is filled if missing, and
     * polling restarts while playing.
     */
    private void updatePlaybackUi() {
        boolean serviceOK = audioService != null;
        if (serviceOK && !isPlayingCurrentPlaylist()) {
            serviceOK = false;
        }

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (serviceOK) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view was cached, nothing was shown, or
                    // it shows no_track, so a title or error already on screen stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String songText = audioService.getNowPlayingText();
                        setTrackTitle(songText);
                    }

                    int currentSeek = audioService.getCurrentPosition();
                    if (currentSeek != -1) {
                        seekBar.setProgress(currentSeek);
                        String timeString = TimeFormatter.format(currentSeek);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restart the progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while the
                // service still plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Nothing of this playlist is loaded in the service; show the idle state.
                seekBar.setEnabled(false);
                // The idle state resets the bar, both time labels and the title, and stops the
                // blinker via stopTitleBlink.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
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
    }

    /**
     * Asks the manager to load the JSON file with the given age limit; the receiver handles the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylist(long expirationAgeMillis) {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.action.LOAD",
                null,
                Audio442330.this,
                Audio442330_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                "Audio442330_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, which carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442330.PlaylistManager.action.SAVE",
                null,
                Audio442330.this,
                Audio442330_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                "Audio442330_playlist.json");
        Audio442330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playing counts only when the service plays this playlist; then pause shows and play is gone,
     * otherwise the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the accent color; SHUFFLE only
     * recolors to the primary color and keeps the icon.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            Drawable drawable;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    // Shuffle is off; use accent color.
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imgBtn.setImageDrawable(drawable);
                    imgBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle is on; use primary color.
                    imgBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode sets its icon and tint: OFF the repeat icon in the accent color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imgBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            Drawable drawable;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgBtn.setImageDrawable(drawable);
                    // Repeat is off; use accent color.
                    imgBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imgBtn.setImageDrawable(drawable);
                    imgBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgBtn.setImageDrawable(drawable);
                    int nowPlayingColor = ThemeUtils.getThemeResId(this, R.attr.colorPrimary);
                    imgBtn.setColorFilter(nowPlayingColor);
                    imgBtn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Repeat is off. Use accent color.
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgBtn.setImageDrawable(drawable);
                    imgBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast, so a new message replaces the one on
     * screen.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up once and cached; without it in the layout the call does nothing.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Cached like the total time label; titleBlinker and stopTitleBlink act only once this field
     * is set.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is recorded before the view check, so the text survives even when the title view
     * is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void stopTitleBlink() {
        // The time is made visible after stopping, so a blink that ended on the hidden phase does
        // not leave it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty override means the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

}
