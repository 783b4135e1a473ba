/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives a bound
 * playback service and a bound cache service, and mirrors playback state in the play/pause
 * buttons, seek bar, time labels and title. The playlist is built from resource arrays, either
 * directly in onCreate or through a playlist manager service that loads, expands and saves it and
 * reports back by local broadcast. The `playlist` field, the `audioService` reference and the
 * `audioCacheService` reference are the state that the listeners, receivers, background task and
 * dialogs all share. onStart binds the services and registers the receivers, and onStop undoes
 * both; the audio service's connection callback then reconciles its playlist with this screen's
 * and starts any pending track. A long press on a row opens a context menu for track info, setting
 * a ringtone, notification or alarm sound (after a permission chain), sharing, and cache download,
 * cancel or delete.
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
 * Acts as click listener for its own playback controls and as the item-click and context-menu
 * listener for the PlaylistAdapter rows, so every user action on this screen passes through one of
 * this class's handlers.
 */
public class Audio442325 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentResolver sDefaultState = new AndromoActivity.ParentResolver();

    /**
     * These overrides set up the base activity: the analytics type label and title, no custom
     * window colour, a list rather than a detail screen, and a toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics()          { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics()         { return getString(R.string.Audio442325_activity_title); }
    @Override
    protected boolean getHandleCustomWindowColor()          { return false; }
    @Override
    protected boolean isDetailActivity()                    { return false; }
    @Override
    protected boolean isToolbarEnabled()                    { return true; }
    @Override
    protected boolean isParentReachable()                   { return sDefaultState.isReachable(this, "material"); }

    /**
     * Inflates audio_main, the layout whose ids (music_controls stub, recycler, seekbar, time
     * labels, buttons) the rest of this class looks up with findViewById.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; the null checks in onStart rely on this to avoid registering the
     * same receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Starting value; applyColorScheme replaces it from the toolbar theme or a swatch, and it
     * stays in effect only when the theme attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyColorScheme
     * derives it from primaryColor through the theme.
     */
    private int secondaryColor = -536870913;
    /**
     * Set from a toolbar swatch and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Set true while the activity hands over a retained non-configuration instance and reset false
     * in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the track resource arrays have to be expanded by the playlist manager; it decides
     * whether onRestart reloads and onStop saves, and it survives rotation through the saved
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and
     * restored across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;

    /**
     * Refresh menu item whose action view is expanded while the playlist manager works; null when
     * the menu is not created yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means not fetched yet; onCreate fills it from AppUtils.getStationId, and it is used to
     * get the app name for share texts.
     */
    int colorSchemeId = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * These switches decide which entries the row context menu offers and whether
     * onContextItemSelected acts on them; showShareItem decides if the toolbar keeps its share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills or starts
     * them, and removeDialog discards them so the next showDialog builds them again.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Wires controls and the list, restores state after a rotation, then either builds the
     * playlist from resources at once or asks the playlist manager to load it; it ends by loading
     * the ad and applying colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Local flag, kept apart from the field: the field gets the saved value, while the local
        // also turns true when an info lookup was still pending, and both feed the cache age
        // chosen below.
        boolean showingTrackInfo;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442325_activity_title);

        // The controls bar is a ViewStub that is inflated here; when inflation gives no view the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1); /* Don't override layout ID in original layout */
            View v = viewStub.inflate();
            if (v == null) viewStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; prev, next, shuffle and repeat only need the click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        View v2 = findViewById(R.id.prev);
        if (v2 != null) v2.setOnClickListener(this);
        v2 = findViewById(R.id.next);
        if (v2 != null) v2.setOnClickListener(this);

        v2 = findViewById(R.id.indicator_shuffle);
        if (v2 != null) v2.setOnClickListener(this);
        v2 = findViewById(R.id.indicator_repeat);
        if (v2 != null) v2.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); /* Improves performance */

        // A vertical LinearLayoutManager kept in a field so the scroll position can be read in
        // savePlaybackState and restored in refreshPlaylistAdapter.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched once per instance, since the field starts at -1.
        if (colorSchemeId == -1) colorSchemeId = AppUtils.getStationId(this);

        // Restores the track info dialog texts, the title text and the menu flags that
        // onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState !=  null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was recreated counts as showing track
            // info for the cache age decision below.
            if (pendingInfoItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled again at once so the restored text shows before the service
            // connects.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The intent extras are read only on a fresh start; after a rotation the AutoPlayTrack
        // request has already been handled. An index of -1 means no track was asked for, otherwise
        // refreshPlaylistAdapter or the service connection plays it once and resets it to -1.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off for this screen; only an explicit AutoPlayTrack
        // index starts playback on its own.
        autoPlayPending = false;

        // While the manager is still loading from an earlier instance, no new load or build is
        // started and its broadcast fills the playlist instead.
        if (!Audio442325_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442325_track_types,
                    R.array.Audio442325_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old: 24 * 60 * 60 * 1000 = 86,400,000
                // ms. When the track info dialog was open or a lookup was pending, 0 is passed
                // instead.
                long maxAge = ((!this.showingTrackInfo) && (!showingTrackInfo)) ? (24 * 60 * 60 * 1000L) : 0L;
                loadPlaylist(maxAge);
            } else {
                // Plain track arrays are turned into a playlist right here, with the stored
                // shuffle and repeat modes, so no broadcast is needed before the list shows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442325/playlist_867437_245788_442325";
                expander = expander.addTracks(this,
                        R.array.Audio442325_track_files,
                        R.array.Audio442325_track_titles,
                        R.array.Audio442325_track_descriptions,
                        R.array.Audio442325_track_types);

                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag has to be derived from the arrays; after a
            // rotation it came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442325_track_types,
                        R.array.Audio442325_track_files);
            }

            // The refresh spinner is shown again if an expansion is still under way.
            if (Audio442325_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored in a field; it stays -1 when no display is returned.
        if (display != null) rotation = display.getRotation();

        // -1 makes applyColorScheme take the colour from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Sets primaryColor from the given colour, or from the toolbar theme when scheme is -1,
     * derives secondaryColor from it, and tints the controls: play, pause, prev, next, title and
     * both time labels get primaryColor, shuffle and repeat get secondaryColor. For example
     * applyColorScheme(c) gives primaryColor c, and secondaryColor is c unless the theme resolves,
     * in which case ThemeUtils.getSecondaryColor decides it.
     */
    private void applyColorScheme(int scheme)
    {
        if (scheme == -1) {
            int currentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentResId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, currentResId);
                primaryColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            primaryColor = scheme;
        }

        // secondaryColor starts as primaryColor so it has a value even when no theme resolves.
        secondaryColor = primaryColor;
        int currentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentResId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, currentResId);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView vt = (TextView) findViewById(R.id.track_title);
        if (vt != null) vt.setTextColor(primaryColor);
        vt = (TextView) findViewById(R.id.time_current);
        if (vt != null) vt.setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        vt = (TextView) findViewById(R.id.time_total);
        if (vt != null) vt.setTextColor(primaryColor);
    }

    /**
     * A swatchColor of -1 means no swatch, and the bar keeps its background; primaryColor is
     * passed on to applyColorScheme, where -1 again means read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) v.setBackgroundColor(toolbarColor);
        }
        applyColorScheme(primaryColor);
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio" plus the "_event" suffix.
     */
    private static String buildEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services, registers the three local broadcast receivers, then
     * redraws the controls; the service connection callbacks arrive later, so this first redraw
     * uses whatever audioService still holds.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // clears both flags after unbinding.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
            // The START intent passes player type 0, the same value the play intents below use.
            startIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The audio service receiver hears state, now-playing text, position, track and error
        // broadcasts; AudioServiceReceiver ignores them unless the service holds this screen's
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listens for the ringtone service's success and error broadcasts after a ringtone,
        // notification or alarm sound has been requested.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts; PlaylistManagerReceiver turns them into playlist updates.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Called after the receivers are registered, so broadcasts sent while the controls are
        // redrawn are not missed.
        updatePlaybackUi();
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it; the
     * result comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver. The shell built
     * here has no tracks added, only the path, modes and owner class, and it is handed over
     * through the manager's static setCurrentPlaylist before the service starts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442325/playlist_867437_245788_442325";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio442325_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442325_track_files);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442325_track_titles);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442325_track_descriptions);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442325_track_types);
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442325_playlist.json");
        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager gets the four array resource ids, the file name and the save-after-expanding
        // flag, so the expanded list is written to the same JSON file that loadPlaylist reads.
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        showRefreshMenuItem();
    }

    /**
     * Gives newPlaylist to the audio service while keeping the track the service is on. It returns
     * without change when the service or list is missing, or when the service holds a different
     * object that does not match newPlaylist. Example: the old list's index 3 no longer matches
     * the service's current item, so the current item is searched in newPlaylist, first by item
     * and then by uri; if found at 5, newPlaylist's index becomes 5.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null)) return;
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.validate();

            // When the service already holds the same object as the playlist field, its index is
            // already right and only the player state is copied.
            if (!oldPlaylist.isSameObject(playlist)) {
                if (!oldPlaylist.matches(newPlaylist)) return;

                int index = oldPlaylist.getCurrentIndex();
                if ((index == -1) || (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))) {
                    index = -1;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
                    }
                }

                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }

            // The service's current state goes with the new list, so savePlaybackState records it.
            newPlaylist.playerState = audioService.getState();
        }
        // startPosition is reset to 0 at every hand-over to the service in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Sets or updates the list adapter, scrolls back to the stored first row, then, when the
     * service is bound, plays a pending AutoPlayTrack index once.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        PlaylistAdapter adapter;
        // The adapter is created once and later only handed the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442325);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState in onPause and before a refresh; 0 scrolls
            // to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Without a playlist or a service the pending track index is kept, and the service
        // connection plays it when it arrives.
        if ((playlist == null) || (audioService == null)) return;

        if (pendingTrackIndex >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused while holding a different playlist.
            if (audioService.isStopped() || (audioService.isPaused()) && (!samePlaylist)) {
                /* Start the track */
                playTrack(pendingTrackIndex);
            }
            // Reset even when the service was busy with this list, so a pending index is used at
            // most once.
            pendingTrackIndex = -1;
        } else if (!autoPlayPending) {
            // With nothing pending, this returns before clearing autoPlayPending, which is already
            // false in this case.
            return;
        } else {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()) && (!samePlaylist)) {
                /* Start the track */
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Moves the playlist to index and asks the service to play that track. The index is set on the
     * playlist even when the adapter has no item there, but nothing is sent to the service then.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if ((item == null) || (audioService == null)) return;

        // The service gets this screen's playlist before the PLAY intent so TRACK_INDEX refers to
        // this list's order.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Dropping the cached title view makes the next setTrackTitleText look it up again.
        trackTitleView = null;
        // If the service is not bound yet, the PLAY intent is also used to bind; the connection
        // callback redraws the controls, so the redraw below is skipped.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlaybackUi();
    }

    /**
     * One preference file for the persisted shuffle and repeat modes; the per-activity preferences
     * from getPreferences hold the scroll row and playback state instead.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's copy, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message if it is not
     * empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled on its own only when there is no local list or
            // hasSameOrder reports a different order than the one just shuffled locally.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
     * the name under REPEAT_MODE and shows the message when not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL when nothing is stored. Since a name is
     * always read when preferences exist, the playlist, service and SEQUENTIAL fallbacks only
     * apply when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = (prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode for the repeat mode, with OFF as the default name and the
     * same fallbacks when there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = (prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the playlist's player
     * state name and its current index to the activity's preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * When the list comes from the manager: an EXPANDED status (expanded but not saved yet) starts
     * a new expansion, and a SAVED status reloads the file with the one-day age limit (86,400,000
     * ms). Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio442325_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Runs on every pause so the scroll row is stored before refreshPlaylistAdapter might need
        // it again.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same contentAdLayout that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: stops the blinking, saves an expandable playlist unless a save is already
     * running, cancels the cache sync task, unbinds both services and unregisters the receivers,
     * nulling each so onStart sets them up again. The audioService reference itself stays until
     * onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        hideBlinkingTitle();

        if ((playlistExpandable) && (!Audio442325_PlaylistManager.isBusySaving(this))) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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
        // Cached view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress; an expansion still running is shown again by onCreate
        // through isExpanding.
        hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy()
    {
        // A running track info lookup is cancelled so its callback does not touch a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the key strings must match exactly, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null) state.putParcelable("GettingTrackInfo", pendingInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from the dialog while it is showing; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A single Toast reused by showToast, so a new message changes the text of the same toast
     * instead of creating another.
     */
    private Toast errorToast = null;

    private void showToast(String message)
    {
        // Null or empty messages are skipped.
        if ((message != null) && (message.length() > 0)) {
            if (errorToast == null) errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    /**
     * The list view and layout manager are used by the adapter code, the cache task and the scroll
     * save and restore.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors whatever setTrackTitleText last set, even when no title view exists; other code
     * compares it against the no_track string.
     */
    String statusText;    /* Must be restored on rotation */

    /**
     * -1 means no permission request is waiting; otherwise it holds the context-menu group id
     * (ringtone, notification or alarm), which is also the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position the waiting permission request applies to, or -1.
     */
    private int pendingPermissionExtra = -1;
    /**
     * AutoPlayTrack index from the launching intent, or -1; consumed once by
     * refreshPlaylistAdapter or the service connection.
     */
    private int pendingTrackIndex = -1;
    /**
     * Asks for the first track to start once playlist and service are both ready; cleared after
     * use.
     */
    private boolean autoPlayPending;

    /**
     * Set by the connection callback and cleared only in onDestroy, so it may still point at a
     * service that has been unbound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop, so onStart does not bind again while a connection is
     * pending.
     */
    private boolean bindRequested = false;

    /**
     * The cache service, available after cacheServiceConnection connects; all menu and task code
     * checks it for null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Reconciles the bound audio service with this screen: redraw the controls, start blinking if
     * paused, then share the playlist and play a pending track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder carries a reference to the service object, read through serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service holding this list makes the time label blink.
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback.
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(oldPlaylist);
                }

                // A pending AutoPlayTrack index wins over auto-play of the first track; both flags
                // are cleared so nothing plays twice.
                if (pendingTrackIndex >= 0) {
                    /* Start the track */
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    /* Start the track */
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file and merges this screen's
     * own cache file into it, then a CacheSyncTask brings the item states in line with the
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName instance, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio442325_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and services through this activity reference from its
            // background thread.
            cacheSyncTask.activity = Audio442325.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName instance)
        {
            cacheServiceBound = false;
            cacheServiceBinding = null;
        }
    };

    private ActionTask cacheServiceBinding;
    private CacheSyncTask cacheSyncTask;

    /**
     * True only when the cache service is bound, the path is not null or empty, and a file exists
     * at the location the service resolves for that path.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Runs in the background and corrects the cache service's records for each playlist track:
     * download flags against files on disk, stale playing marks, queued auto-downloads, and the
     * state of the track now playing. It returns whether anything changed, and the adapter is then
     * refreshed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio442325 activity;

        @Override
        protected final void onCancelled(){}

        @Override
        protected final Boolean doInBackground(Object[] args)
        {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // keepFiles tells whether cached files may be kept; autoDownload tells whether
                // queued tracks should be fetched now.
                boolean keepFiles = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Every use of isCurrent below is paired with playingCurrentList, so when the
                    // service holds another list no track counts as current.
                    boolean playingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = (playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    String uri;
                    int countItems = activity.playlist.size();

                    // The loop also stops between items once the task is cancelled.
                    for (int i = 0; (i < countItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A flagged item keeps its flag only if files may be kept and its
                                // file still exists; a downloaded unflagged item is flagged when
                                // its file exists, and reset to NONE otherwise.
                                if (ci.flagged) {
                                    if (!(keepFiles && activity.isCachedFilePresent(ci.path))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFilePresent(ci.path)) activity.audioCacheService.setFlagged(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued tracks are downloaded only when they are cacheable and
                                // not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is skipped and does not count as
                            // a change.
                            if (playingCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) continue;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    String uri;
                    int countItems = activity.playlist.size();

                    for (int i = 0; (i < countItems) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.flagged) {
                                    // A flagged item whose file is still kept needs no change and
                                    // is skipped before updated is set.
                                    if (keepFiles && activity.isCachedFilePresent(ci.path)) continue;
                                    activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    // Only downloaded items are checked here; every other state is
                                    // skipped.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (keepFiles && activity.isCachedFilePresent(ci.path)) activity.audioCacheService.setFlagged(uri, true);
                                    else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // True when any record changed, so onPostExecute can skip the adapter refresh.
            return (Boolean) updated;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if ((!isCancelled()) && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each run flips the current-time label: with blinkVisible false the label is hidden and the
     * flag turns true, so the next run shows it again.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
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

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once per second while playing and reposts itself through the seek
     * bar; it stops when the service or seek bar is gone or playback is no longer playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            int seekPosition;
            if (audioService == null) return;

            if (seekBar != null) {
                seekPosition = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" in the label.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Starts the time label blinking; hideBlinkingTitle stops it.
     */
    private void startBlinking()
    {
        if (blinkRunner != null) blinkRunner.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinking and
     * leaves the label visible.
     */
    private void hideBlinkingTitle()
    {
        if ((blinkRunner == null) || (currentTimeView == null)) return;
        blinkRunner.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets it and the time label to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators come from the stored modes, not from the playlist or service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers and saved
     * across rotation.
     */
    boolean    showingTrackInfo;
    private View trackInfoView;
    /**
     * The dialog's section texts, filled by showTrackInfo and read by onPrepareDialog; an empty or
     * null text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, restored after a rotation and reset to 0 for new
     * info.
     */
    int trackInfoScrollY;

    /**
     * The lookup task that is running, or null; cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Item whose info is being looked up; saved as a Parcelable so a recreated activity knows a
     * lookup was running.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri of the last live stream whose lookup returned no info; written in the lookup listener
     * and read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the service holds a playlist matching this screen's one, whether it is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and its phone type is NONE; without
     * a manager the device counts as a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        }
        return true;
    }

    /**
     * Context-menu group ids. The group picks the action and the item id carries the playlist
     * position; the ringtone, notification and alarm ids also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_START_PLAYER_AND_STREAM = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE_AFTER_THIS_SONG = 16;
    private static final int CONTEXT_MENU_STOP_AFTER_THIS_SONG = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * A negative index is ignored; other rows start playback of that track.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) return;
        playTrack(index);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses the action as its group and the row position as its
     * item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu entries.
        if ((playlist == null) || (!playlist.isValidIndex(position))) return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony.
        if ((ringtoneEnabled) && (hasTelephony())) menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled) menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
        if (item != null && item.isCacheable()) {
            // Untracked items get an empty cache record, whose state picks the download entries
            // below.
            CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (audioCacheService != null && audioCacheService.isStored(item.uri)) {
                menu.add(CONTEXT_MENU_REMOVE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id; -1 or an unknown
     * group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // The progress dialog starts the actual lookup in onPrepareDialog, using
            // pendingInfoItem.
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                return true;
            // Two steps: when the app may already change system settings, the storage permission
            // is checked next; otherwise the settings screen is opened first and onActivityResult
            // continues with the storage step.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(CONTEXT_MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(CONTEXT_MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
                    }
                }
                return true;
            // The share text comes from describeItem, with the app name used when it is empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, colorSchemeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Queues a download and wraps a PLAY intent for that position in a PendingIntent
            // handed over with the request. Each PendingIntent gets a new IdGenerator request
            // code, so separate requests do not replace each other.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        int id = IdGenerator.next();
                        Playlist oldList = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                        if (oldList != null) playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", oldList.id);
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442325_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);

                        // The play intent also carries a PendingIntent for loading the saved
                        // playlist file, along with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio442325_PlaylistManager.loadIntent(this, "Audio442325_playlist.json");
                        playIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Downloads without playing; live streams and tracks that are not cacheable are
            // skipped.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case CONTEXT_MENU_START_PLAYER_AND_STREAM:
                playTrack(position);
                buildEventKey();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_STREAM:
                playTrack(position);
                buildEventKey();
                getActivityTitleForAnalytics();
                return true;

            // Acts only when the service holds this list and the position is valid; the pause
            // action itself does not name a track.
            case CONTEXT_MENU_PAUSE_AFTER_THIS_SONG:
                if ((audioService == null) || (playlist == null)) return true;

                if (!((playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(position)))) return true;

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;

            case CONTEXT_MENU_STOP_AFTER_THIS_SONG: {
                if ((audioService == null) || (playlist == null)) return true;
                boolean playingPlaylist = ((playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(position)));
                if (!playingPlaylist) return true;

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }

            // Clears the stored progress for the track at position; when the service holds this
            // list it also seeks back to 0, and the rows are redrawn after any change.
            case CONTEXT_MENU_RESET_PROGRESS: {
                if ((audioService == null) || (playlist == null)) return true;
                boolean playingPlaylist = ((playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(position)));
                boolean updated = false;

                if (playingPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.setProgress2(playlist.uriAt(position), 0);
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.uriAt(position), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            }

            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the pending action and position, then either acts at once when storage write is
     * granted, or asks for the permission and leaves the pending values for
     * onRequestPermissionsResult. The rationale path asks with pendingPermissionRequest as the
     * request code, the direct path with type, which holds the same value.
     */
    private void requestWriteStoragePermission(int type, int position)
    {
        pendingPermissionRequest = type;
        pendingPermissionExtra = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio442325.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });
                // Returns without clearing the pending values, because the permission result still
                // needs the position.
                return;
            } else {
                ActivityCompat.requestPermissions(Audio442325.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }

        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        // Reached only when the permission was already granted, after the sound has been
        // requested.
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * The same click listener serves both buttons; it switches on which to tell them apart.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the context-menu group id, and the position comes from
     * pendingPermissionExtra. A denial sets nothing, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Asks the user to allow system settings changes; OK opens the system screen for this package
     * with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingPermissionRequest = type;
        pendingPermissionExtra = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.torbetix.nadadering.mobilelegendslengkap"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        });
    }

    /**
     * Before API 23 there is no separate settings permission, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when html is not null and differs from the last live stream uri whose lookup failed.
     * Example: after a failed lookup for stream A, A gives false until another stream fails and
     * replaces it.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Live-stream variant: the dialog shows the item title, plus the stream's song title and
     * listener and bitrate figures when info is present, or the title alone when it is empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingInfoItem = null;

        // Lookups report through their listener. The dialog work is posted so that it runs on
        // the main thread after the listener returns.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                if ((info != null) && (info != TrackInfo2.empty())) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // Title "Radio" with song "Tune" gives "Radio", two line separators, then
                        // "Tune".
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status shows the online text, 0 the offline text.
                    int resId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                    trackInfoShoutcast = getString(resId) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Stream info has no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
                isNewHtml(item.uri);
            }
        });

    }

    /**
     * The tags of an asset or remote file (null when none could be read) go into the dialog with
     * the item's own title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags)
    {
        infoTask = null;
        pendingInfoItem = null;
        // The progress dialog is removed so the next info request builds it, and its lookup,
        // again.
        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

        trackInfoTitle = item.title;
        trackInfoArtist = (tags != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null) ? tags.album : "";
        trackInfoYear = (tags != null) ? tags.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        // New info always opens at the top; only a rotation restores a saved offset.
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Builds the managed dialogs; their content is filled in onPrepareDialog each time one is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog dlg= new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a new one and starts a new lookup.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
     * Fills the info dialog from the stored texts, or starts the lookup when the progress dialog
     * is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each section (artist, album, year, the trackInfoShoutcast text, description)
                // shows its heading, line and text when its value is non-empty and hides all three
                // otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) v.setText(trackInfoTitle);
                        else v.setText(getString(R.string.track_has_no_title));
                    }
                    View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vLine = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null) vLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) vHeading.setVisibility(View.GONE);
                        if (vLine != null) vLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null) vLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) vHeading.setVisibility(View.GONE);
                        if (vLine != null) vLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null) vLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) vHeading.setVisibility(View.GONE);
                        if (vLine != null) vLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null) vLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null) vHeading.setVisibility(View.GONE);
                        if (vLine != null) vLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (vHeading != null) vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null) vLine.setVisibility(View.VISIBLE);
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vHeading != null) vHeading.setVisibility(View.GONE);
                        if (vLine != null) vLine.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final AudioItem item = pendingInfoItem;
                // No pending item means nothing to look up; the removal is posted so it runs after
                // the current showDialog call has finished.
                if (item == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                    return;
                }

                if (item.type.isLiveStream()) {
                    // A stream whose last lookup returned nothing is not asked again and gets
                    // empty info at once.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onResolved(TrackInfo2 info) {
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    // An empty result marks this uri as bad, so isNewHtml skips it
                                    // next time.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {}
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback cb = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are read through a file descriptor opened from the assets folder,
                    // prefixed with the playlist folder when one is set.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        infoTask = assetTask;
                        try {
                            String mediaUri, path;

                            path = playlist != null ? playlist.folder : null;
                            if ((path == null) || ("".equals(path))) mediaUri = item.uri; /* Asset is located in root of "assets" directory */
                            else mediaUri = path + "/" + item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaUri)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    } else {
                        // Any other non-live item is read from its uri by StreamInfoTask with the
                        // same callback.
                        StreamInfoTask streamTask = new StreamInfoTask(cb);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen returns, a granted permission continues to the storage step
        // with the stored action and position; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks SetRingtoneService to use the track at position as the ringtone, notification or alarm
     * sound given by type. External storage must be mounted, the position valid and the item not a
     * live stream, and a ringtone also needs telephony; each failure shows a toast and stops.
     */
    private void setRingtoneOrSound(int position, int type)
    {
        String toastMessage;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toastMessage = getString(R.string.unable_to_set_live_stream, getModeLabel(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            toastMessage = getString(R.string.unable_to_set_no_external_storage, getModeLabel(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the controls bar; each branch needs the service or playlist it uses and otherwise
     * does nothing or shows a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service and plays its current index, or
                // index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent PlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                PlayIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                PlayIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                startService(PlayIntent);

                buildEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, prev and next go to the service; otherwise only
            // the local index moves and the rows are redrawn.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                default:
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to read the JSON file; a file older than ageMilliseconds is not
     * used. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMilliseconds)
    {
        Intent startIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.action.LOAD", null, this, Audio442325_PlaylistManager.class);
        startIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442325_playlist.json");
        startIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(startIntent);
    }

    /**
     * The playlist is set on the manager's static holder before the SAVE intent, so the manager
     * finds it when it handles the request.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.action.SAVE", null, this, Audio442325_PlaylistManager.class);
        saveIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442325_playlist.json");
        Audio442325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the current one, a
     * failed load falls back to expanding from resources, and an expansion error collapses the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean ableToPlay;

            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. Example: the service holds a matching list, so the loaded
                // list is handed over; a service playing another list keeps it.
                ableToPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio442325_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back to the file right away.
                    savePlaylist();
                    if (ableToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && (isServicePlayingPlaylist())) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built from the resource arrays.
                expandPlaylist();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                ableToPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio442325_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    if (ableToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenuItem();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442325.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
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

    /**
     * Updates the controls from service broadcasts, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) return;

            if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
                intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name: Preparing and Playing show pause and
                // stop the blinking, Stopped resets the seek bar, Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideBlinkingTitle();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideBlinkingTitle();
                        // A stopped service clears the title unless it already shows the no-track
                        // text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideBlinkingTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text while stopped is
                // blanked unless the title shows no-track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    /**
     * Turns the refresh item into its expanded progress view, or, when the menu does not exist
     * yet, records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and drops any deferred request.
     */
    private void hideRefreshMenuItem()
    {
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Pins the share action to the toolbar or removes it, and keeps the refresh item only when
     * needRefreshAction is set, replaying a deferred progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshMenuItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = R.id.shuffle_mode_off;
                item = shuffleSubmenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatSubmenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // The shuffle entries leave handled false, so the base class still receives them; the
        // repeat entries count as handled only when a playlist exists.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text priority: the service's now-playing text and shareable uri, then the
            // current playlist item, then the app name. Example: title "Song" with a shareable uri
            // gives the listening_to text for "Song", a space, and the uri.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();

                    if ((playingItem != null) && playingItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, colorSchemeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stores the scroll row and state, then rebuilds the playlist through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            default:
                break;
        }
        if (handled) return handled;
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Formats an item for sharing and wraps it in the listening_to string. Example: title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)"; title "T" with only album "B" gives "T
     * (B)". An untitled item uses its uri, and a null item gives listening_to of an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        String title = null;

        if (item != null) {
            title = item.title;

            if ((title == null) || (title.length() == 0)) {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) text = item.uri;
            } else {
                boolean hasArtist, hasAlbum, hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // A shareable uri is appended after a space, but only for titled items, since
                // untitled ones already show the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }
        String newText = getString(R.string.listening_to, text);
        return newText;
    }

    /**
     * Looks the seek bar up again and, when the service holds this list, shows its duration,
     * position, title and play state and starts the one-second progress poll while playing;
     * otherwise the controls go to zero and the title to no-track. Nothing happens when the layout
     * has no seek bar.
     */
    private void updatePlaybackUi()
    {
        int position;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title is shown yet or it is the
                    // no-track text, so a message set by an error broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();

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

                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking by the user moves the service only while it holds this list; the time
                // label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideBlinkingTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is reported and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with secondaryColor and SHUFFLE with primaryColor; the
     * SHUFFLE branch leaves the drawable as set before.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The label is looked up once and then reused.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getModeLabel(int type)
    {
        String modeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                modeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                modeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                modeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return modeLabel;
    }

    /**
     * statusText is stored even when the title view is missing, so it is still saved across
     * rotation and compared against no-track.
     */
    private void setTrackTitleText(String track)
    {
        statusText = track;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(track);
    }

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Empty body without a super call, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

}
