/*
 * Runs playback of one playlist at a time. Screens bind through ServiceBinder to hand over the
 * playlist and read state, and send actions that arrive in onStartCommand. play releases the old
 * MediaPlayer, picks the data source and prepares asynchronously. onPrepared then starts playback,
 * onCompletion advances in the playlist's order, and onError goes through fail to a stop. Every
 * state change passes through setState, which mirrors it into the playlist, broadcasts it and
 * updates or removes the foreground notification. Static hooks let playlist managers hand a
 * freshly loaded playlist to a PLAY request that is waiting for it.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. Screens bind to it, hand it their playlist and start it with its actions; it
 * plays the playlist's tracks with a MediaPlayer (an asset track from the playlist's folder, a cached
 * track from its cache file, any other from its URL), keeps a notification while a track is loaded,
 * and tells the screens what happens with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped always means the player is released. Preparing lasts from prepareAsync until
     * onPrepared or onError.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    // Actions accepted by this Service
    static final String ACTION_PLAY = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PAUSE";
    static final String ACTION_STOP = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.STOP";
    static final String ACTION_NEXT = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PREVIOUS";

    // Extras of the PLAY action
    public static final String EXTRA_TRACK_INDEX = "com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT";

    // Broadcasts produced by this Service, and their extras
    public static final String STATE_CHANGED_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED";
    public static final String ERROR_BROADCAST = "com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.torbetix.nadadering.mobilelegendslengkap.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE";

    /** The cache file the screens switch the audio cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The playlist a manager last read from its file, for the service to take up when it needs one. */
    private static volatile Playlist loadedPlaylist;
    /** The running service, for the managers' hooks; null when there is none. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    /**
     * onPlaylistLoaded posts through this handler, so playLoadedPlaylist changes the service's
     * fields on the main thread along with its other methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until release. It guards getCurrentPosition, getDuration and seekTo,
     * which need a prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Set while a PLAY request waits for its playlist's manager to load the playlist; a screen that
     * hands over its own playlist clears it.
     */
    private boolean autoPlay;
    /**
     * The waiting PLAY request's playlist id and track index. They are read only while autoPlay is
     * set.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A manager read a fresh playlist from its file; a PLAY request waiting for it plays it now. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Kept in a static field, so the posted runnable reads whichever playlist is newest when
        // it runs. With no running service, the playlist is only stored.
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist();
                }
            });
        }
    }

    /** A manager expanded this playlist: a copy of it read from the file is outdated now. */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Dropping the loaded copy keeps a later playLoadedPlaylist from playing the tracks as
        // they were before the expansion.
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the static hooks reach only a created, not yet
        // destroyed service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY with a track index resumes that track when it is the paused one, and plays it otherwise.
     * A PLAY that names a playlist the service does not hold and carries the playlist's load intent
     * has that playlist's manager load it first (see onPlaylistLoaded).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the index is the held playlist's current track, or 0 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The PLAY waits only when all three hold. For example, while playlist "a" is held, a
            // PLAY for "b" with a load intent waits, but a PLAY for "a" plays at once.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    // The request now waits until onPlaylistLoaded delivers a playlist with this
                    // id. If the intent was cancelled, there is nothing to wait for.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // Paused is reached only from Playing, so a player exists here and resumes from
                // where it stopped. Any other index restarts through play.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause in any other state, such as Preparing, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance(1);
        } else if (ACTION_PREVIOUS.equals(action)) {
            advance(-1);
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the static instance is cleared.
        release();
        instance = null;
        super.onDestroy();
    }

    private void playLoadedPlaylist() {
        Playlist loaded = loadedPlaylist;
        // Plays only while a request still waits for this id. A screen that called
        // setAutoPlay(false), or a second load after the first one played, is ignored.
        if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            // Cleared before play, so one load plays at most once.
            autoPlay = false;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    /** Makes the track at index the current one and prepares it; it starts once prepared. */
    private void play(int index) {
        // With no playlist or a bad index, nothing changes: the state and notification stay as
        // they were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The previous player is released before its replacement is built. This also resets
        // prepared, so position and duration read -1 until the new track is ready.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String title = currentItem.title;
        // A missing or empty title falls back to the uri. For example, title "" with uri "a.mp3"
        // shows "a.mp3".
        nowPlayingText = title != null && title.length() > 0 ? title : currentItem.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // openFd needs the asset stored uncompressed
                String folder = playlist.folder;
                // With folder "rock" and uri "a.mp3" this opens "rock/a.mp3". With no folder it
                // opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
                streaming = false;
            } else {
                String path = getCachedPath(currentItem);
                // A cached copy is used when there is one. Otherwise the track plays from its URL,
                // which is always the case for STREAM and EXPANDABLE because getCachedPath returns
                // a path only for REMOTE.
                streaming = path == null;
                player.setDataSource(streaming ? currentItem.uri : path);
            }
        } catch (IOException | IllegalArgumentException e) {
            // currentItem and nowPlayingText already name the failed track, so fail's message
            // names it. TRACK_CHANGED is never sent for it.
            fail();
            return;
        }

        // These go out before Preparing, so screens know the new track by the time the state
        // arrives.
        broadcast(new Intent(TRACK_CHANGED_BROADCAST));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        // The result arrives later as onPrepared or onError.
        player.prepareAsync();
    }

    /** The cached file of a cacheable track, or null when the audio cache holds none. */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // All three must hold: the track is REMOTE, a map is registered under CACHE_FILE, and its
        // entry is marked cached.
        if (item.isCacheable() && cache != null && cache.isStored(item.uri)) {
            String path = cache.getPath(item.uri);
            // The map can mark a track cached whose file is gone. The isFile check makes such a
            // track stream instead.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /**
     * NEXT (by 1), PREVIOUS (by -1) and a finished track go along the play order: repeat one stays on
     * the track, repeat all wraps round, repeat off stops after the last track and stays on the first.
     */
    private void advance(int by) {
        // An empty playlist stops the service rather than looping on nothing.
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        // With OFF and isAtEnd true in the direction of by, NEXT or a finished track stops, while
        // PREVIOUS falls through and replays the current track.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.isAtEnd(by)) {
            if (by > 0) {
                stop();
                return;
            }
        } else if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            if (by > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
        }
        // The chosen track always restarts through play; a set startPosition applies once it is
        // prepared.
        play(playlist.getCurrentIndex());
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state; screens still bound keep the service alive.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player exists, so the getters return -1 afterwards.
        prepared = false;
    }

    /** The track could not be opened or played: the player stops and the screens get the message. */
    private void fail() {
        // The message is built before stop. Screens then receive Stopped first and ERROR after it.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        broadcast(new Intent(ERROR_BROADCAST).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The start position is applied once and then reset, so the following tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    /** The playlist keeps the state too; screens save it with their list. */
    private void setState(PlaybackState newState) {
        state = newState;
        // Screens save the playlist with this state in it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Sent as the enum name, which receivers can turn back with PlaybackState.valueOf.
        broadcast(new Intent(STATE_CHANGED_BROADCAST).putExtra(EXTRA_STATE, newState.name()));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** While a track is loaded: the now-playing text; a tap opens the screen that owns the playlist. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Leaving the foreground also removes the notification.
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs on every update; creating a channel that already exists does not add a second
            // one.
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // Opens the owner's screen by class name with fromNotification set. NEW_TASK is needed
            // because the activity is started from a service.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras on each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current player is left alone. A loaded track keeps playing until the next play.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track plays from its URL, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared, so position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The track last made current, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Returns -1 whenever no track is prepared, so callers need not check the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Screens hear about a seek only when it happened; before onPrepared the call does
            // nothing.
            broadcast(new Intent(POSITION_CHANGED_BROADCAST).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when no playlist is held. A new mode applies from the next advance.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Passing false cancels a PLAY that is waiting for its playlist to load.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        // Screens read the action strings through these getters to build their start intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
