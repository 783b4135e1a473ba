/*
 * Runs one playlist screen end to end. onCreate builds the list straight from the track arrays or,
 * for an expandable playlist, asks the screen's manager service to load a saved copy or expand and
 * save a new one; the answer arrives as a local broadcast that PlaylistManagerReceiver turns into
 * takeManagerPlaylist. onStart binds AudioService and AudioCacheService and registers both
 * receivers, and onStop undoes all of that, so bound and registered state only holds between those
 * calls. Playback goes through intents to AudioService, whose broadcasts update the seek bar,
 * times, title and play/pause buttons only while it plays a list matching this screen's. The row
 * menu leads to the permission chain for setting sounds, the cache service, sharing, and the track
 * info lookup, which starts in onPrepareDialog of the progress dialog and ends in the subclass's
 * helpers.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen: lists its tracks (through its playlist manager when the playlist is
 * expandable), plays them with the music controls, keeps shuffle and repeat, shows a track's info,
 * sets a track as ringtone, notification or alarm sound, shares it, caches remote tracks, refreshes
 * the playlist and keeps its state across recreation.
 * <p>
 * A screen class (AudioNNNNNN) gives its identity to the constructor, calls its own manager's statics
 * from the manager methods, creates its four track info helpers, and declares the fields its helpers
 * use under the names they use: the track info fields (getTrackInfo/setTrackInfo), the shown flag
 * (isShowingTrackInfo/setShowingTrackInfo) and the failed-URL field (getLastBadUrl/setLastBadUrl).
 * The helpers call showTrackInfo, endTrackInfoLookup, updateTrackInfoViews and refreshPlaylistView.
 */
public abstract class AudioActivity extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog; the subclass helpers use the same two constants.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_INFO_PROGRESS_DIALOG = 3;

    /** Sound types; they double as permission request codes and context menu groups 1 to 3. */
    private static final int USE_RINGTONE = 1;
    private static final int USE_NOTIFICATION_SOUND = 2;
    private static final int USE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which mean
     * sound types in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Passed as maxAge to loadPlaylist: 24 × 60 × 60 × 1000 = 86400000 milliseconds.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Prefix of the app's own action and extra names. The manager extras add
     * "PlaylistManager.extra." to it, and the cache and audio extras add their own suffixes.
     */
    private static final String APP = "com.torbetix.nadadering.mobilelegendslengkap.";
    private static final String MANAGER_EXTRA = APP + "PlaylistManager.extra.";

    /**
     * One resolver shared by every screen, used by isParentReachable.
     */
    private static final AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /** The track info dialog's five sections after the title, in the order of getTrackInfo(). */
    private static final int[][] TRACK_INFO_SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    // The screen's identity
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayoutRes;
    private final String folder;

    /**
     * Created by the thread that constructs the activity, so posted lookup results and dialog work
     * run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected and nulled in onDestroy, so every use first checks it for null.
     */
    AudioService audioService;
    /**
     * serviceBound holds from connection until onStop or a disconnect. bindingPending covers the
     * gap between bindService and onServiceConnected.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    AudioCacheService audioCacheService;
    /**
     * Holds bindService's result, so onStop only unbinds a binding that was actually made.
     */
    private boolean cacheBound;

    /**
     * The list shown in the rows. takeManagerPlaylist replaces it with the manager's list, and
     * onServiceConnected replaces it with the service's matching list, which the two then share.
     */
    Playlist playlist;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Worked out from the track arrays by Playlist.isExpandable. Only an expandable playlist goes
     * through the manager and is saved in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Whether the options menu keeps its refresh item. Like the other two flags, it survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is asked for before the menu item exists; onCreateOptionsMenu then
     * expands the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 when none. It is played once, by
     * refreshAdapter or onServiceConnected, whichever has both playlist and service first, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The title text last set. It is saved as "StatusText" and compared with the no_track string
     * to tell a real title from the idle state.
     */
    private String statusText;
    /**
     * The visibility the blinker applies next to the current-time view; it flips on each run.
     */
    private boolean timeVisible;
    private Toast toast;
    /**
     * Id for AppUtils.getAppName in share; it stays -1 until onCreate fetches it.
     */
    private int appNameId = -1;
    /**
     * Both tints start equal, and applyToolbarColors replaces them from the toolbar theme or the
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /** The track whose info is being looked up, and the lookup; null when none is under way. */
    AudioItem pendingItem;
    MetadataTask<?, ?> pendingTask;
    /**
     * The inflated track info layout, kept so fillTrackInfoView and onSaveInstanceState can reach
     * it after the dialog is made.
     */
    private View trackInfoView;
    /**
     * The track info dialog's scroll offset. It is restored after recreation and reset to 0 when
     * new info arrives.
     */
    private int trackInfoScrollY;

    /** -1 when no sound type and track wait for a permission. */
    private int permissionRequestCode = -1;
    /**
     * The row whose sound is set once permissions are granted. It is set and cleared together with
     * permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Each subclass passes its own resource ids. The folder becomes the playlist's path in
     * newPlaylistExpander.
     */
    protected AudioActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes,
                            int rowLayoutRes, String folder) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayoutRes = rowLayoutRes;
        this.folder = folder;
    }

    // --- The screen's playlist manager: its own statics ---

    abstract Class<?> getManagerClass();

    abstract String getManagerActionPrefix();

    abstract PlaylistStatus getManagerStatus();

    abstract boolean isManagerExpanding();

    abstract boolean isManagerLoadingOrExpanding();

    abstract boolean isManagerSavingOrExpanding();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Must build the intent that has this screen's manager load the given file. cache wraps it in
     * a PendingIntent so AudioService can reload this playlist later.
     */
    abstract Intent createManagerLoadIntent(String filename);

    // --- The screen's track info helpers ---

    /** Its download listener ($16): gets a live stream's statistics. */
    abstract StreamInfoTask2.DownloadListener newStreamInfoListener(AudioItem item);

    /** Its track info callback ($17): gets a file's tags and shows them. */
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** Its runnable ($18) that shows the item's own info when its file can't be opened. */
    abstract Runnable newNoTrackInfoRunnable(AudioItem item);

    /** Its runnable ($19) that tells that there is no track info. */
    abstract Runnable newTrackInfoErrorRunnable();

    // --- The members its helpers fill, under their names ---

    /** The track info fields in the helpers' order: title, the three tags, the fifth field, the item's field. */
    abstract String[] getTrackInfo();

    /**
     * Takes six values in getTrackInfo's order; it is called on recreation and by showTrackInfo.
     */
    abstract void setTrackInfo(String[] values);

    abstract boolean isShowingTrackInfo();

    /**
     * Must set the same flag that the helpers set directly, because fillTrackInfoView and
     * onSaveInstanceState read it through isShowingTrackInfo.
     */
    abstract void setShowingTrackInfo(boolean showing);

    /** The URL of the last live stream that had no statistics; its helper sets it. */
    abstract String getLastBadUrl();

    /**
     * Also restores the value saved under "LastBad7Html" in onCreate.
     */
    abstract void setLastBadUrl(String url);

    /**
     * Headings of the five sections after the title; 0 keeps the dialog's own heading (artist, album,
     * year, stream, description). A screen whose helpers fill other fields names them here.
     */
    int[] getTrackInfoHeadings() {
        // Five zeros, so every section keeps its layout heading.
        return new int[5];
    }

    /** What the screen's helpers show of a track in the last section; a live stream's info shows it too. */
    String getTrackInfoItemText(AudioItem item) {
        return item.description;
    }

    /** The screen's name, "AudioNNNNNN": its playlist and cache files are named after it. */
    private String getScreenName() {
        // The runtime class's simple name. For example, Audio442496 gives
        // Audio442496_playlist.json and Audio442496_cache.dat.
        return getClass().getSimpleName();
    }

    private String getPlaylistFilename() {
        return getScreenName() + "_playlist.json";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);

        // Inflates the music controls once. With NO_ID as the inflated id, the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // Buttons missing from the layout are skipped, and every button present sends its clicks
        // to onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so it can skip re-measuring
        // itself when the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1 on every instance, so this runs once per new activity.
        if (appNameId == -1) {
            appNameId = AppUtils.getStationId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // The restored flag is read back before the pending-lookup check below widens it.
            setShowingTrackInfo(savedInstanceState.getBoolean("ShowingTrackInfo"));
            wasShowingTrackInfo = isShowingTrackInfo();
            setLastBadUrl(savedInstanceState.getString("LastBad7Html"));
            // A lookup that was under way at save time comes back as pendingItem, which onCreate
            // then treats as track info showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup under way counts as showing track info
            wasShowingTrackInfo |= pendingItem != null;
            String[] trackInfo = savedInstanceState.getStringArray("TrackInfo");
            if (trackInfo != null) {
                setTrackInfo(trackInfo);
            }
            // 0 when no offset was saved, which happens when the dialog view didn't exist at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service connects and updates the controls.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads the extra, so a recreated screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        if (isManagerLoadingOrExpanding()) {
            // The manager's broadcast will bring the playlist
            if (savedInstanceState == null) {
                // On a fresh start both flags are worked out here; on recreation they came from
                // the bundle.
                playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expansion shows refresh progress; a plain load in progress does not.
            if (isManagerExpanding()) {
                expandRefreshAction();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, typesRes, filesRes);
            // For example, a recreated screen that had track info open passes 0 and takes the
            // saved playlist whatever its age, while a fresh start passes ONE_DAY.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old, or any when track info is or was showing
                loadPlaylist(isShowingTrackInfo() || wasShowingTrackInfo ? 0L : ONE_DAY);
            } else {
                // Built straight from the track arrays
                Playlist.PlaylistExpander expander = newPlaylistExpander();
                // addTracks reads the same four arrays the manager would use. The built list goes
                // straight to the adapter, with no manager or file involved.
                expander.addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes);
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // -1 takes the toolbar theme's colours until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /** The skeleton of this screen's playlist: its key, owner and modes, no tracks yet. */
    private Playlist.PlaylistExpander newPlaylistExpander() {
        // Shuffle and repeat come from the shared preferences, so every screen starts with the
        // last modes chosen on any screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = folder;
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        return expander;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // bindingPending keeps a second bind from starting before the first connects
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The extra carries the
            // player type's ordinal from PodcastPreferences.
            Intent intent = new Intent(APP + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(APP + "extra.PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value is kept so that onStop only unbinds a bind that succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and removed in onStop, so the null checks
        // prevent double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED_BROADCAST);
            filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(AudioService.POSITION_CHANGED_BROADCAST);
            filter.addAction(AudioService.TRACK_CHANGED_BROADCAST);
            filter.addAction(AudioService.ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            // Manager broadcasts are named prefix + "broadcast." + name, the same form
            // PlaylistManagerReceiver compares against.
            String prefix = getManagerActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_SAVED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The no-track state until the service connects
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Runs before onStart when the screen comes back from being stopped.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            // The manager may have worked while the screen was stopped
            PlaylistStatus status = getManagerStatus();
            // EXPANDED starts another expansion, and SAVED reads the saved copy if it is at most a
            // day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the list position, player state and current track every time the screen leaves the
        // foreground.
        super.onPause();
        saveListPosition();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same ad call as in onCreate, for a load the base class put off.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pause blink stops, and the current time stays visible while the screen is stopped.
        stopTimeBlink();
        // Not while the manager writes the same file
        if (playlistIsExpandable && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
        // A service that was also started through startService, as playTrack and onClick do, keeps
        // running after this unbind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        // Cleared even when no bind ever connected, so the next onStart can bind again.
        bindingPending = false;
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulled here because unbindService does not call onServiceDisconnected.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after a restart
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and also resets startProgressWhenReady.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption allowed, and the references to it, its
        // item and the service are dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup under way is saved; onCreate then treats the screen as showing track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", getLastBadUrl());
        outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo());
        // The offset is read only when the dialog's view exists. Otherwise nothing is saved, and
        // onCreate restores 0.
        if (isShowingTrackInfo() && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Saved even when no dialog is showing, so the values survive recreation either way.
        outState.putStringArray("TrackInfo", getTrackInfo());
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    // --- Parent, toolbar and analytics hooks ---

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens' class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1: no swatch, the controls keep their background
        if (backgroundColor != -1) {
            View controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    /** Tints the controls: -1 takes the toolbar theme's colour; shuffle and repeat get the inactive one. */
    private void applyToolbarColors(int color) {
        // themeId is 0 when the theme has no toolbar_theme attribute. A colour of -1 then leaves
        // activeColor as it was.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (color != -1) {
            activeColor = color;
        } else if (themeId != 0) {
            activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        // Without a toolbar theme, inactive equals active, so the shuffle and repeat indicators
        // look the same on and off.
        inactiveColor = themeId != 0
                ? ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor) : activeColor;

        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView view = (ImageView) findViewById(id);
            if (view != null) {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setTextColor(activeColor);
            }
        }
        // The indicators are redrawn with the new colours and the modes from preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // --- Playlist through the manager ---

    /** The manager reads a saved playlist no older than maxAge milliseconds (0: any age). */
    private void loadPlaylist(long maxAge) {
        // PlaylistManagerReceiver handles the answer: LOADED takes the playlist, and NOT_LOADED
        // starts an expansion instead.
        Intent intent = new Intent(getManagerActionPrefix() + "action.LOAD", null, this, getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The manager fills the skeleton playlist from the track arrays and saves it. */
    private void expandPlaylist() {
        setManagerPlaylist(newPlaylistExpander().build());
        Intent intent = new Intent(getManagerActionPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesRes);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesRes);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        // After expanding, the filled list is written to getPlaylistFilename(), the same file a
        // later loadPlaylist reads.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses
        // it.
        expandRefreshAction();
    }

    private void savePlaylist() {
        // Called from onStop and after each successful load, always with the same file name as
        // loadPlaylist.
        Intent intent = new Intent(getManagerActionPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        // The manager saves the playlist it holds
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /** Takes the playlist the manager loaded or expanded, keeping the screen's modes. */
    private boolean takeManagerPlaylist() {
        // The modes are read from preferences first, because the manager's list carries its own
        // modes, which are overwritten below.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist managerPlaylist = getManagerPlaylist();
        // Returns false when the manager holds no playlist. The LOADED branch then neither saves
        // nor updates the controls, and the current list stays.
        if (managerPlaylist == null) {
            return false;
        }
        // Computed before the playlist is replaced
        boolean serviceTakesIt = false;
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // For example, if the service has no list, or plays one matching the old list, it is
            // switched to the new one from position 0. A service playing another screen's list is
            // left alone.
            serviceTakesIt = serviceList == null || serviceList.matches(playlist);
        }
        playlist = managerPlaylist;
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        syncServicePlaylist(playlist);
        refreshAdapter();
        updateShuffleIndicator(shuffle);
        updateRepeatIndicator(repeat);
        if (serviceTakesIt) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
        return true;
    }

    /** Hands the new playlist to the service, on the track the service plays when it is the same list. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // For the same object, only the player state is copied. For a matching but different
            // object, the new list's current index is also set to the service's track.
            if (!servicePlaylist.isSameObject(newPlaylist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                AudioItem playing = audioService.getCurrentItem();
                // When the service's index is -1 or no longer points at the item it plays, the
                // item is searched for in the new list, first as an item and then by uri. For
                // example, a track that moved from index 4 to 2 after a reload is found at 2.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playing)) {
                    index = playing == null ? -1 : newPlaylist.indexOf(playing);
                    if (index == -1 && playing != null) {
                        index = newPlaylist.indexOfUri(playing.uri);
                    }
                }
                // An index still at -1, or one out of range, leaves the new list's current index
                // as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        // Also reached when the service had no playlist at all; a non-matching service list
        // already returned above.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Registered in onStart and removed in onStop, so broadcasts sent while stopped are missed;
     * onRestart makes up for them through getManagerStatus.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built the same way as in onStart, so the names match what was registered.
            String prefix = getManagerActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                if (takeManagerPlaylist()) {
                    // Written back through the manager at once
                    savePlaylist();
                    updatePlaybackUi();
                    if (isPlayingThisPlaylist() && audioService.isPaused()) {
                        timeBlinker.start();
                    }
                }
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // The result is ignored, so the progress collapses even when the manager holds no
                // playlist.
                takeManagerPlaylist();
                collapseRefreshAction();
            } else if ((prefix + "ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus lacks.
                // Only ERROR_EXPANDING collapses the progress; other statuses leave it showing.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    collapseRefreshAction();
                }
            }
        }
    }

    // --- The list ---

    /** Shows the playlist, restores the scroll position and plays a track asked for by the intent. */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap its playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
        } else {
            adapter.setPlaylist(playlist);
        }
        // Restores the row saved by saveListPosition, or 0 when none. getPreferences keeps a
        // separate file for each activity class, so each screen has its own row.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));

        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // Never interrupts this list; plays when stopped, or paused on another list
            boolean current = playlist.matches(audioService.getPlaylist());
            // For example, a stopped service plays the track, and so does one paused on another
            // screen's list. A service paused on this list, or playing anything, keeps going, and
            // the request is dropped.
            if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    /** Redraws the rows. */
    void refreshPlaylistView() {
        // Rebinds every row; it is called after state changes, list moves and track info updates.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Keeps the first fully shown row, and the player state and current track of the playlist. */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // RecyclerView.NO_POSITION means no row is fully visible and is stored as 0.
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("listIndex", first == RecyclerView.NO_POSITION ? 0 : first);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    @Override
    public final void onItemClick(int position) {
        // Only non-negative positions play; playTrack also checks the upper bound.
        if (position >= 0) {
            playTrack(position);
        }
    }

    // --- Playing ---

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            serviceBound = true;
            bindingPending = false;
            updatePlaybackUi();
            // A service already paused on this list starts the time blink at once.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                timeBlinker.start();
            }
            // The service takes an empty list's place; a service on this list is shared
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // For example, a fresh service with an empty list takes this screen's list without
                // starting. A service already on a matching list keeps its own instance, which the
                // screen then shows, so the two share one object.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(serviceList);
                }
                // Plays the requested track whatever the service's state, unlike refreshAdapter,
                // which first checks for stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService stays set, and the binding itself stays until onStop unbinds it.
            serviceBound = false;
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True when the service's list matches this screen's; the receiver, the controls and the
        // seek bar all depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Makes the track current and has the connected service play this playlist from it. */
    private void playTrack(int which) {
        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }
        playlist.setCurrentIndex(which);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The service's play action, with the row in EXTRA_TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, which);
            startService(intent);
            // The title view is looked up again
            trackTitleView = null;
            // A service reference without a binding (after a disconnect) is bound again with the
            // same intent, and onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void startAudioService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // Plays the list's current track, or index 0 when there is no list. The service is
                // given this list even if it was playing another screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause goes to the service whatever list it plays.
                    startAudioService(audioService.getPauseAction());
                }
                break;
            case R.id.prev:
            case R.id.next:
                // The service moves when it plays this list; otherwise only the list's current track
                if (isPlayingThisPlaylist()) {
                    startAudioService(v.getId() == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
                } else if (playlist != null) {
                    if (v.getId() == R.id.next) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    refreshPlaylistView();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // For example, SEQUENTIAL switches to SHUFFLE with a toast, and any other mode
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // OFF, ONE_TRACK, ALL_TRACKS, OFF...
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Only broadcasts about this screen's playlist are taken. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.STATE_CHANGED_BROADCAST.equals(action)) {
                // Enum.valueOf throws on an unknown state name, and states not listed only reach
                // the row refresh.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))) {
                    case Stopped:
                        setSeekPosition(0);
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // A real title is blanked when playback stops, but the no_track text is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        setSeekPosition(0);
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        // The blinker toggles the current time until a stop, another state or
                        // onStop calls stopTimeBlink.
                        timeBlinker.start();
                        break;
                }
                refreshPlaylistView();
            } else if (AudioService.POSITION_CHANGED_BROADCAST.equals(action)) {
                setSeekPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if (AudioService.NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // For example, empty text shows no_track, and a text that arrives while the
                // service is stopped and a title is shown becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (AudioService.ERROR_BROADCAST.equals(action)) {
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    // A null message leaves the title as it was.
                    setTrackTitle(error);
                }
            }
        }
    }

    // --- Music controls ---

    /** Each run shows or hides the current time: the blink while paused. */
    private final Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Polls the position once a second while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Negative positions show as 0. The loop ends when the service stops playing or when
            // onStop clears seekBar, and updatePlaybackUi starts it again.
            if (audioService != null && seekBar != null) {
                setSeekPosition(Math.max(audioService.getCurrentPosition(), 0));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** The controls show the service's track when it plays this list, else a disabled no-track state. */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop forgets the seek bar; without one, the
        // whole update is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (!isPlayingThisPlaylist()) {
            // When there is no service or it plays another list, everything shows the idle state
            // and the seek bar can't be dragged.
            seekBar.setEnabled(false);
            setSeekPosition(0);
            setPlayPauseVisible(false);
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            refreshPlaylistView();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service's title replaces the shown one only when no view was cached yet, no
            // title is set, or it is the no_track text, so an error message set by the receiver
            // stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            setSeekPosition(Math.max(audioService.getCurrentPosition(), 0));
            // Negative durations are formatted as 0, and the seek bar's maximum is the raw
            // duration.
            setTotalTime(TimeFormatter.format(Math.max(duration, 0)));
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's moves seek, and only in this list's track
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // audioService is non-null here, because isPlayingThisPlaylist passed above.
        setPlayPauseVisible(audioService.isPlaying());
    }

    private void setSeekPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(position);
        }
        setCurrentTime(TimeFormatter.format(position));
    }

    /** Pause shows while the service plays this list, play otherwise. */
    private void setPlayPauseVisible(boolean playing) {
        // For example, playing set to true while the service plays another screen's list still
        // shows the play button.
        boolean pause = playing && isPlayingThisPlaylist();
        View play = findViewById(R.id.play);
        View pauseButton = findViewById(R.id.pause);
        if (play != null) {
            play.setVisibility(pause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar, but not the
     * time views.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /** statusText follows the title; it is kept across recreation. */
    private void setTrackTitle(String text) {
        // statusText is set even when the view can't be found yet, so it is saved and shown after
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Stops the blink and leaves the time shown. */
    private void stopTimeBlink() {
        if (currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** One toast, reused, so quick messages replace each other. */
    private void showToast(String message) {
        // Created once with empty text; later messages reuse it through setText and show.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    // --- Shuffle and repeat, kept in the screens' shared preferences ---

    private SharedPreferences getPrefs() {
        // One preferences file for all screens, so the shuffle and repeat modes are shared between
        // them.
        return getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
    }

    Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf throws if the stored name is not a RepeatMode constant. The default is OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Stored under "PLAYLIST_MODE", with SEQUENTIAL as the default.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service, this list, the indicator and the preferences are all updated, so they agree
        // even when the service plays another list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // commit writes synchronously on the calling thread.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        if (toastText != null) {
            showToast(toastText);
        }
    }

    /** SHUFFLE makes a new order; the service's list too unless it is this same list. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // A service list with the same order as this list is not shuffled again, so a shared
            // list isn't shuffled twice; a list with another order is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        if (toastText != null) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setImageResource(R.drawable.ic_shuffle_black_24dp);
            // The active colour while shuffling, the inactive colour when sequential.
            button.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            // ONE_TRACK gets the repeat-one icon. OFF is drawn in the inactive colour and both
            // repeat modes in the active colour.
            image.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            image.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // --- Options menu: refresh, share, shuffle and repeat, stop ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            // Share is always shown in the toolbar, with its own icon.
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }
        // Only an expandable playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is started now.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing, so the checked items follow modes changed through the
        // indicators.
        checkSubMenuItem(menu, R.id.shuffle_mode,
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeat = getRepeatMode();
        checkSubMenuItem(menu, R.id.repeat_mode, repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A missing menu item, submenu or child item is skipped without error.
     */
    private static void checkSubMenuItem(Menu menu, int menuId, int itemId) {
        MenuItem item = menu.findItem(menuId);
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null && subMenu.findItem(itemId) != null) {
            subMenu.findItem(itemId).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                // The service's now-playing text, else the list's current track, else the app's name
                String text = "";
                // For example, a service playing "Song" from a shareable uri gives
                // listening_to("Song") followed by the uri. With no track, the text comes from the
                // list's current item, and with neither, share falls back to the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasShareableUri()) {
                        text += (text.length() > 0 ? " " : "") + playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                share(text);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave result false, so the base class also sees them, and
                // they show no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a list, the repeat choice is ignored and passed on to the base class.
                if (playlist != null) {
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                            : item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                            : Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startAudioService(audioService.getStopAction());
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /** Shows the refresh item's progress; before the menu exists, once it is made. */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // This also cancels progress that was waiting for the menu to exist.
        startProgressWhenReady = false;
    }

    // --- Sharing ---

    /** Sends the text, or "Listening to" the app's name when it is empty. */
    private void share(String text) {
        // Any app handling ACTION_SEND with text/plain may receive the text; startActivity throws
        // ActivityNotFoundException when no app does.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * "Listening to title (album, artist, year)" with the parts that are set, and a web address after
     * it; an untitled item gives its address alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        // For example, title "A" with album "B", artist "C" and no year gives "A (B, C)", and
        // title "A" alone gives "A". A shareable uri is added after a space.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                StringBuilder parts = new StringBuilder();
                for (String part : new String[] {item.album, item.artist, item.year}) {
                    if (part != null && part.length() > 0) {
                        parts.append(parts.length() > 0 ? ", " : "").append(part);
                    }
                }
                text = parts.length() > 0 ? item.title + " (" + parts + ")" : item.title;
                if (item.hasShareableUri()) {
                    text += " " + item.uri;
                }
            } else if (item.uri != null) {
                text = item.uri;
            }
        }
        // A null item, or one with no title and no uri, gives listening_to with empty text.
        return getString(R.string.listening_to, text);
    }

    // --- A row's menu: track info, sounds, share, cache ---

    /** Groups: 6 track info, 1 ringtone (with telephony), 2 notification, 3 alarm, 4 share, 11-13 and 19 cache; the item id is the row. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }
        AudioItem item = playlist.getItem(which);
        // A null item still gets the sound and share entries; only track info and caching need the
        // item.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, which, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (hasPhoneService()) {
            menu.add(USE_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(USE_NOTIFICATION_SOUND, which, 0, R.string.audio_context_menu_notification_sound);
        menu.add(USE_ALARM_SOUND, which, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, which, 0, R.string.audio_context_menu_share);
        if (item != null && item.isCacheable()) {
            // With no cache service, or an untracked uri, the state is read from
            // CacheItem.empty().
            CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri)
                    ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // The checks run in order: a stored track offers delete, then a queued or running
            // download offers cancel, and otherwise both download choices are offered.
            if (audioCacheService != null && audioCacheService.isStored(item.uri)) {
                menu.add(19, which, 0, R.string.audio_context_menu_delete_from_cache);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, which, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, which, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, which, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row set in onCreateItemContextMenu; -1 marks items not made
        // there.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        switch (menuItem.getGroupId()) {
            case USE_RINGTONE:
            case USE_NOTIFICATION_SOUND:
            case USE_ALARM_SOUND:
                // Write-settings access first; its screen returns to onActivityResult
                if (canWriteSettings()) {
                    requestStoragePermission(menuItem.getGroupId(), position);
                } else {
                    requestWriteSettingsPermission(menuItem.getGroupId(), position);
                }
                return true;
            case 4:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    share(buildNowPlayingText(item));
                }
                return true;
            case 6:
                if (item != null) {
                    // Showing the progress dialog starts the lookup in onPrepareDialog, which
                    // reads pendingItem.
                    pendingItem = item;
                    showDialog(GET_INFO_PROGRESS_DIALOG);
                }
                return true;
            case 11:
            case 12:
                if (item != null && item.isCacheable()) {
                    cache(item, position, menuItem.getGroupId() == 11);
                }
                return true;
            case 13:
                if (item != null && audioCacheService != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                return true;
            case 19:
                if (item != null) {
                    // Without a bound cache service, the delete goes out as an intent that starts
                    // it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(item.uri);
                    } else {
                        Intent intent = new Intent(APP + "AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(APP + "extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // --- Caching a remote track ---

    /**
     * The cache service downloads the track; with autoPlay it then sends the play intent, which
     * names this playlist and its manager's load intent so the service can play it from any screen.
     */
    private void cache(AudioItem item, int position, boolean autoPlay) {
        PendingIntent playIntent = null;
        if (autoPlay) {
            Intent play = new Intent(APP + "audio.action.PLAY", null, this, AudioService.class);
            play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            play.putExtra(APP + "extra.PLAYER_TYPE", 0);
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
            play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", getManagerActionPrefix());
            if (item.title != null && !item.title.isEmpty()) {
                play.putExtra(APP + "extra.TITLE", item.title);
            }
            // Distinct request codes keep the pending intents apart
            play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(),
                    createManagerLoadIntent(getPlaylistFilename()), 0));
            playIntent = PendingIntent.getService(this, IdGenerator.next(), play, 0);
        }
        if (audioCacheService != null) {
            if (autoPlay) {
                audioCacheService.enqueueDownload(item.uri, false, true, playIntent);
            } else {
                audioCacheService.download(item.uri);
            }
        } else {
            // Without a bound service, the same request is sent as an intent with the uri, the
            // autoplay flag and, when autoplaying, the pending play intent.
            Intent intent = new Intent(APP + "AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(APP + "extra.FROM_URI", item.uri);
            intent.putExtra(APP + "extra.AUTOPLAY", autoPlay);
            if (autoPlay) {
                intent.putExtra(APP + "extra.AUTOPLAY_INTENT", playIntent);
            }
            startService(intent);
        }
    }

    /** The shared cache is selected first, then this screen's cache file is merged into it. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on every connection, so the screen's cache file is merged again after each
            // onStart.
            audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge(getScreenName() + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    // --- Ringtone, notification and alarm sound ---

    /** A missing TelephonyManager counts as a phone. */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Settings.System.canWrite exists from API 23; before, the permission is granted at install. */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /** With storage permission the sound is set at once; else it is asked, after a reason if due. */
    private void requestStoragePermission(int type, int trackIndex) {
        // The type and row are stored first, because the dialog and permission callbacks read them
        // later.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsSound(trackIndex, getSoundType(type));
            // Cleared after setting, so a later onActivityResult finds no request waiting.
            clearPermissionRequest();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Uses the stored code, which equals type, so the result comes back to the
                        // sound branch.
                        ActivityCompat.requestPermissions(AudioActivity.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    } else {
                        clearPermissionRequest();
                    }
                }
            });
        } else {
            // The type doubles as the request code, so onRequestPermissionsResult knows which
            // sound to set.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /** OK opens the system's write-settings screen for this app; its result comes to onActivityResult. */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the write-settings page for this app only.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                } else {
                    clearPermissionRequest();
                }
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        // OK and Cancel share one listener that tells them apart by which; the back key goes to
        // the cancel listener, which drops the request.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPermissionRequest();
                    }
                })
                .create().show();
    }

    private void clearPermissionRequest() {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's sound requests, and others go to the base class; the
        // waiting request is cleared in both cases.
        if (requestCode >= USE_RINGTONE && requestCode <= USE_ALARM_SOUND) {
            // A cancelled request gives empty arrays
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, getSoundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        clearPermissionRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The permission itself is read again; the storage step follows if a request waits
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // For example, with settings granted and a request waiting, the storage step follows;
            // with settings not granted, the request is dropped; with settings granted and nothing
            // waiting, nothing happens.
            if (canWriteSettings() && permissionRequestCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(permissionRequestCode, pendingTrackIndex);
            } else if (!canWriteSettings()) {
                clearPermissionRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private static int getSoundType(int useType) {
        // Any value other than 1 or 2 maps to the alarm type.
        return useType == USE_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                : useType == USE_NOTIFICATION_SOUND ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types are accepted here.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /** Needs mounted storage and a track that is not a live stream; SetRingtoneService does the work. */
    private void setAsSound(int position, int soundType) {
        // The checks run in order, and the first failing one shows its toast and sets nothing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (!playlist.isValidIndex(position)) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (playlist.getItem(position).type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the list's folder and the sound type go to SetRingtoneService.
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(position));
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, soundType);
            startService(intent);
        }
    }

    // --- Track info ---

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog. The progress dialog is removed after each lookup,
        // so it is made fresh each time, while the track info dialog is reused and refilled.
        switch (id) {
            case GET_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling drops the lookup, so a late result finds nothing pending
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            endTrackInfoLookup();
                            removeDialog(GET_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;
            case TRACK_INFO_DIALOG:
                // Each new dialog inflates a new view, and trackInfoView keeps the latest one for
                // filling and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Not shown again after recreation
                        setShowingTrackInfo(false);
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setShowingTrackInfo(false);
                            }
                        })
                        .setOnCancelListener(closed)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Both dialogs act on every show: the info dialog refills its views, and the progress
        // dialog starts a new lookup.
        if (id == TRACK_INFO_DIALOG) {
            fillTrackInfoView();
        } else if (id == GET_INFO_PROGRESS_DIALOG) {
            startTrackInfoLookup();
        }
    }

    /**
     * Preparing the progress dialog starts the lookup: a live stream's statistics (unless its URL
     * had none last time), an asset's tags from its file, a remote file's tags from its URL.
     */
    private void startTrackInfoLookup() {
        AudioItem item = pendingItem;
        if (item == null) {
            handler.post(newTrackInfoErrorRunnable());
        } else if (item.type.isLiveStream()) {
            // For example, a stream whose uri equals getLastBadUrl(), or one with a null uri,
            // shows only the item's own info without a network lookup.
            if (item.uri != null && !item.uri.equals(getLastBadUrl())) {
                StreamInfoTask2 task = new StreamInfoTask2(newStreamInfoListener(item));
                pendingTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, TrackInfo2.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
            pendingTask = task;
            try {
                // The asset path is folder + "/" + uri when the playlist has a non-empty folder,
                // and the uri alone otherwise.
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                // The lookup ends before the runnable is posted, so nothing is left pending when
                // the helper runs.
                endTrackInfoLookup();
                handler.post(newNoTrackInfoRunnable(item));
            }
        } else {
            StreamInfoTask task = new StreamInfoTask(newTrackInfoCallback(item));
            pendingTask = task;
            // Any other item is read from its uri by StreamInfoTask, and the screen's track info
            // callback receives the tags.
            task.execute(item.uri);
        }
    }

    /**
     * The resolved-track handler: shows a live stream's statistics, or only the item's own info when
     * there are none. May come from a background callback, so the dialog work is posted.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        endTrackInfoLookup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GET_INFO_PROGRESS_DIALOG);
                String title = item.title;
                String stream = "";
                // Compared with !=, so only the very object that empty() returns counts as no
                // statistics.
                if (info != null && info != TrackInfo2.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For example, item "Radio" playing song "X" gives "Radio", two line
                        // separators, then "X".
                        title = item.title + nl + nl + info.getSongTitle();
                    }
                    stream = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Artist, album and year are blanked; the stream text goes in the fifth field, and
                // the subclass picks the last field.
                setTrackInfo(new String[] {title, "", "", "", stream, getTrackInfoItemText(item)});
                updateTrackInfoViews();
                // Set after updateTrackInfoViews, so the views are filled by onPrepareDialog
                // during showDialog.
                setShowingTrackInfo(true);
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /** Slot A: the lookup is over. */
    void endTrackInfoLookup() {
        // Drops both references without cancelling the task; the helpers call this whichever way
        // the lookup ends.
        pendingTask = null;
        pendingItem = null;
    }

    /** Slot B: new track info, shown from its top, in the dialog if it is up. */
    void updateTrackInfoViews() {
        // New info starts at the top rather than at a restored offset.
        trackInfoScrollY = 0;
        fillTrackInfoView();
    }

    /** The title, then each section with its text, or hidden when it is empty. */
    private void fillTrackInfoView() {
        // For example, an empty title shows track_has_no_title, and a null or empty section value
        // hides that section's heading, line and text.
        if (!isShowingTrackInfo() || trackInfoView == null) {
            return;
        }
        String[] info = getTrackInfo();
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText(info[0] != null && info[0].length() > 0 ? info[0] : getString(R.string.track_has_no_title));
        // The array must have at least five entries, one for each row of TRACK_INFO_SECTIONS.
        int[] headings = getTrackInfoHeadings();
        for (int i = 0; i < TRACK_INFO_SECTIONS.length; i++) {
            String value = info[i + 1];
            int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
            for (int viewId : TRACK_INFO_SECTIONS[i]) {
                trackInfoView.findViewById(viewId).setVisibility(visibility);
            }
            // 0 leaves whatever heading the view already has.
            if (headings[i] != 0) {
                ((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][0])).setText(headings[i]);
            }
            ((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(value);
        }
        // The scroll offset applies after layout
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // trackInfoScrollY is read when the post runs, so a value changed after posting
                // but before layout is the one applied.
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }
}
