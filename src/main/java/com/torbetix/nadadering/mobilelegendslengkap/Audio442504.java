/*
 * Shows a list of audio tracks with on-screen playback controls, and keeps that list in step with
 * a separate playback service and a download cache service. onCreate builds the playlist in one of
 * two ways. If the track types make it expandable, it asks Audio442504_PlaylistManager to load it,
 * and the result comes back as a local broadcast. Otherwise it builds the playlist straight from
 * resource arrays. onStart binds both services and registers three receivers, and onStop releases
 * each of them, so service and receiver callbacks arrive only between those calls. Playback
 * commands go out as started-service intents. The controls are redrawn from service broadcasts,
 * from a once-a-second progress runnable and from refreshPlaybackUi. Row context menus lead to
 * setting a ringtone (after permission checks), sharing, caching, and a track-info dialog filled
 * by background metadata tasks.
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
 * The activity is its own click listener for every control button. It is also the adapter's
 * item-click and context-menu listener, so taps and long presses on PlaylistAdapter rows come back
 * to onItemClick and onCreateItemContextMenu here.
 */
public class Audio442504 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Delegates to the static ParentResolver, which all instances of this activity share.
     */
    @Override
    protected boolean isParentReachable()
    {
        return ms_parentHelper.isReachable(this, "material");
    }

    /**
     * The names of the parent activity classes come from a string-array resource, so the
     * up-navigation targets can change without touching this method.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio442504_activity_title);
	}

	/**
	 * Fixed type string for analytics; getEventName builds its event name from the same literal.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The layout set here must contain every id onCreate looks up: the music_controls stub,
	 * R.id.recycler and contentAdLayout.
	 */
	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The manager is kept in a field because onStart registers all three receivers through it
        // and onStop unregisters them through the same instance.
        m_localBroadcastMgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442504_activity_title);

        // The playback controls live in a stub that is inflated here. setInflatedId(-1) passes
        // View.NO_ID, which leaves the inflated root with the id from its own layout instead of
        // renaming it.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null)
        {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null)
                v.setVisibility(View.GONE);
        }

        // Play and pause are looked up once and cached. updatePlayPauseButtons looks them up again
        // only while these fields are still null.
        if (m_playButton == null)
            m_playButton = (ImageButton) findViewById(R.id.play);
        if (m_playButton != null)
            m_playButton.setOnClickListener(this);

        if (m_pauseButton == null)
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        if (m_pauseButton != null)
            m_pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are not cached: onClick tells them apart by view id,
        // so each one only needs this activity as its listener.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain R.id.recycler. Several later handlers, among them playTrack,
        // refreshPlaybackUi and the prev/next branches of onClick, dereference m_playlistView
        // without a null check.
        m_playlistView = (RecyclerView) findViewById(R.id.recycler);
        m_playlistView.setHasFixedSize(true);
        m_layoutMgr = new LinearLayoutManager(this);
        m_playlistView.setLayoutManager(m_layoutMgr);

        if (m_accentColor == -1)
            m_accentColor = AppUtils.getStationId(this);

        // wasShowing is true when the info dialog was open or a track-info fetch was pending at
        // save time. In that case the playlist load below sends a max age of 0 instead of one day.
        boolean wasShowing = false;
        // Restores the fields onSaveInstanceState wrote, under the same keys. Missing booleans
        // come back false and missing strings come back null.
        if (savedInstanceState != null)
        {
            m_isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowing = m_isShowingTrackInfo;
            m_lastHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a track-info fetch was pending when the state was saved.
            // onPrepareDialog for DIALOG_PROGRESS reads this field to start the fetch again.
            m_trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (m_trackInfoItem != null)
                wasShowing = true;
            m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            m_trackInfoTextScrollPos = savedInstanceState.getInt("TrackInfoScrollY", 0);
            m_statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes m_statusText back, so the restored status both shows in
            // the title view and stays available for the next save.
            if (m_statusText != null)
                setTrackTitle(m_statusText);
            m_startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start. After a recreation it is ignored, so
        // rotating the screen does not start the requested track a second time. A value of -1
        // means no track was requested.
        if (intent != null && savedInstanceState == null)
        {
            m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create. refreshPlaylistAdapter and onServiceConnected start track 0
        // only while this flag is true.
        m_playbackPending = false;

        // When the playlist manager is idle there are two paths. An expandable playlist is
        // requested from the manager service and arrives later through PlaylistManagerReceiver.
        // Any other playlist is built right here from the resource arrays and shown at once.
        if (!Audio442504_PlaylistManager.isLoadingOrExpanding(this))
        {
            m_playlistExpandable = Playlist.isExpandable(this,
                                                              R.array.Audio442504_track_types,
                                                              R.array.Audio442504_track_files);
            if (m_playlistExpandable)
            {
                m_needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening
                // to long.
                long maxAge = 1000 * 60 * 60 * 24; // 1 day
                if (m_isShowingTrackInfo || wasShowing)
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio442504/playlist_867437_245788_442504";
                // addTracks receives the resource ids of the files, titles, descriptions and track
                // types arrays. These are the same four arrays that expandPlaylist passes to the
                // manager service.
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                            R.array.Audio442504_track_files,
                            R.array.Audio442504_track_titles,
                            R.array.Audio442504_track_descriptions,
                            R.array.Audio442504_track_types);
                withTracks.autoMode = Playlist.AutoMode.AUTOMATIC;
                // Both modes come from the saved audio preferences, so a freshly built list starts
                // in the shuffle and repeat modes the user last chose.
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                // The class name is the playlist's owner; the storage key above is its id, which the
                // cache play intent later sends as PLAYLIST_ID.
                withTracks.ownerClassName = getClass().getName();
                // On this path no manager broadcast will follow, so the adapter is attached right
                // away from the built playlist.
                m_playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, for example because the activity was recreated during a
            // load. Expandability is recomputed only on a fresh start; after a recreation the
            // restored flags are kept. The pending result arrives through PlaylistManagerReceiver
            // once onStart registers it.
            if (savedInstanceState == null)
            {
                m_playlistExpandable = Playlist.isExpandable(this,
                                                                  R.array.Audio442504_track_types,
                                                                  R.array.Audio442504_track_files);
                m_needRefreshAction = m_playlistExpandable;
            }

            // At this point the options menu does not exist yet, so showRefreshAction only sets
            // m_startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
            if (Audio442504_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            m_lastRotation = display.getRotation();

		// -1 selects the theme-derived colors. A later onToolbarSwatchReady call repaints the same
		// views with the swatch colors.
		applyToolbarColors(-1);
	}

    /**
     * When i is -1 the foreground comes from the toolbar theme; otherwise i itself is the
     * foreground. Note that -1 is also the int value of opaque white (0xFFFFFFFF). The inactive
     * color is the theme's secondary color derived from that foreground, or the foreground itself
     * when there is no toolbar theme. Play, pause, prev, next and both time labels get the
     * foreground color; shuffle and repeat get the inactive color.
     */
    private void applyToolbarColors(int i)
    {
        if (i == -1)
        {
            // With no toolbar theme (resource id 0), m_toolbarForeground keeps its previous value,
            // which starts as the field's initial value.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                m_toolbarForeground = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            m_toolbarForeground = i;

        m_inactiveColor = m_toolbarForeground;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            m_inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                                          m_toolbarForeground);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(m_toolbarForeground);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(m_toolbarForeground);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the foreground color when their mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(m_toolbarForeground);
    }

    /**
     * A background of -1 means no swatch color, and the controls background is left unchanged. The
     * foreground is always forwarded; -1 there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground)
    {
        if (toolbarBackground != -1)
        {
            m_toolbarBackground = toolbarBackground;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
                layout.setBackgroundColor(m_toolbarBackground);
        }

        applyToolbarColors(toolbarForeground);
    }

	/**
	 * Returns "audio_event": the lowercased "Audio" followed by "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Fixed answers to the base class hooks: no custom window color, not a detail screen, toolbar
     * shown.
     */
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

    @Override
    protected void onStart()
    {
        super.onStart();

        m_streamType = PodcastPreferences.getPlayerType(this);

        // m_serviceStarting blocks a second bind while the first bind's onServiceConnected has not
        // arrived yet. onStop clears both flags when it unbinds, so the next start binds again.
        if (!m_serviceBound && !m_serviceStarting)
        {
            m_serviceStarting = true;

            Intent serviceIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START",
                                              null, this, AudioService.class);
            serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, m_playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection sets m_cacheServiceBound.
        // That connection callback also launches PlaylistCacheTask.
        if (!m_cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), m_cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start/stop pair registers each receiver exactly once.
        if (m_audioServiceReceiver == null)
        {
            // The five actions listed here are the ones AudioServiceReceiver tells apart.
            // STATE_CHANGED takes its own path; the others update the seek bar or the title.
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_audioServiceReceiver = new AudioServiceReceiver();
            if (m_audioServiceReceiver != null)
                m_localBroadcastMgr.registerReceiver(m_audioServiceReceiver, filter);
        }

        if (m_setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_setRingtoneReceiver = new SetRingtoneReceiver();
            if (m_setRingtoneReceiver != null)
                m_localBroadcastMgr.registerReceiver(m_setRingtoneReceiver, filter);
        }

        if (m_playlistManagerReceiver == null)
        {
            // The manager's outcomes: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver handles each one.
            IntentFilter filter =
                new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_playlistManagerReceiver = new PlaylistManagerReceiver();
            if (m_playlistManagerReceiver != null)
                m_localBroadcastMgr.registerReceiver(m_playlistManagerReceiver, filter);
        }

        // On a first start this runs before the service connects. With m_audioService still null
        // the controls show the stopped state, until onServiceConnected calls this again.
        refreshPlaybackUi();
    }

    /**
     * Both receivers are created in onStart and nulled again in onStop after being unregistered.
     */
    private SetRingtoneReceiver     m_setRingtoneReceiver;
    private PlaylistManagerReceiver m_playlistManagerReceiver;

	/**
	 * Only expandable playlists are revisited on restart, based on the manager's status. EXPANDED
	 * triggers a new expand from the resource arrays; SAVED triggers a load with the one-day max
	 * age. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();

        if (m_playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state = Audio442504_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            {
                if (state == PlaylistStatus.SAVED)
                {
                    long maxAge = 1000 * 60 * 60 * 24; // 1 day
                    loadPlaylist(maxAge);
                }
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

    /**
     * Stores the scroll position and playback state each time the screen is paused.
     * m_retainingInstance is cleared here and set again in onRetainCustomNonConfigurationInstance,
     * which the framework calls after onPause during a configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListState();

        m_retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart set up: it stops the blink, saves an expandable playlist,
     * cancels the cache task, unbinds both services, unregisters the receivers, drops the cached
     * views and collapses the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        resetBlink();

        // The save is skipped while the manager is saving or expanding. expandPlaylist already
        // asks for a save after expanding (SAVE_AFTER_EXPANDING is true).
        if (m_playlistExpandable && !Audio442504_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (m_cacheTask != null)
        {
            // Cancelling with interruption makes doInBackground stop at its next isCancelled check
            // in the loop, and onPostExecute skips the redraw for a cancelled task.
            m_cacheTask.cancel(true);
            m_cacheTask = null;
        }

        // Both binding flags are cleared together so the next onStart binds again. m_audioService
        // keeps its last reference until onDestroy.
        if (m_serviceBound)
        {
            unbindService(m_playbackConnection);
            m_serviceBound = false;
            m_serviceStarting = false;
        }

        if (m_cacheServiceBound)
        {
            unbindService(m_cacheConnection);
            m_cacheServiceBound = false;
        }

        if (m_audioServiceReceiver != null)
        {
            m_localBroadcastMgr.unregisterReceiver(m_audioServiceReceiver);
            m_audioServiceReceiver = null;
        }

        if (m_setRingtoneReceiver != null)
        {
            m_localBroadcastMgr.unregisterReceiver(m_setRingtoneReceiver);
            m_setRingtoneReceiver = null;
        }

        if (m_playlistManagerReceiver != null)
        {
            m_localBroadcastMgr.unregisterReceiver(m_playlistManagerReceiver);
            m_playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle, resetProgress and refreshPlaybackUi
        // look them up afresh after a restart.
        m_trackTitleView = null;
        m_seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata fetch and drops the item it was started for, before the
        // activity goes away.
        if (m_metadataTask != null)
        {
            m_metadataTask.cancel(true);
            m_metadataTask = null;
        }

        m_trackInfoItem = null;
        m_audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        m_retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // Writes the keys onCreate reads back. The pending track-info item is written only while a
        // fetch is waiting. The info text's scroll offset is written only while the info dialog is
        // showing and its view exists; otherwise the key is absent and restores as 0.
        super.onSaveInstanceState(outState);

        if (m_trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", m_trackInfoItem);
        outState.putString("LastBad7Html", m_lastHtml);
        outState.putBoolean("ShowingTrackInfo", m_isShowingTrackInfo);
        if (m_isShowingTrackInfo)
        {
            if (m_info != null)
            {
                View textScroller = m_info.findViewById(R.id.scrollview);
                if (textScroller != null)
                {
                    int scrollY = textScroller.getScrollY();
                    m_trackInfoTextScrollPos = scrollY;
                    outState.putInt("TrackInfoScrollY", m_trackInfoTextScrollPos);
                }
            }
        }
        outState.putString("TrackInfoTitle", m_trackInfoTitle);
        outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
        outState.putString("TrackInfoArtist", m_trackInfoArtist);
        outState.putString("TrackInfoYear", m_trackInfoYear);
        outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
        outState.putString("TrackInfoDescription", m_trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", m_needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);

        outState.putString("StatusText", m_statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // Nothing extra happens here: all restoring is done in onCreate from the same Bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////////////////////////////

    private static boolean      defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentResolver ms_parentHelper = new AndromoActivity.ParentResolver();

    /**
     * Builds a playlist shell without tracks, holding only path, modes and owner, unlike the
     * direct path in onCreate. It registers that shell as the manager's current playlist, then
     * asks the manager service to expand it from the four resource arrays and save the result to
     * Audio442504_playlist.json. The outcome returns as PLAYLIST_EXPANDED or ERROR, and the
     * spinner stays up until then.
     */
    private void expandPlaylist()
    {
        Intent msg = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(),
                                Audio442504_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442504/playlist_867437_245788_442504";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442504_PlaylistManager.setCurrentPlaylist(expander.build());
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID",
                     R.array.Audio442504_track_files);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID",
                     R.array.Audio442504_track_titles);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     R.array.Audio442504_track_descriptions);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                     R.array.Audio442504_track_types);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                     "Audio442504_playlist.json");
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                     true);

        startService(msg);

        showRefreshAction();
    }

    /**
     * On the first call this creates the adapter; later calls only swap in m_playlist. It then
     * scrolls to the listIndex saved by saveListState and handles any pending auto-play. For
     * example, with AutoPlayTrack 3: a stopped service, or one paused on other tracks, gets
     * playTrack(3), while a service already playing is left alone. Either way the request is
     * cleared, so it runs at most once.
     */
    private void refreshPlaylistAdapter()
    {
        if (m_playlistView == null) return;

        if (m_playlistView.getAdapter() == null)
        {
            int layoutRes = R.layout.audio_list_row_audio442504;
            // The activity is passed three times, matching its roles as the context and as both
            // listener interfaces it implements.
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, m_playlist, layoutRes);
            m_playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) m_playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(m_playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex defaults to 0, so a first visit starts at the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (m_layoutMgr != null)
                m_layoutMgr.scrollToPosition(index);
        }

        // Needs both a playlist and a connected service. If the service has not connected yet,
        // m_autoPlayTrack stays set and onServiceConnected handles it instead.
        if (m_playlist != null && m_audioService != null)
        {
            if (m_autoPlayTrack >= 0)
            {
                boolean sameTracks = m_playlist.matches(m_audioService.getPlaylist());

                // The requested track starts only if the service is stopped, or is paused on
                // a different set of tracks. A service that is already playing is left alone.
                if (m_audioService.isStopped() || (m_audioService.isPaused() && !sameTracks))
                    playTrack(m_autoPlayTrack);

                m_autoPlayTrack = -1;
                m_playbackPending = false;
            }
            else if (m_playbackPending)
            {
                boolean sameTracks = m_playlist.matches(m_audioService.getPlaylist());

                if (m_audioService.isStopped() || (m_audioService.isPaused() && !sameTracks))
                    playTrack(0);
                m_playbackPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then fetches the item through the adapter, so position must
     * be an adapter position. It returns early when there is no item or no service; in that case
     * the cursor has still moved. Otherwise it hands this playlist to the service and sends a play
     * intent carrying TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        if (m_playlist != null)
            m_playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) m_playlistView.getAdapter();
        AudioItem audioItem = (AudioItem) (adapter != null ? adapter.getItem(position) : null);
        if (audioItem == null) return;

        if (m_audioService == null) return;

        m_audioService.setPlaylist(m_playlist);
        m_audioService.startPosition = 0;
        m_audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(m_audioService.getPlayAction(), null, this,
                                          m_audioService.getClass());
        serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // Dropping the cached title view makes refreshPlaybackUi overwrite the title with the
        // service's now-playing text, instead of keeping the previous track's text.
        m_trackTitleView = null;

        // If the service is not bound, the same play intent is used to bind, and
        // onServiceConnected then refreshes the controls. Otherwise they are refreshed right away.
        if (!m_serviceBound)
        {
            m_serviceStarting = true;
            bindService(serviceIntent, m_playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Started from the cache service connection and cancelled in onStop.
     */
    private PlaylistCacheTask   m_cacheTask;
    protected RecyclerView      m_playlistView;
    protected LinearLayoutManager m_layoutMgr;
    /**
     * Replaced by the manager receiver when a load or expand finishes, and by onServiceConnected
     * when the service already holds matching tracks, so the two then share one object.
     */
    private Playlist            m_playlist;
    private SeekBar             m_seekBar;
    private TextView            m_timeTotalView;
    private TextView            m_timeCurrentView;
    private TextView            m_trackTitleView;
    private boolean             m_retainingInstance;
    /**
     * Null unless the current options menu kept its refresh item.
     */
    private MenuItem            m_refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it.
     */
    private boolean             m_startProgressWhenReady;
    /**
     * Decides whether the menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean             m_needRefreshAction;
    private ActionTask          m_loadTask;
    /**
     * -1 until onCreate fills it. It is later passed to AppUtils.getAppName for share text.
     */
    int m_accentColor = -1;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and compared
     * against the no_track string to tell real text from the placeholder.
     */
    private String m_statusText;

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's player state name and current index. commit writes
     * synchronously, before onPause returns.
     */
    private void saveListState()
    {
        if (m_layoutMgr != null)
        {
            int top = m_layoutMgr.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION)
                top = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);
                    if (m_playlist != null)
                    {
                        editor.putString("playerState",
                                         m_playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      m_playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist. It then updates the indicator, persists the mode name and shows the optional
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (m_playlist != null)
        {
            m_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                m_playlist.shuffle();
        }

        if (m_audioService != null)
        {
            Playlist playlist = m_audioService.getPlaylist();
            if (playlist != null)
            {
                playlist.shuffleMode = mode;
                // The service's list is shuffled only when its order differs from this one. When
                // the two are the same object, which onServiceConnected can arrange, it was
                // already shuffled above and is not shuffled a second time.
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                    if (m_playlist == null || !playlist.hasSameOrder(m_playlist))
                        playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The mode goes to the service, then to the activity's playlist, and is persisted by enum name
     * so getRepeatMode can read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (m_audioService != null)
            m_audioService.setRepeatMode(mode);

        if (m_playlist != null)
            m_playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored values are enum constant names, and the getters parse them with valueOf, which
     * throws IllegalArgumentException for a name that no longer exists.
     */
    final static String REPEAT_MODE = "REPEAT_MODE";
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The group id of a context-menu item selects the action; its item id carries the track
     * position.
     */
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_CACHE = 11;
    private static final int GROUPID_CACHE_IN_BACKGROUND = 12;
    private static final int GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int GROUPID_PLAY = 14;
    private static final int GROUPID_PLAY_CACHED = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESTART = 18;
    private static final int GROUPID_DELETE_FROM_CACHE = 19;

    /**
     * These values double as permission request codes and as values of m_playbackReqCode, and
     * onRequestPermissionsResult switches on them.
     */
    private static final int CONTEXTITEM_RINGTONE = 1;
    private static final int CONTEXTITEM_NOTIFICATION = 2;
    private static final int CONTEXTITEM_ALARM = 3;

    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE. getSoundTypeName accepts only these three
     * values.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int ACTIVITYRESULT_WRITE_SETTINGS = 50;

    /**
     * A named preferences file, separate from the getPreferences file that holds the list
     * position, stores the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. For example, a stored "ONE_TRACK" gives ONE_TRACK,
     * and an empty store gives OFF. The chain through the playlist and the service runs only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null)
        {
            if (m_playlist != null)
                mode = m_playlist.repeatMode;
            else if (m_audioService != null)
                mode = m_audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the playlist's or the
     * service's shuffle mode as fallbacks.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE,
                                                     Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null)
        {
            if (m_playlist != null)
                mode = m_playlist.shuffleMode;
            else if (m_audioService != null)
                mode = m_audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * With sharing enabled, share is pinned to the action bar with an icon; otherwise it is
     * removed. The refresh item is kept only while m_needRefreshAction is set; its reference is
     * stored for showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (m_shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (m_needRefreshAction)
        {
            m_refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction was called before this menu existed. Now the item is there, so the
            // spinner can start.
            if (m_startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            m_refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry that matches the stored mode on each opening of the menu. Any shuffle
     * mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = sub.findItem(resId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that set returnVal consume the item. The shuffle cases leave it false, so those
        // items also reach super.onOptionsItemSelected.
        boolean returnVal = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            returnVal = true;
            break;

        // The message is chosen in order. First comes the service's now-playing text, with a
        // shareable URI appended: for text T and URI U it is the listening_to string filled with
        // T, then a space, then U. Next comes the activity playlist's current item through
        // buildShareText. Last comes the app name.
        case R.id.share:
        {
            String msg = "";
            if (m_audioService != null && m_audioService.hasTrack())
            {
                String text = m_audioService.getNowPlayingText();
                if (text != null && text.length() > 0 &&
                    !text.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, text);
                }

                AudioItem audioItem = m_audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri())
                {
                    if (msg.length() > 0) msg += " ";
                    msg += audioItem.uri;
                }
            }
            else if (m_playlist != null && m_playlist.getCurrentIndex() != -1)
                msg = buildShareText(m_playlist.getCurrentItem());

            if (msg.length() == 0)
            {
                String appLabel = AppUtils.getAppName(this, m_accentColor);
                msg = getString(R.string.listening_to, appLabel);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);

            returnVal = true;
            break;
        }

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt from resources; the spinner
            // then runs until PLAYLIST_EXPANDED or an expand error.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            returnVal = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // The three repeat entries act only once a playlist exists; before that they fall
            // through to super.
            if (m_playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                returnVal = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (m_playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                returnVal = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (m_playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                returnVal = true;
            }
            break;

        case R.id.stop:
            if (m_audioService != null)
            {
                Intent intent = new Intent(m_audioService.getStopAction(), null,
                                           this, m_audioService.getClass());
                startService(intent);
            }
            returnVal = true;
            break;

        default:
            break;
        }

        return returnVal || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service is known and holds a playlist matching this one. The playback
        // state is not checked, so a paused or stopped service on the same tracks also counts.
        return m_audioService != null &&
               m_playlist != null &&
               m_playlist.matches(m_audioService.getPlaylist());
    }

    /**
     * Appends whichever of album, artist and year are present in parentheses. For example, title T
     * with album A and year Y gives "T (A, Y)", while artist R alone gives "T (R)". A shareable
     * URI is appended after a space. Without a title, the URI alone is used and its shareability
     * is not checked. A null item yields empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem curItem)
    {
        String text = "";

        if (curItem != null)
        {
            String title = curItem.title;
            if (title != null && title.length() > 0)
            {
                String album = curItem.album;
                String artist = curItem.artist;
                String year = curItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                text = title;
                if (curItem.hasShareableUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += curItem.uri;
                }
            }
            else
            {
                String uri = curItem.uri;
                if (uri != null && uri.length() > 0)
                    text = curItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the playlist to the service and starts its current index, or 0 when there is
        // no playlist, with PLAYER_TYPE 0.
        if (id == R.id.play)
        {
            if (m_audioService != null)
            {
                m_audioService.setPlaylist(m_playlist);
                m_audioService.startPosition = 0;
                Intent intent = new Intent(m_audioService.getPlayAction(), null, this,
                                           m_audioService.getClass());
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX",
                                m_playlist != null ? m_playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (m_audioService != null)
                startService(new Intent(m_audioService.getPauseAction(), null, this,
                                        m_audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (m_audioService != null)
                startService(new Intent(m_audioService.getStopAction(), null, this,
                                        m_audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Prev and next reach the service only when it holds this list. Otherwise they only
            // move the playlist's own cursor and redraw the rows; nothing starts playing.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(m_audioService.getPreviousAction(), null, this,
                                        m_audioService.getClass()));
            else if (m_playlist != null)
            {
                m_playlist.previous();
                RecyclerView.Adapter adapter = m_playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
                startService(new Intent(m_audioService.getNextAction(), null, this,
                                        m_audioService.getClass()));
            else if (m_playlist != null)
            {
                m_playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = m_playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, using the stored mode as
            // the current state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
            // shows a toast naming the new mode.
            switch (getRepeatMode())
            {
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
     * Every entry uses the row position as its item id and a GROUPID constant as its group, so
     * onContextItemSelected can recover both. Track info appears only for a real item, and the
     * ringtone entry only on a device with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (m_playlist == null || !m_playlist.isValidIndex(position))
            return;

        AudioItem item = m_playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(GROUPID_TRACK_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (m_ringtoneMenuEnabled && hasTelephony())
        {
            contextMenu.add(GROUPID_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
        }

        if (m_notificationMenuEnabled)
        {
            contextMenu.add(GROUPID_NOTIFICATION_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
        }

        if (m_alarmMenuEnabled)
        {
            contextMenu.add(GROUPID_ALARM_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
        }

        if (m_shareMenuEnabled)
        {
            contextMenu.add(GROUPID_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
        }

        // Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
        if (item != null && item.isCacheable())
        {
            // A URI the cache does not track, or the lack of a bound service, gives
            // CacheItem.empty(), whose state then chooses between the cancel entry and the two
            // download entries.
            CacheItem cached = m_audioCacheService != null && m_audioCacheService.isTracked(item.uri) ? m_audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (m_audioCacheService != null && m_audioCacheService.isStored(item.uri))
                contextMenu.add(GROUPID_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
            else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
                contextMenu.add(GROUPID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            else
            {
                contextMenu.add(GROUPID_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(GROUPID_CACHE_IN_BACKGROUND, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // This is the track position set in onCreateItemContextMenu. -1 marks an item that did
        // not come from that menu.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent = null;

        // Every group handled here returns true, even when its flags or checks stop it from doing
        // anything.
        switch (menuItem.getGroupId())
        {
        case GROUPID_RINGTONE:
            if (m_ringtoneMenuEnabled)
            {
                // Setting a sound has two steps. The first is the system write-settings
                // permission, granted on a settings screen. The second is the runtime storage
                // permission. Only then does setSoundFromTrack run. m_playbackReqCode and
                // m_pendingTrack carry the choice across both screens.
                if (canWriteSettings())
                    requestStoragePermissionThenSet(CONTEXTITEM_RINGTONE, position);
                else
                    requestWriteSettingsThenSet(CONTEXTITEM_RINGTONE, position);
            }
            break;

        case GROUPID_NOTIFICATION_SOUND:
            if (m_notificationMenuEnabled)
            {
                if (canWriteSettings())
                    requestStoragePermissionThenSet(CONTEXTITEM_NOTIFICATION, position);
                else
                    requestWriteSettingsThenSet(CONTEXTITEM_NOTIFICATION, position);
            }
            break;

        case GROUPID_ALARM_SOUND:
            if (m_alarmMenuEnabled)
            {
                if (canWriteSettings())
                    requestStoragePermissionThenSet(CONTEXTITEM_ALARM, position);
                else
                    requestWriteSettingsThenSet(CONTEXTITEM_ALARM, position);
            }
            break;

        case GROUPID_SHARE:
            if (m_shareMenuEnabled)
            {
                if (m_playlist != null)
                {
                    AudioItem audioItem = m_playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String msg = buildShareText(audioItem);
                        // A title-less item still comes back wrapped in the listening_to string,
                        // so the app-name fallback covers only an empty result.
                        if (msg.length() == 0)
                        {
                            String appLabel = AppUtils.getAppName(this, m_accentColor);
                            msg = getString(R.string.listening_to, appLabel);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

        case GROUPID_CACHE:
            if (m_playlist != null)
            {
                AudioItem audioItem = m_playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh IdGenerator code. With flags 0, a
                    // PendingIntent matching an earlier one by action, component and request code
                    // would be reused with that one's old extras, since extras are not part of the
                    // match. Distinct codes keep each track's TRACK_INDEX.
                    int requestCode = IdGenerator.next();
                    PendingIntent playbackIntent = null;
                    PendingIntent loadPlaylistIntent = null;

                    Playlist playlist = m_playlist;
                    String title = audioItem.title;
                    // When the download finishes, this intent asks AudioService to play the track.
                    // It carries the playlist id, the manager's action prefix, the title, and a
                    // second PendingIntent that asks the manager to load
                    // Audio442504_playlist.json.
                    Intent audioIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY",
                                                    null, this, AudioService.class);
                    audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", position);
                    audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID",
                                             playlist.id);
                    audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio442504_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);
                    Intent loadPlaylistIntentHack = Audio442504_PlaylistManager.createLoadIntent(this,
                                                                        "Audio442504_playlist.json");
                    loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(),
                        loadPlaylistIntentHack, 0);
                    audioIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT",
                                         loadPlaylistIntent);
                    playbackIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                    if (playbackIntent != null)
                    {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent starts the cache service
                        // instead.
                        if (m_audioCacheService != null)
                            m_audioCacheService.enqueueDownload(audioItem.uri, false, true, playbackIntent);
                        else
                        {
                            Context applicationContext = getApplicationContext();
                            intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
                                                null, applicationContext, AudioCacheService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT",
                                            playbackIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                }
            }
            break;

        case GROUPID_CACHE_IN_BACKGROUND:
            if (m_playlist != null)
            {
                AudioItem audioItem = m_playlist.getItem(position);
                // Live streams are excluded, as in the download-and-play case. Here no playback
                // intent is attached, and AUTOPLAY is false.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if (m_audioCacheService != null)
                        m_audioCacheService.download(audioItem.uri);
                    else
                    {
                        Context applicationContext = getApplicationContext();
                        intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD",
                                            null, applicationContext, AudioCacheService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case GROUPID_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; without one the entry does nothing.
            if (m_playlist != null && m_audioCacheService != null)
            {
                AudioItem audioItem = m_playlist.getItem(position);
                if (audioItem != null)
                    m_audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

        case GROUPID_PLAY:
            // Both play groups start the track at the chosen position.
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case GROUPID_PLAY_CACHED:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case GROUPID_TRACK_INFO:
            if (m_playlist != null)
            {
                AudioItem audioItem = m_playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Only the item is recorded here. The fetch itself starts in onPrepareDialog
                    // for DIALOG_PROGRESS, which reads m_trackInfoItem.
                    m_trackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        case GROUPID_PAUSE:
            // Pause and stop act only when the service holds this list and the position is valid.
            // The position is not sent, so the command applies to whatever the service is playing.
            if (m_audioService != null && m_playlist != null)
                if (m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isValidIndex(position))
                {
                    m_audioService.startPosition = 0;
                    m_audioService.setAutoPlay(false);
                    intent = new Intent(m_audioService.getPauseAction(), null,
                                        this, m_audioService.getClass());
                    startService(intent);
                }
            break;

        case GROUPID_STOP:
            if (m_audioService != null && m_playlist != null)
                if (m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isValidIndex(position))
                {
                    m_audioService.startPosition = 0;
                    m_audioService.setAutoPlay(false);
                    intent = new Intent(m_audioService.getStopAction(), null,
                                        this, m_audioService.getClass());
                    startService(intent);
                }
            break;

        case GROUPID_RESTART:
            // When the service holds this list, it seeks to 0 and the cached progress of the
            // chosen track is reset. Otherwise only the cached progress is reset, and only with a
            // bound cache service. The rows are redrawn when either happened.
            if (m_audioService != null && m_playlist != null)
            {
                boolean restarted = false;
                if (m_playlist.matches(m_audioService.getPlaylist()) && m_playlist.isValidIndex(position))
                {
                    m_audioService.startPosition = 0;
                    m_audioService.setAutoPlay(false);
                    m_audioService.seekTo(0);

                    if (m_audioCacheService != null)
                        m_audioCacheService.setProgress2(m_playlist.uriAt(position), 0);

                    restarted = true;
                }
                else if (m_audioCacheService != null)
                {
                    m_audioCacheService.setProgress2(m_playlist.uriAt(position), 0);
                    restarted = true;
                }

                if (restarted)
                {
                    RecyclerView.Adapter adapter = m_playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case GROUPID_DELETE_FROM_CACHE:
            if (m_playlist != null)
            {
                AudioItem audioItem = m_playlist.getItem(position);
                if (audioItem != null)
                {
                    // The bound cache service deletes the file directly; otherwise a DELETE intent
                    // starts the service to do it.
                    if (m_audioCacheService != null)
                        m_audioCacheService.deleteFromCache(audioItem.uri);
                    else
                    {
                        Context applicationContext = getApplicationContext();
                        intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE",
                                            null, applicationContext, AudioCacheService.class);
                        intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Records the request and the track first, because the answer can come back later through the
     * rationale dialog or onRequestPermissionsResult. If the permission is already granted, the
     * sound is set at once and both fields are cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position)
    {
        m_playbackReqCode = requestCode;
        m_pendingTrack = position;

        int permission = ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            boolean requestPermission = false;

            // When a rationale is due, the dialog's OK button sends the permission request with
            // m_playbackReqCode as its code, while Cancel or dismissing clears the pending
            // request. With no rationale due, the request is sent directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE)
                            ActivityCompat.requestPermissions(Audio442504.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                m_playbackReqCode);
                        else
                        {
                            m_playbackReqCode = -1;
                            m_pendingTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        m_playbackReqCode = -1;
                        m_pendingTrack = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
            }
            else
                requestPermission = true;

            if (requestPermission)
            {
                ActivityCompat.requestPermissions(this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
            case CONTEXTITEM_RINGTONE:
                setSoundFromTrack(position, SOUND_TYPE_RINGTONE);
                break;
            case CONTEXTITEM_NOTIFICATION:
                setSoundFromTrack(position, SOUND_TYPE_NOTIFICATION);
                break;
            case CONTEXTITEM_ALARM:
                setSoundFromTrack(position, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            m_playbackReqCode = -1;
            m_pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. Back or an outside
     * tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The track comes from m_pendingTrack, saved before the request, because the result carries
     * only the code. Both fields are reset afterwards for every code, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case CONTEXTITEM_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromTrack(m_pendingTrack, SOUND_TYPE_RINGTONE);
            }
            break;
        case CONTEXTITEM_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromTrack(m_pendingTrack, SOUND_TYPE_NOTIFICATION);
            }
            break;
        case CONTEXTITEM_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSoundFromTrack(m_pendingTrack, SOUND_TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        m_playbackReqCode = -1;
        m_pendingTrack = -1;
    }

    /**
     * OK opens the system write-settings screen for this package; its return lands in
     * onActivityResult. Any other button, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position)
    {
        m_playbackReqCode = requestCode;
        m_pendingTrack = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI names the application id literally, so a change of
                    // application id needs this string changed too.
                    intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
                    startActivityForResult(intent, ACTIVITYRESULT_WRITE_SETTINGS);
                    break;

                default:
                    m_playbackReqCode = -1;
                    m_pendingTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                m_playbackReqCode = -1;
                m_pendingTrack = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) this always returns true; from then on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                granted = false;
        }

        return granted;
    }

    /**
     * -1 means no pending request. m_playbackReqCode and m_pendingTrack are always set and cleared
     * together. m_autoPlayTrack is filled from the launch intent and used once.
     */
    private int                         m_playbackReqCode = -1;
    private int                         m_pendingTrack = -1;
    private int                         m_autoPlayTrack = -1;

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone. The first check that fails shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (m_playlist != null)
            {
                AudioItem audioItem = null;
                if (m_playlist.isValidIndex(position))
                    audioItem = m_playlist.getItem(position);
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER",
                                            m_playlist.folder);
                            intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(type)),
                                       Toast.LENGTH_LONG)
                             .show();
                }
                else
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(type)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Callers pass only the three SOUND_TYPE values; any other value throws.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
        case SOUND_TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case SOUND_TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case SOUND_TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean gotIt = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            gotIt = false;

        return gotIt;
    }

    private AudioServiceReceiver m_audioServiceReceiver;
    /**
     * Consulted only by refreshPlaylistAdapter and onServiceConnected, which start track 0 while
     * it is set.
     */
    private boolean             m_playbackPending;

    private ServiceConnection   m_playbackConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The service comes from the binder's serviceRef. The null checks below allow for that
            // reference returning null.
            m_audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            m_serviceBound = true;

            refreshPlaybackUi();

            // The time label blinks from the start when the service is already paused on this
            // list.
            if (m_audioService != null)
                if (isCurrentPlaylistPlaying())
                    if (m_audioService.getState() == AudioService.PlaybackState.Paused)
                        m_blinkHelper.start();

            if (m_playlist != null && m_audioService != null)
            {
                Playlist playlist = m_audioService.getPlaylist();
                // A service with an empty playlist is given this one without starting playback. A
                // service already holding matching tracks is adopted instead: the activity and the
                // adapter switch to the service's object, so its cursor and order carry over.
                if (playlist == null || playlist.size() == 0)
                {
                    m_audioService.setPlaylist(m_playlist);
                    m_audioService.startPosition = 0;
                    m_audioService.setAutoPlay(false);
                }
                else
                {
                    if (m_playlist.matches(playlist))
                    {
                        m_playlist = playlist;
                        m_audioService.startPosition = 0;
                        m_audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) m_playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // Unlike refreshPlaylistAdapter, this path starts the requested track without
                // checking whether the service is playing, then clears the request.
                if (m_autoPlayTrack >= 0)
                {
                    playTrack(m_autoPlayTrack);
                    m_autoPlayTrack = -1;
                    m_playbackPending = false;
                }
                else if (m_playbackPending)
                {
                    playTrack(0);
                    m_playbackPending = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Runs only when the service goes away unexpectedly. Only the bound flag is cleared;
        // m_audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            m_serviceBound = false;
        }
    };

    private LocalBroadcastManager m_localBroadcastMgr;

    /**
     * m_serviceBound is set by the connection; m_serviceStarting covers the time between
     * bindService and that callback.
     */
    private boolean             m_serviceBound = false;
    private boolean             m_serviceStarting = false;
    private ImageButton         m_pauseButton;
    private ImageButton         m_playButton;
    /**
     * Initial ARGB colors, used until applyToolbarColors takes colors from the theme or the
     * swatch.
     */
    private int                 m_toolbarForeground = 0xDFFFFFFF;
    private int                 m_toolbarBackground;
    private int                 m_inactiveColor = 0xDFFFFFFF;
    /**
     * Feature switches read when menus are built and items chosen; all start enabled.
     */
    private boolean             m_ringtoneMenuEnabled = true;
    private boolean             m_notificationMenuEnabled = true;
    private boolean             m_alarmMenuEnabled = true;
    private boolean             m_shareMenuEnabled = true;
    private boolean             m_shareActionEnabled = true;

    /**
     * The pause button shows only when the caller reports playing or paused and the service holds
     * this list; exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playingOrPaused)
    {
        boolean showPause = playingOrPaused && isCurrentPlaylistPlaying();
        if (m_playButton == null)
            m_playButton = (ImageButton) findViewById(R.id.play);
        if (m_playButton != null)
        {
            if (showPause)
                m_playButton.setVisibility(View.GONE);
            else
                m_playButton.setVisibility(View.VISIBLE);
        }
        if (m_pauseButton == null)
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        if (m_pauseButton != null)
        {
            if (showPause)
                m_pauseButton.setVisibility(View.VISIBLE);
            else
                m_pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with the foreground color. Any other mode
     * restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (mode)
            {
            case SHUFFLE:
                view.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the foreground
     * color. OFF shows the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
            case ONE_TRACK:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
                view.setColorFilter(m_toolbarForeground, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                view.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Toast m_toast = null;

	/**
	 * Reuses one Toast and swaps its text, so rapid toggles replace the message instead of
	 * queueing several.
	 */
	private void showToast(String msg)
    {
		if (msg == null || msg.length() <= 0) return;

		if (m_toast == null)
			m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (m_toast != null)
        {
			m_toast.setText(msg);
			m_toast.show();
		}
    }

    /**
     * Looks the view up only while the cached field is null. setCurrentTime and setTrackTitle
     * follow the same pattern.
     */
    private void setTotalTime(String time)
    {
        if (m_timeTotalView == null)
            m_timeTotalView = (TextView) findViewById(R.id.time_total);
        if (m_timeTotalView != null)
            m_timeTotalView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (m_timeCurrentView == null)
            m_timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (m_timeCurrentView != null)
            m_timeCurrentView.setText(time);
    }

    /**
     * Records the text in m_statusText even when no title view exists, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        m_statusText = title;
        if (m_trackTitleView == null)
            m_trackTitleView = (TextView) findViewById(R.id.track_title);
        if (m_trackTitleView != null)
            m_trackTitleView.setText(title);
    }

    private void resetProgress()
    {
        if (m_seekBar == null)
            m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (m_seekBar != null)
            m_seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Acts only when the time view is cached. It stops the blinker and makes the time label
     * visible again, whichever phase the blink was in.
     */
    private void resetBlink()
    {
        if (m_blinkHelper != null && m_timeCurrentView != null)
        {
            m_blinkHelper.stop();
            m_timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service holds this list, the bar is
     * enabled and filled from its duration and position, the times and title are updated, and the
     * progress updater is scheduled while playing. Otherwise the controls go back to the idle
     * state and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (m_seekBar != null)
        {
            if (m_audioService != null && isCurrentPlaylistPlaying())
            {
                m_seekBar.setEnabled(true);
                if (m_audioService.hasTrack())
                {
                    int max = m_audioService.getDuration();
                    m_seekBar.setMax(max);
                    // The title is replaced only when the view was dropped, when no status text
                    // exists, or when it shows the no_track placeholder, so error texts set by the
                    // receiver stay visible.
                    if (m_trackTitleView == null || m_statusText == null ||
                        m_statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(m_audioService.getNowPlayingText());
                    }
                    int position = m_audioService.getCurrentPosition();
                    // The service reports -1 when it has no position (and duration, below); both
                    // are shown as 0:00.
                    if (position != -1)
                    {
                        m_seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position)); 
                    }
                    else
                    {
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = m_audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration)); 
                    else
                        setTotalTime("0:00");

                    // While playing, this starts the once-a-second chain, which reposts itself
                    // only as long as the service keeps playing.
                    if (m_audioService.isPlaying())
                        m_seekBar.postDelayed(m_progressUpdater, 1000);
                }
                else
                    m_seekBar.setProgress(0);

                // Only user drags seek, and only while the service still holds this list when the
                // drag happens. Otherwise only the time label follows the thumb.
                m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromTouch)
                    {
                        if (fromTouch)
                        {
                            if (m_audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    m_audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(m_audioService.isPlaying());
            }
            else
            {
                m_seekBar.setEnabled(false);
                m_seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = m_playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the service's position each second and reposts itself while playing, so the chain
     * stops by itself once playback stops.
     */
    private Runnable            m_progressUpdater = new Runnable() 
    {
        @Override
        public void run()
        {
            if (m_audioService != null)
            {
                if (m_seekBar != null)
                {
                    int position = m_audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        m_seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position)); 
                    }
                    else
                    {
                        m_seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (m_audioService.isPlaying())
                        m_seekBar.postDelayed(m_progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink
     * while paused. resetBlink stops it and leaves the label visible.
     */
    private Blinker             m_blinkHelper = new Blinker(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (m_timeCurrentView != null)
                {
                    if (m_blinkVisible)
                        m_timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        m_timeCurrentView.setVisibility(View.INVISIBLE);
                    m_blinkVisible = !m_blinkVisible;
                }
            }
        }
    );

    private boolean             m_blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts through it run there. Background
     * metadata callbacks use it to reach the dialogs.
     */
    private final Handler       handler = new Handler();
    /**
     * Inflated by onCreateDialog for DIALOG_INFO. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View                m_info;
    int m_trackInfoTextScrollPos;
    /**
     * The contents of the track-info dialog. They are filled before showDialog(DIALOG_INFO) and
     * saved with the instance state.
     */
    String m_trackInfoTitle;
    String m_trackInfoAlbum;
    String m_trackInfoArtist;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;
    AudioItem  m_trackInfoItem;
    MetadataTask m_metadataTask;
    /**
     * Holds the URI of the last live stream whose status page gave no usable information.
     * hasNewTrackHtml compares against it to skip refetching.
     */
    volatile String m_lastHtml;
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    boolean m_isShowingTrackInfo;

    /**
     * The cache service switches to the shared audio_cache.dat and merges this screen's
     * Audio442504_cache.dat into it. Then a new PlaylistCacheTask runs to reconcile the rows with
     * the cache.
     */
    private ServiceConnection   m_cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            m_audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            m_cacheServiceBound = true;
            m_audioCacheService.switchTo("audio_cache.dat");
            m_audioCacheService.loadAndMerge("Audio442504_cache.dat");

            m_cacheTask = new PlaylistCacheTask();
            m_cacheTask.activity = Audio442504.this;
            m_cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            m_cacheServiceBound = false;
            m_loadTask = null;
        }

    };

    /**
     * Registered between onStart and onStop for the two SetRingtoneService results. The actions
     * are told apart, but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. Broadcasts other than
     * STATE_CHANGED update the seek bar or the title and return early. A state change updates the
     * controls and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if (!"com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action))
            {
                if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (m_seekBar != null)
                    {
                        int progress = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
                        m_seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text arriving
                    // while the service is stopped blanks the title, unless the placeholder is
                    // already showing.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else
                    {
                        if (m_audioService != null)
                        {
                            if (m_audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track)))
                                    text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action))
                {
                    String errorText = intent
                        .getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
                    if (errorText != null)
                        setTrackTitle(errorText);
                }
                return;
            }

            String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
            intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);

            // valueOf throws for a null or unknown name, so the STATE extra must be a
            // PlaybackState constant name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state)
            {
            // Preparing shows the pause button, zeroes the progress and takes the title from the
            // service.
            case Preparing:
                if (m_audioService != null)
                    setTrackTitle(m_audioService.getNowPlayingText());
                updatePlayPauseButtons(true);
                resetBlink();
                if (m_seekBar != null)
                    m_seekBar.setProgress(0);
                setCurrentTime("0:00"); 
                break;

            // On stop the title is blanked, unless it already shows the placeholder.
            case Stopped:
                resetProgress();
                updatePlayPauseButtons(false);
                resetBlink();
                if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track)))
                {
                    String text = "";
                    setTrackTitle(text);
                }
                break;

            case Paused:
                updatePlayPauseButtons(false);
                m_blinkHelper.start();
                break;

            case Playing:
                // A full refresh also restarts the once-a-second progress updater.
                refreshPlaybackUi();
                updatePlayPauseButtons(true);
                resetBlink();
                break;

            default:
                break;
            }

            RecyclerView.Adapter adapter = m_playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync it with the service and refresh the adapter and indicators. LOADED also saves the list
     * and refreshes the controls; EXPANDED hides the spinner. NOT_LOADED falls back to expanding,
     * and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before m_playlist is replaced: true when the service exists and has no
                // playlist, or has one matching the old list. In that case the service is moved
                // onto the new list below.
                boolean playing =
                    m_audioService != null &&
                    (m_audioService.getPlaylist() == null ||
                     m_audioService.getPlaylist().matches(m_playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist playlist = Audio442504_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeat;
                    m_playlist.shuffleMode = shuffle;

                    updatePlaylistFromService(m_playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager once the stored modes have
                    // been reapplied to it.
                    savePlaylist();

                    if (playing)
                    {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (m_audioService != null)
                        if (isCurrentPlaylistPlaying())
                            if (m_audioService.getState() == AudioService.PlaybackState.Paused)
                                m_blinkHelper.start();
                }
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing =
                    m_audioService != null &&
                    (m_audioService.getPlaylist() == null ||
                     m_audioService.getPlaylist().matches(m_playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist playlist = Audio442504_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeat;
                    m_playlist.shuffleMode = shuffle;

                    updatePlaylistFromService(m_playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                    intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asks the manager to load the saved file if it is no older than the given age.
     * PlaylistManagerReceiver handles the loaded and not-loaded outcomes.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent msg = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.LOAD",
                                null, this, Audio442504_PlaylistManager.class);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                     "Audio442504_playlist.json");
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                     maxAgeMilliseconds);
        startService(msg);
    }

    /**
     * The manager saves its current playlist, so m_playlist is registered as current before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent msg = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442504.PlaylistManager.action.SAVE",
                                null, this, Audio442504_PlaylistManager.class);
        msg.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME",
                     "Audio442504_playlist.json");
        Audio442504_PlaylistManager.setCurrentPlaylist(m_playlist);
        startService(msg);
    }

    private boolean             m_cacheServiceBound;
    private AudioCacheService   m_audioCacheService;
    private boolean             m_playlistExpandable;
    private int m_lastRotation = -1;

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, it
     * records the request for onCreateOptionsMenu instead.
     */
    private void showRefreshAction()
    {
        if (m_refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(m_refreshMenuItem);
            m_startProgressWhenReady = false;
        }
        else
            m_startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (m_refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshMenuItem);
        m_startProgressWhenReady = false;
    }

    private AudioService       m_audioService;
    private PlayerType         m_streamType = PlayerType.STREAM;
    
    // Moves the service's current track into the given playlist when both hold the same tracks,
    // then hands the playlist to the service.
    private void updatePlaylistFromService(Playlist playlist)
    {
        // Does nothing without a service or a playlist. When the service's playlist does not match
        // the given one, it returns early and the service keeps its own playlist.
        if (m_audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = m_audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validate();
            if (!servicePlaylist.isSameObject(m_playlist))
            {
                if (!servicePlaylist.matches(playlist))
                    return;

                // The service's index is trusted only if it points at the service's current item.
                // Otherwise that item is searched for in the given list, first by item, then by
                // URI. For example, with index -1 and a current item whose URI sits at position 7
                // here, index becomes 7.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), m_audioService.getCurrentItem()))
                {
                    AudioItem current = m_audioService.getCurrentItem();
                    if (current != null)
                    {
                        index = playlist.indexOf(current);
                        if (index == -1)
                            index = playlist.indexOfUri(current.uri);
                    }
                    else
                        index = -1;
                }

                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }
            // The service's playback state is copied even when the service already holds this very
            // object.
            playlist.playerState = m_audioService.getState();
        }

        m_audioService.setPlaylist(playlist);
        m_audioService.startPosition = 0;
    }

    /**
     * Runs from the live-stream listener. It clears the pending task and item, then posts to the
     * main thread to close the progress dialog, fill the info fields and show DIALOG_INFO.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info_) {
        m_metadataTask = null;
        m_trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TrackInfo2 info = info_;

                    removeDialog(DIALOG_PROGRESS);

                    // TrackInfo2.empty() is compared by identity, so only that exact object counts
                    // as "no info".
                    if (info == null || info == TrackInfo2.empty()) {
                        m_trackInfoTitle = item.title;
                        m_trackInfoShoutcast = "";
                    } else {
                        String str = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title follows the item title after a blank line.
                            // For example, "R" and "S" give "R", two line separators, then "S".
                            m_trackInfoTitle = item.title + str + str + info.getSongTitle();
                        } else {
                            m_trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. Lines for listeners, peak, maximum
                        // and bitrate follow, each on its own line.
                        m_trackInfoShoutcast =
                            getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                str + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                                str + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + str +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + str +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    m_trackInfoArtist = "";
                    m_trackInfoAlbum = "";
                    m_trackInfoYear = "";
                    m_trackInfoDescription = item.description;
                    m_trackInfoTextScrollPos = 0;

                    m_isShowingTrackInfo = true;

                    showDialog(DIALOG_INFO);

                    hasNewTrackHtml(item.uri);
                }
           });
        }
    }

    // True unless the stream's status page was already found to be unusable.
    private boolean hasNewTrackHtml(String body)
    {
        if (body == null) return false;
        String lastHtml = m_lastHtml;
        return !body.equals(lastHtml);
    }

    /**
     * These are managed dialogs: each id is created once and cached, and onPrepareDialog runs on
     * every show. removeDialog(DIALOG_PROGRESS) discards the cached dialog, so the next track-info
     * request builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id)
        {
        case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item. If
                        // no task has started yet, nothing is cleared.
                        if (m_metadataTask != null) {
                            m_metadataTask.cancel(true);
                            m_metadataTask = null;
                            m_trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

        case DIALOG_INFO:
            {
                // Kept in m_info so onPrepareDialog can fill the fields and onSaveInstanceState
                // can read the scroll offset.
                m_info = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(m_info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear the flag, so a later save no longer
                            // records the dialog as showing.
                            m_isShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            m_isShowingTrackInfo = false;
                        }
                    })
                    .create();
            }

        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For DIALOG_INFO, each optional section (artist, album, year, stream status, description)
     * shows its heading, divider and text when non-empty, and hides all three otherwise. For
     * DIALOG_PROGRESS, it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO && m_isShowingTrackInfo) {
            if (m_info != null) {
                TextView textView = (TextView)m_info.findViewById(R.id.title_text);
                if (textView != null) {
                    if (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) {
                        textView.setText(m_trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = m_info.findViewById(R.id.artist_heading);
                View line = m_info.findViewById(R.id.artist_line);
                textView = (TextView)m_info.findViewById(R.id.artist_text);
                if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_info.findViewById(R.id.album_heading);
                line = m_info.findViewById(R.id.album_line);
                textView = (TextView)m_info.findViewById(R.id.album_text);
                if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_info.findViewById(R.id.year_heading);
                line = m_info.findViewById(R.id.year_line);
                textView = (TextView)m_info.findViewById(R.id.year_text);
                if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_info.findViewById(R.id.shoutcast_heading);
                line = m_info.findViewById(R.id.shoutcast_line);
                textView = (TextView)m_info.findViewById(R.id.shoutcast_text);
                if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_info.findViewById(R.id.description_heading);
                line = m_info.findViewById(R.id.description_line);
                textView = (TextView)m_info.findViewById(R.id.description_text);
                if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)m_info.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling right away would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, m_trackInfoTextScrollPos);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem selectedItem = m_trackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // A live stream whose URI already gave no information skips the network and
                    // shows the item's own data at once.
                    if (hasNewTrackHtml(selectedItem.uri)) {
                        m_trackInfoItem = selectedItem;

                        StreamInfoTask2.DownloadListener completionListener =
                            new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                // remember streams whose status page gave no usable information
                                if (info == null || info == TrackInfo2.empty()) {
                                    m_lastHtml = selectedItem.uri;
                                }
                                showTrackInfo(selectedItem, info);
                            }

                            // A status page that fails also comes to onResolved, as TrackInfo2.empty().
                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(completionListener);
                        m_metadataTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    } else {
                        showTrackInfo(selectedItem, TrackInfo2.empty());
                    }
                } else {
                    m_trackInfoItem = selectedItem;

                    TrackInfoCallback metadataListener =
                        new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            m_metadataTask = null;
                            m_trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        // An empty tag title falls back to the playlist item's
                                        // title; missing tags leave album, artist and year empty.
                                        m_trackInfoTitle = (tags != null && tags.title.length() > 0)
                                            ? tags.title : selectedItem.title;
                                        m_trackInfoAlbum = tags != null ? tags.album : "";
                                        m_trackInfoArtist = tags != null ? tags.artist : "";
                                        m_trackInfoYear = tags != null ? tags.year : "";
                                        m_trackInfoShoutcast = "";
                                        m_trackInfoDescription = selectedItem.description;
                                        m_trackInfoTextScrollPos = 0;
                                        m_isShowingTrackInfo = true;
                                        showDialog(DIALOG_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        m_metadataTask = task;
                        try {
                            String path = selectedItem.uri;
                            // A non-empty playlist folder is put in front of the asset path; for
                            // example, folder F and file a.mp3 give F/a.mp3.
                            String folder = m_playlist != null ? m_playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            m_metadataTask = null;
                            m_trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(metadataListener);
                        m_metadataTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * On return from the write-settings screen, the result code is ignored and canWriteSettings
     * checks again. If access is now granted and a request is pending, the flow continues to the
     * storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case ACTIVITYRESULT_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (m_playbackReqCode != -1 && m_pendingTrack != -1)
                    requestStoragePermissionThenSet(m_playbackReqCode, m_pendingTrack);
            }
            else
            {
                m_playbackReqCode = -1;
                m_pendingTrack = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the path the service
     * maps it to.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return m_audioCacheService != null && path != null && path.length() > 0 &&
               new File(m_audioCacheService.getPath(path)).exists();
    }

    /**
     * Reconciles each track's cache record on a background thread. It checks the files on disk and
     * the service's playback state, and returns whether anything changed. onPostExecute then
     * redraws the rows. The activity reference is set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio442504 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the rows untouched.
            if (!isCancelled() && changed)
            {
                if (activity.m_playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.m_playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] voids)
        {
            boolean changed = false;

            if (activity.m_playlist != null && activity.m_audioCacheService != null)
            {
                boolean canDeleteFromCache = CacheSettings.isAvailable();
                boolean autoDownloadPinned = CacheSettings.isAutoDownloadEnabled();

                if (activity.m_audioService != null)
                {
                    boolean playingCurrentList = activity.m_playlist.matches(
                                                 activity.m_audioService.getPlaylist());
                    // The service's current item is used only when the service plays this list;
                    // otherwise AudioItem.empty() is compared for every row.
                    AudioItem curItem = playingCurrentList ? activity.m_audioService.getCurrentItem()
                                                           : AudioItem.empty();

                    int length = activity.m_playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.m_playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurItem = audioItem.isSameTrack(curItem);
                        if (activity.m_audioCacheService.isTracked(uri))
                        {
                            CacheItem item = activity.m_audioCacheService.getItem(uri);
                            // A flagged record stays flagged only while deletion is allowed and
                            // its file exists. An unflagged DOWNLOADED record is flagged under the
                            // same conditions, or reset to NONE otherwise. For example, a
                            // DOWNLOADED file removed from disk becomes NONE and the row is
                            // redrawn.
                            if (item.flagged)
                            {
                                if (!(canDeleteFromCache && activity.isCachedFileAvailable(item.path)))
                                {
                                    activity.m_audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (canDeleteFromCache && activity.isCachedFileAvailable(item.path))
                                    activity.m_audioCacheService.setFlagged(uri, true);
                                else
                                    activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued tracks start downloading when auto-download is on, but only
                            // if they are cacheable and not live streams.
                            if (autoDownloadPinned && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.m_audioCacheService.download(audioItem.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                // A track marked PLAYING or STREAMING that is no longer the
                                // service's current track in this list is set to STOPPED.
                                if (!playingCurrentList || !isCurItem)
                                {
                                    activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Runs after the reset above, so the current track ends with the live
                        // state: streaming, playing or paused.
                        if (playingCurrentList && isCurItem)
                        {
                            if (activity.m_audioService.isPlaying())
                            {
                                if (activity.m_audioService.isStreaming())
                                    activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.m_audioService.isPaused())
                            {
                                activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run; playing and queued
                    // states are left as they are.
                    int length = activity.m_playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.m_playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.m_audioCacheService.isTracked(uri))
                        {
                            CacheItem item = activity.m_audioCacheService.getItem(uri);

                            if (item.flagged)
                            {
                                if (!(canDeleteFromCache && activity.isCachedFileAvailable(item.path)))
                                {
                                    activity.m_audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (canDeleteFromCache && activity.isCachedFileAvailable(item.path))
                                    activity.m_audioCacheService.setFlagged(uri, true);
                                else
                                    activity.m_audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.m_playlist != null)
            {
                AudioCacheService service = activity.m_audioCacheService;
            }

            // Boxed so onPostExecute can cast the raw AsyncTask result back to Boolean.
            return new Boolean(changed);
        }
    }
}
