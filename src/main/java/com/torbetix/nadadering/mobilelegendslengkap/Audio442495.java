/*
 * Shows a playlist of audio tracks in a RecyclerView and drives the playback service behind it:
 * play, pause, previous, next, seek, shuffle and repeat. The playlist is either built straight
 * from resource arrays in onCreate, or loaded and expanded by Audio442495_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field and hands on to the service. The audioService and cacheService fields are filled by the
 * two ServiceConnections bound in onStart and released in onStop, and most methods check them for
 * null before use. Row context menus encode each action as a menu group id and the track index as
 * the item id. Ringtone, notification and alarm actions go through a settings-write check and then
 * a storage-permission check, tracked by the pendingPermission pair. Track info goes through
 * progress dialog 3, whose preparation starts a metadata task, and then info dialog 2, which
 * fetchTrackInfo fills and shows.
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

/**
 * One object serves as the click listener for every control button and as the adapter's item-click
 * and context-menu listener, so all of these callbacks share the fields below.
 */
public class Audio442495 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delegates to the static parentChecker shared by every instance of this class and passes the
     * literal key "material" as it stands.
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(Audio442495.this, "material");
    }

    /**
     * The parent class names come from a string-array resource, so changing the parent screens
     * means editing that array, not this method.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The activity title resource doubles as the name reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442495_activity_title);
    }

    /**
     * The body is empty and does not call super, so whatever the base activity does on this hook
     * is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatchColor of -1 means no colour was extracted. The controls strip then keeps its
     * existing background, but the text colour is still passed on. applyToolbarColors treats a -1
     * text colour as "use the theme's primary colour", so both cases end with tinted controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The view fields are looked up lazily by their setters. onStop clears trackTitleView and
     * seekBar, so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks "not yet looked up". onCreate replaces it with AppUtils.getStationId, and the value
     * is later used to pick the app name for share texts.
     */
    int brandIndex = -1;
    /**
     * Placeholder colours. applyToolbarColors overwrites both before the controls are tinted, and
     * it runs from onCreate and again whenever a toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is set in onServiceConnected. bindPending stops onStart from issuing a second
     * bind while one is already in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start. -1 means none. It is consumed once, by whichever of onServiceConnected or
     * refreshPlaylistView first finds both a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * The running cache reconciliation. A new one starts on each cache-service connect, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    private ActionTask pendingCacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Mirrors the last text passed to setTrackTitle. It survives recreation through the bundle,
     * and updatePlaybackUi and the receivers compare it with the no_track string to decide whether
     * to overwrite the title.
     */
    private String statusText;
    /**
     * Set when the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
     * for playlists the manager loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resources need loading or expanding
     * by the manager service rather than being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both a playlist and the service are available. onCreate
     * resets it to false, and both consumers clear it after use.
     */
    private boolean playFirstOnConnect;
    private MenuItem refreshMenuItem;
    /**
     * Toggled by the blinker on each tick, so the current-time label alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible. Starting from false,
     * the first tick hides the label and sets the flag to true, and the next tick shows it again.
     * The blinker is started when playback is paused, and stopTimeBlink ends it and leaves the
     * label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during construction, so it posts to the thread that built the activity.
     * fetchTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * showingTrackInfo is true while info dialog 2 is open. trackInfoScrollY is that dialog's
     * scroll offset, saved and restored across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Texts for the sections of info dialog 2. fetchTrackInfo fills them, onSaveInstanceState
     * persists them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a parcelable so onCreate can tell that
     * a fetch was running before the restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept so the fetch can be cancelled from the progress dialog's cancel listener or from
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewPageHtml and saved under the key "LastBad7Html". Declared volatile so a
     * write from another thread is visible to the UI thread.
     */
    volatile String lastPageHtml;
    private View trackInfoView;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    private static boolean initialized = true;

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Lays out the controls, attaches listeners, restores the saved state, and then either builds
     * the playlist in place or asks the manager service to load it. The playlist itself may arrive
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio442495.this);

        //Set title
        setToolbarTitle(R.string.Audio442495_activity_title);

        // Replaces the stub with the music_controls layout. NO_ID as the inflated id lets the
        // inflated root keep the id from that layout, and the stub is hidden if inflation returns
        // null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found earlier, so they are only looked up when still
        // null. The same lazy lookup is repeated in updatePlayPauseButtons.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so
        // audio_main must contain R.id.recycler. Fixed size is declared because rows do not change
        // the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, while it is still at its -1 marker.
        if (brandIndex == -1) {
            brandIndex = AppUtils.getStationId(this);
        }

        // True when the track info dialog was showing or being fetched before a restart
        boolean restoringTrackInfo;

        // A restart restores the track-info state and the playlist flags from the bundle. A saved
        // pendingTrackInfoItem also counts as restoring track info, even when the dialog itself
        // was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Intent extras are read only on a fresh start. After recreation autoPlayTrack stays -1,
        // so a rotation does not start the requested track again.
        Intent mainIntent = getIntent();
        //Process arguments
        if (mainIntent != null && savedInstanceState == null) {
            int autoPlay = mainIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = autoPlay;
            mainIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is already loading or expanding, no second request is sent. The result
        // arrives later through PlaylistManagerReceiver.
        boolean loading = Audio442495_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442495_track_types, R.array.Audio442495_track_files);
            if (playlistExpandable) {
                //Playlist will be loaded or expanded
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 gives 86,400,000 ms. When track info was showing or being
                // fetched before the restart, a maximum age of 0 is passed instead.
                long expirationTimeMillis = 24 * 60 * 60 * 1000; //1 day
                if (showingTrackInfo || restoringTrackInfo) {
                    expirationTimeMillis = 0;
                }

                loadPlaylist(expirationTimeMillis);
            } else {
                //Playlist doesn't need to be loaded or expanded
                Playlist.PlaylistExpander expander;

                // A plain playlist is built from the four resource arrays with the saved shuffle
                // and repeat modes, and then refreshPlaylistView attaches or updates the adapter.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442495/playlist_867437_245788_442495";
                expander = expander.addTracks(this, R.array.Audio442495_track_files, R.array.Audio442495_track_titles, R.array.Audio442495_track_descriptions, R.array.Audio442495_track_types);
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else { //Loading or expanding
            // With saved state the flags came from the bundle, so they are only recomputed on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442495_track_types, R.array.Audio442495_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet, so this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation.
            if (Audio442495_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Check device orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored for later use. getDefaultDisplay may return null, so the value then stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme attribute, and it keeps its previous
     * value when no theme resource is found. Any other value is used as the primary colour
     * directly. The secondary colour starts equal to the primary and is then derived from it
     * through the theme. Play, pause, previous, next and the text labels take the primary tint,
     * and the shuffle and repeat indicators take the secondary one, which updateShuffleIcon and
     * updateRepeatIcon may later override per mode.
     */
    private void applyToolbarColors(int contrastColor) {
        if (contrastColor == -1) {
            int taskColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (taskColor != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, taskColor));
            }
        } else {
            primaryColor = contrastColor;
        }
        secondaryColor = primaryColor;
        int taskColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (taskColor != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, taskColor), primaryColor);
        }
        ImageView playPauseButton;

        playPauseButton = (ImageView) findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseButton = (ImageView) findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prevNextButton;
        prevNextButton = (ImageView) findViewById(R.id.prev);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        prevNextButton = (ImageView) findViewById(R.id.next);
        if (prevNextButton != null) {
            prevNextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Handles the playback service connection. It decides which Playlist object the service and
     * the activity share, and it consumes any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The service is read from its serviceRef, which
            // may yield null, so later steps check audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceRef.get());
            serviceBound = true;

            updatePlaybackUi();
            // If the service is already paused on this playlist, the time label starts blinking
            // immediately.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service receives the activity's playlist. If the service holds a matching
            // playlist, the activity adopts the service's instance so that both work on the same
            // object and share its index and order. A non-matching playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    //The service has no tracks yet, so give it the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) { //Is this the same playlist the service is playing?
                    // The adapter is pointed at the adopted instance too, so the rows reflect the
                    // service's current track.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(p);
                    }
                }
                // An explicit autoplay track wins over playFirstOnConnect, and both requests are
                // cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service connection. On each connect it points the service at its data
     * files and starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) (binder.serviceRef.get());
            cacheBound = true;

            // Runs in this order on every connect: switchTo with "audio_cache.dat" first, then
            // loadAndMerge with this screen's own file name.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio442495_cache.dat");

            // The task reads the activity's fields through this back-reference, which must be set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio442495.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * The context-menu options and the share action are enabled by these flags. All start true,
     * and nothing in this class changes them.
     */
    private boolean cacheBound;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Runs on a background thread and brings the cache service's records for each playlist track
     * in line with the files on disk and with what the player is doing. It returns a Boolean
     * saying whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio442495 activity;

        /**
         * doInBackground returns a Boolean in every path, so the unboxing here receives a value.
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object needRefresh) {
            Boolean b = (Boolean) needRefresh;
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Without both a playlist and a bound cache service it returns false. With a player it
         * also sets the play states and auto-downloads queued tracks; without one it only
         * reconciles the downloaded flags.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next run.
                boolean cachingEnabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, tracks are compared against an
                    // empty item instead of that playlist's current track.
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentMusicItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each track, so onStop's cancel(true) ends the loop within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentMusicItem = item.isSameTrack(currentMusicItem);
                            // Only URIs the cache service already tracks get their records
                            // reconciled.
                            if (activity.cacheService.isTracked(uri)) {
                                // A download is considered present only when caching is available
                                // and the stored file name is non-empty and points at an existing
                                // file. With caching turned off, even an existing file fails this
                                // check and its flag is cleared.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                //First check that any downloaded cache state matches its expectation
                                if (cacheItem.cached) {
                                    boolean expectDownloaded = cachingEnabled;
                                    if (expectDownloaded) {
                                        //The cached file must also still exist
                                        expectDownloaded = activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    }
                                    if (!expectDownloaded) {
                                        //Mark as no longer downloaded
                                        activity.cacheService.setFlagged(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the flag is either
                                    // flagged, when its file is still present, or reset to NONE.
                                    // Either way the rows need redrawing.
                                    boolean expectDownloaded = cachingEnabled;
                                    if (expectDownloaded) {
                                        //The cached file must also still exist
                                        expectDownloaded = activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    }
                                    if (expectDownloaded) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks start downloading, but only
                                // cacheable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentMusicItem)) {
                                    //This track is no longer played by the service
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A track still marked PLAYING or STREAMING that the service
                                    // is no longer playing from this playlist is set to STOPPED.
                                    needRefresh = true;
                                }
                            }

                            //Bring the cache state of the current track in line with the player
                            if (isPlayingCurrentPlaylist && isCurrentMusicItem) {
                                // This step sits outside the isTracked check, so the current
                                // track's state is written even for a URI that had no record.
                                // Playing maps to STREAMING or PLAYING depending on the player;
                                // paused maps to PAUSED; any other player state leaves the record
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-flag reconciliation runs; play
                    // states and auto-download are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean expectDownloaded = cachingEnabled;
                                    if (expectDownloaded) {
                                        expectDownloaded = activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    }
                                    if (!expectDownloaded) {
                                        activity.cacheService.setFlagged(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean expectDownloaded = cachingEnabled;
                                    if (expectDownloaded) {
                                        expectDownloaded = activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    }
                                    if (expectDownloaded) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for the untyped result parameter that onPostExecute unboxes.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Loads the ad into the same container as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without an onStop does not repeat the work. The playback bind uses the START action
     * with player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stays set until onStop, which blocks a duplicate bind while the connection
        // is still pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to cacheConnection, which starts a new CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // Registered with the LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach the receiver. onStop unregisters it and sets the field to null, which lets
        // the next onStart register it again.
        if (audioReceiver == null) {
            //Register to receive state change broadcasts from the service
            IntentFilter audioFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Listens for the ringtone service's result and error broadcasts.
        if (ringtoneReceiver == null) {
            //Register to receive broadcasts from the ringtone service
            IntentFilter ringtoneFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Listens for the playlist manager's load, save, expand and error broadcasts, which
        // deliver playlists requested by loadPlaylist, expandPlaylist and savePlaylistToService.
        if (playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }
        // Redraws the controls from whatever service reference is held now. onServiceConnected
        // redraws them again once the bind completes.
        updatePlaybackUi();
    }

    /**
     * Only manager-backed playlists are refreshed when returning to this screen, and the ad is
     * refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio442495_PlaylistManager.getStatus(this);

            // EXPANDED leads to a new expansion, SAVED leads to a load with a one-day maximum age,
            // and any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                long expirationTimeMillis = 24 * 60 * 60 * 1000; //1 day

                loadPlaylist(expirationTimeMillis);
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
     * Saves the list position and playback state to the activity preferences, which
     * refreshPlaylistView reads back when it scrolls.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Tears down in this order: the time blink stops, the playlist is handed to the manager for
     * saving unless the manager is already busy, the cache task is cancelled, both services are
     * unbound, the receivers are unregistered, cached views are dropped and the refresh animation
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTimeBlink();
        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio442495_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }
        if (cacheTask != null) {
            //Cancel any cache synchronization
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is reset here so the next onStart can bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With trackTitleView null, the next updatePlaybackUi takes the title from the service
        // again, because that method refreshes the title whenever the cached view is missing. A
        // null seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch still running and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being retained across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset is captured from
     * the info dialog only while that dialog is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442495_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442495/playlist_867437_245788_442495";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander stored in the manager gets no tracks here, unlike the one built in
        // onCreate; the track arrays travel as resource ids in the intent. It must be stored
        // before startService so the manager finds it.
        Audio442495_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442495_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442495_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442495_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442495_track_types);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same json file that
        // loadPlaylist reads.
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        //Start the service
        startService(intent);

        //Start refresh animation
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll position and consumes any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        } // No view to refresh
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442495));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaylistState. Without a saved value the list scrolls to
        // row 0.
        SharedPreferences sharedPrefs = getPreferences(0);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay only starts when the service is stopped, or paused on another playlist. The
        // condition reads isStopped() || (isPaused() && !isPlayingService). If the service is
        // playing another playlist, the request is still cleared without playing anything.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isPlayingService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingService) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index, hands the whole playlist to the service and starts the chosen track
     * with a play intent. startService keeps the service running after this screen unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter; if the adapter is missing or has no item at that
        // index, nothing else happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
        } else if (audioService != null) {
            //Update the service playlist with the activity's playlist
            audioService.setPlaylist(playlist);
            // The service starts the track from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            //Play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the track to play from this extra.
            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi reload the title from
            // the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(0), which holds the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon and persists the
     * mode. Menu selections pass a null message and so show no toast, while the repeat button
     * passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIcon(value);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                // commit writes synchronously, so the mode is stored before the next getRepeatMode
                // call reads it back.
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist. Turning
     * shuffle on reshuffles the activity's playlist, and the service's playlist is reshuffled only
     * when its order differs from that one or when there is no activity playlist. The mode is then
     * stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!sp.hasSameOrder(playlist)) {
                        sp.shuffle();
                    }
                } else {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(value);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * The stored name defaults to OFF. Enum valueOf never returns null and throws for an unknown
     * name, so the fallbacks below run only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            result = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            result = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track index
     * in the activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION occurs when no row is fully visible, for example with an empty list, and is
        // stored as 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences sharedPrefs = getPreferences(0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu and decides which optional actions it keeps.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown in the app bar with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Holding refreshMenuItem lets start and stop of the refresh animation reach the item. A
        // start requested before the menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the same inflater and
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Shuffle Mode submenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        //Repeat Mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches option menu items. Items not marked handled, including both shuffle choices, are
     * still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection

        switch (item.getItemId()) {
            // The shuffle choices leave handled false, so the mode changes and the item still
            // reaches the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices apply only once a playlist exists and are otherwise left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Sends the stop action to the service and counts as handled even when no service is
            // bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the scroll position before asking the manager to rebuild the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds the share text from the service's now-playing text unless it equals the
            // no_track string, and adds the current item's URI when that is shareable. Without a
            // track in the service, the playlist's current item is used instead, and with neither,
            // the app name fills the "listening to" format.
            case R.id.share:
                String text = "";
                //Check to see if audio service has a now playing text
                String serviceTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, serviceTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its text in the listening_to format.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, brandIndex));
                }

                //Prep the intent to send to the share controller
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                //Start the intent
                startActivity(shareIntent);
                handled = true;
                break;
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when a service and a playlist are both present and the playlist matches the one
     * the service holds. Most controls and the AudioServiceReceiver use this to ignore a service
     * playing something else.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes. An invalid index adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Track info, group 6, is offered only when an item exists; otherwise the header falls
        // back to a generic title.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry, group 1, also needs telephony. Notification is group 2, alarm
            // group 3 and share group 4.
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
            if (audioItem != null && audioItem.isCacheable()) {
                // Untracked URIs, or no bound service, use an empty CacheItem, so they get the
                // download entries below.
                CacheItem cached = cacheService != null && cacheService.isTracked(audioItem.uri) ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                // Stored files offer delete, group 19. Queued or downloading files offer cancel,
                // group 13. Anything else offers download-and-play, group 11, and download only,
                // group 12.
                if (cacheService != null && cacheService.isStored(audioItem.uri)) {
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
     * Decodes the group id as the action and the item id as the track index. Id -1 is not a track
     * index and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 14 to 18 are handled here although onCreateItemContextMenu does not add them. Any
        // group not listed goes to the superclass, and every listed group returns true.
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is kept for onPrepareDialog, which starts the metadata fetch
                        // when progress dialog 3 is shown.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // The group id doubles as the request code for both permission steps, and the track
            // index rides along as the result.
            case 1: {
                if (showRingtoneOption) {
                    // With settings access, check the storage permission next;
                    // otherwise ask for settings access first.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureWritePermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureWritePermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        ensureWritePermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            }
            // Shares the selected row's text with the app name as fallback, or shows an error
            // toast when the item or the playlist is missing.
            case 4: {
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, brandIndex));
                            }

                            //Prep the intent to send to the share controller
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    if (shareIntent != null) {
                        //Start the intent
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Wraps a PLAY intent for the service in a PendingIntent and hands it to the cache
            // service, which can then start playback once the download is ready. Live streams and
            // non-cacheable items are skipped.
            case 11: {
                // Download to the cache and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras would otherwise
                        // resolve to the same one and overwrite each other's track index.
                        int pendingServiceActionId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, Audio442495.this, AudioService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", id);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442495_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio442495_PlaylistManager.createLoadIntent(this, "Audio442495_playlist.json");
                        // A second PendingIntent lets whoever fires the play intent have the
                        // manager reload this screen's playlist file first.
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingServiceActionId, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the same URI and the autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast errorToast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    }
                }
                break;
            }
            // Same checks as group 11 but without a play intent; the AUTOPLAY extra is false when
            // the service is not bound.
            case 12: {
                // Download to the cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; otherwise the entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at the given index.
            case 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, groups 16 and 17, act only when the service is playing this playlist
            // and the index is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio442495.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass()));
                    }
                }
                break;
            // Rewinds the current track to 0 and clears the stored progress for that URI. For any
            // other track only the stored progress is cleared, and only with the cache service
            // bound. Rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uriToClear = playlist.uriAt(id);
                            cacheService.setProgress2(uriToClear, 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            String uriToClear = playlist.uriAt(id);
                            cacheService.setProgress2(uriToClear, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound service or, if it is not bound, through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            //The audio cache service isn't bound, so delete through the intent call
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // A generic route to get the permission then perform the command
    private int pendingPermissionRequest = -1;
    /**
     * The pending request code, 1 to 3, and the track index, kept while the user visits the
     * settings screen or the permission prompt. -1 in both fields means nothing is pending, and
     * every exit path resets them.
     */
    private int pendingPermissionResult = -1;

    //Check if permission is needed, and request it if so.
    //On success this sets the track as the chosen sound.
    private void ensureWritePermission(int requestCode, int result) {
        // Stored first, because the rationale dialog and the permission callbacks read the pending
        // pair later instead of these arguments.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;
        String permissionId = "android.permission.WRITE_EXTERNAL_STORAGE";
        // The storage permission is checked on every request, even after the settings-write step
        // has passed.
        if (ContextCompat.checkSelfPermission(this, permissionId) != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, a confirm dialog comes first, and its OK
            // button makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionId)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permissionId = "android.permission.WRITE_EXTERNAL_STORAGE";
                                // Reads the request code from the field at click time, which still
                                // holds what was stored before the dialog opened.
                                ActivityCompat.requestPermissions(Audio442495.this, new String[]{permissionId}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permissionId},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types of
                // RingtoneManager.
                case 1: {
                    setAsSound(result, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(result, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(result, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The pair is cleared after a direct grant so a later callback cannot act on it again.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * The same listener serves both buttons, which is why the callers switch on the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(onCancelListener).create();

        dialog.show();
    }

    /**
     * Finishes a storage permission request. Request codes 1 to 3 set the sound only when the
     * first result is a grant, and the pending pair is cleared whatever the outcome, including for
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array means the request was cancelled, which leaves the sound
        // unchanged.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Explains why settings access is needed and, on OK, opens the system screen for it. The
     * answer comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettings(int requestCode, int result) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        //Cancel. Remove pending permission request.
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own entry.
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap");

                        writeSettingsIntent.setData(uri);
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                //Remove pending permission request.
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions writing settings is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Fills the info dialog's fields from a track and its metadata and then shows dialog 2. The
     * task fields are cleared first because the fetch is over, and the dialog work is posted to
     * the handler so it runs on the activity's thread even when called from a task callback.
     */
    void fetchTrackInfo(final AudioItem audioItem, final TrackInfo2 finalTrackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing progress dialog 3 here also makes the next showDialog(3) build it
                    // anew.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Metadata that is null or the TrackInfo2.empty() instance (compared by
                    // reference) shows only the track title and no stream section.
                    if (finalTrackInfo == null || finalTrackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is added below the track title after a blank
                        // line. "Song A" with "Live Now" gives "Song A", two line separators, then
                        // "Live Now".
                        if (finalTrackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + finalTrackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text. The listener counts and
                        // bitrate fill their format strings, one per line.
                        trackInfoShoutcast = getString(finalTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, finalTrackInfo.currentListeners, finalTrackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, finalTrackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, finalTrackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, finalTrackInfo.bitrate);
                    }
                    // This path never sets artist, album or year, so those sections stay hidden;
                    // the description comes from the item and scrolling starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2/*TRACK_INFO_DIALOG*/);
                    isNewPageHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The helpers' steps around the track info dialog, as fetchTrackInfo takes them: the lookup is
     * over, the dialog opens at its top, and onPrepareDialog fills its views when it is shown.
     */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoPanel() {
    }

    /**
     * Returns true only for a non-null argument that differs from lastPageHtml. While lastPageHtml
     * is null, any non-null argument counts as new, and a null argument always gives false.
     */
    private boolean isNewPageHtml(String pageHtml) {

        boolean isNewHtml = false;

        if (pageHtml != null) {
            if (!pageHtml.equals(lastPageHtml)) {
                isNewHtml = true;
            }
        }

        return isNewHtml;
    }

    /**
     * Builds the two managed dialogs. The platform reuses a created dialog for its id until
     * removeDialog is called, and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // An indeterminate progress dialog. Cancelling it cancels the running task, clears the
            // pending item and removes the dialog so the next request starts fresh.
            case 3/*TRACK_DATA_PROGRESS_DIALOG*/: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3/*TRACK_DATA_PROGRESS_DIALOG*/);
                        }
                    }
                });
            }
            break;
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case 2/*TRACK_INFO_DIALOG*/:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not restore the
                // dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it copies the track-info fields into the view. For dialog 3 it starts the
     * metadata lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2/*TRACK_INFO_DIALOG*/) {
            // Filled only while showingTrackInfo is set. Each section's heading, divider and text
            // are shown together when its string is non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied on a later pass of the view's message queue,
                        // after the text has been laid out, so the scroll has content to move
                        // over.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            //When the scroll is ready to move, move to the saved position
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3/*TRACK_DATA_PROGRESS_DIALOG*/) {
            // The item is chosen by source. Live streams use StreamInfoTask2 when isNewPageHtml
            // reports a new URI and otherwise go straight to fetchTrackInfo with
            // TrackInfo2.empty(); assets are read through a file descriptor; everything else uses
            // StreamInfoTask.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // The listener is an Audio442495$16 instance built with this activity and the
                    // item, and the task is kept so it can be cancelled.
                    if (isNewPageHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask2.DownloadListener shoutcastListener = new Audio442495$16(this, audioItem);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    fetchTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoCallback trackListener = new Audio442495$17(this, audioItem);
                // Asset tracks are opened from the app's assets, below the playlist folder when
                // one is set.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetTask;
                    try {
                        String audioPath = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // A folder "a" with URI "b.mp3" gives "a/b.mp3"; with a null or empty
                        // folder the URI alone is used.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioPath : audioPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and an
                        // Audio442495$18 instance is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio442495$18(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(trackListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, an Audio442495$19 instance is posted to the handler instead
            // of starting a task.
            if (handler != null) {
                handler.post(new Audio442495$19(this));
            }
        }
    }

    /**
     * Handles only the return from the settings-write screen; every request code still reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen returns no usable result, so the permission is checked again.
            // Once it is granted, a stored request moves on to the storage permission step;
            // otherwise the pending pair is dropped.
            case 50:
                //Check settings again. A Result isn't provided for the permission request.
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        ensureWritePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available. A phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Needs mounted external storage and a valid track index. Live streams are refused for every
     * sound type, and a ringtone is refused on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its outcome comes back as a local broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType/*RingtoneManager.*/) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundType = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast nophoneToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        nophoneToast.show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        //Start the intent
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. In this file it is only called with the
     * three types that setAsSound receives from the permission code, and any other value throws.
     */
    private String getSoundTypeName(int ringtoneType/*RingtoneManager.*/) {
        String soundType = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType;
    }

    /**
     * Builds "title (album, year, artist)" using only the parts that are present, then adds a
     * shareable URI after a space. A title "T" with album "A", no year and artist "R" gives "T (A,
     * R)". Without a title the URI is used, or an empty string, and the result is always wrapped
     * in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String audioItemAlbum = audioItem.album;
                String audioItemYear = audioItem.year;
                String audioItemArtist = audioItem.artist;
                boolean hasAlbum = (audioItemAlbum != null && audioItemAlbum.length() > 0);
                boolean hasYear = (audioItemYear != null && audioItemYear.length() > 0);
                boolean hasArtist = (audioItemArtist != null && audioItemArtist.length() > 0);
                if (hasAlbum || hasYear || hasArtist) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += audioItemAlbum;
                        if (hasYear) {
                            text += ", " + audioItemYear;
                        }
                        if (hasArtist) {
                            text += ", " + audioItemArtist;
                        }
                    } else if (hasYear) {
                        text += audioItemYear;
                        if (hasArtist) {
                            text += ", " + audioItemArtist;
                        }
                    } else if (hasArtist) {
                        text += audioItemArtist;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        }

        String result = getString(R.string.listening_to, text);

        return result;
    }

    /**
     * Routes the control buttons. Play, pause and stop need a bound service; previous and next
     * fall back to moving the local playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands the whole playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Play the selected track
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio442495.this, audioService.getClass());
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio442495.this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass()));
                }
                break;
            // When the service plays this playlist, the previous action goes to the service.
            // Otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio442495.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
                break;
            // Same pattern as previous. The local move is tagged as a MANUAL advance.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio442495.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
                break;
            // Toggles shuffle, and any mode other than SEQUENTIAL turns it off. The toast tells
            // the user the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                }
                break;
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. If the service holds no playlist,
        // it simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.validate();
                // When the service's playlist is the activity's own current object, index carrying
                // is skipped and only the player state is copied.
                if (!sp.isSameObject(playlist)) {
                    // A service playing a different playlist is left alone, and the method returns
                    // without handing anything over.
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = sp.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first by item and
                    // then by URI. For example, an index of -1 with a current URI found at
                    // position 2 of the new list gives index 2.
                    if (currentIndex == -1 || !AudioItem.areSame(sp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new playlist does not hold is not applied, so its own index
                    // stays.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service then plays from the new object, starting tracks at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Adopts playlists produced by the manager service and keeps the service, the list and the
     * controls in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean updateService = false;

            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it records whether the service was
                // following the old playlist or had none.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio442495_PlaylistManager.getPlaylist();
                if (p != null) {
                    // The manager's playlist replaces the current one and gets the stored shuffle
                    // and repeat modes, because the loaded copy carries its own values.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After loading, the adopted playlist is handed back to the manager and saved
                    // to the json file.
                    savePlaylistToService();

                    // A service that was following the old playlist is switched to the new one
                    // even when syncServicePlaylist declined.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Playlist was not loaded, so kick off an expand task
                expandPlaylist();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save step or the playback refresh,
                // and the refresh animation stops whether or not a playlist arrived.
                updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio442495_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // unknown names. Only an expansion error stops the refresh animation.
                String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Without the item, the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, so start once it is created
        startProgressWhenReady = true;
    }

    /**
     * Also clears any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service's state. When the
     * service is missing or plays another playlist, everything is reset to the no-track state and
     * the blink stops.
     */
    private void updatePlaybackUi() {
        //Set up playback buttons
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // getDuration sets the seek bar's maximum. Positions and durations of -1 show as
                // "0:00".
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached, no title is
                    // set, or the title is the no_track text, so an error or status message shown
                    // earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted to run after 1000 ms and
                    // reschedules itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to read the playlist json, passing the maximum age in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long expirationTimeMillis) {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.action.LOAD", null, this, Audio442495_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillis);

        //Start the service
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service finds it when it runs.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442495.PlaylistManager.action.SAVE", null, this, Audio442495_PlaylistManager.class);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");

        //Store the playlist in memory for the manager
        Audio442495_PlaylistManager.setPlaylist(playlist);

        //Start the service
        startService(intent);
    }

    /**
     * Shows exactly one of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when it comes from this playlist, so a service playing another list
        // still shows the play button.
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
     * SHUFFLE keeps the current drawable with the primary tint. SEQUENTIAL and any other mode
     * restore the shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat mode: ONE_TRACK uses the repeat-one icon, the active
     * modes take the primary tint, and OFF takes the secondary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                    // This second colour filter replaces the one set just before, so ALL_TRACKS
                    // ends with the primary tint like ONE_TRACK.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the shown text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use. If a view is missing, the text is dropped
     * silently.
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

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops only once the time view is known, and leaves the label visible so a blink cannot stop
     * on the hidden phase.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service once a second while it is playing. The
     * loop ends when the service stops playing, the service reference is null, or onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing means a pause ends the loop; the next
                    // updatePlaybackUi in the Playing state starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from the playback service's local broadcasts. Broadcasts are ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a STATE extra naming a PlaybackState constant; valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button before playback starts and resets the time
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full redraw, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time until play or stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and the time.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A real title is cleared to an empty string, while the no_track text is
                        // kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the SEEK_POSITION extra, which defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A new text received while the service
                // is stopped is blanked, unless the current title is the no_track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without the extra
                // changes nothing.
                String errorName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (errorName != null) {
                    setTrackTitle(errorName);
                }
            }
        }
    }
}
