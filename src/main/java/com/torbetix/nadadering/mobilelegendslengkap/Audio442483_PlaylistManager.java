/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that callers and later requests share. Load
 * reads a file through a PlaylistLoader, checks its age, stores the result and broadcasts loaded,
 * not-loaded or error. Expand takes the stored playlist, adds tracks from four string-array
 * resources through a PlaylistExpander, replaces the stored playlist and can then save it. Each
 * status change is written to shared preferences, so the static query helpers work from other
 * components. Cancel requests act on the main thread through flags that the worker checks after
 * its long steps, and expand or save only have something to work on after a load succeeds.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442483_PlaylistManager extends IntentService {
  /**
   * Read on the main thread in onDestroy while the worker writes it, hence volatile; setStatus
   * also copies it to shared preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only from onStartCommand on the main thread, and only ever set to true here; the worker
   * checks it after a load and before building an expander.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so the cancel paths can reach the running loader. Each load and each save
   * replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio442483_PlaylistManager() {
    super("Audio442483_PlaylistManager");
  }

  // Loaded Playlist related
  private static Playlist loadedPlaylist;

  /**
   * Store loadedPlaylist in application memory.
   */
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
  /**
   * Returns null until a load succeeds; expand and save both start from this value.
   */
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result and error goes out through this local broadcast manager, so this must run
    // before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While SAVING, playlistLoader is the one savePlaylist created, so it is left alone. Otherwise
    // a running or pending load is marked CANCELLED by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request.
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stops the whole service, which makes onDestroy cancel the loader and expander again.
        stopSelf();
      }
    }
    // The cancel intent is still queued here, so it also reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    String filenameExtra;
    long maxAgeMillisExtra;
    Playlist loadedPlaylist, expandedPlaylist;
    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    boolean saveAfterExpandingExtra;
    Resources res;
    String files[], titles[], descriptions[], trackTypes[];

    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the default maximum age of one day applies. createLoadIntent
        // sends 0, which turns the age check off.
        maxAgeMillisExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_IN_MILLISECS);
        // A null or empty filename is rejected before any loader is created.
        if (filenameExtra == null || "".equals(filenameExtra)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filenameExtra, null);
          return;
        }
        loadedPlaylist = loadPlaylist(filenameExtra, maxAgeMillisExtra);
        // Checked after the load returns. Any of the three cancel signals gives CANCELLED_LOADING,
        // and a playlist that was read is then dropped without being stored.
        if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filenameExtra, null);
          return;
        }

        // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when load
        // reported failure without an exception.
        if (loadedPlaylist == null) {
          // Entire playlist load failed, might not exist
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent
              .putExtra(EXTRA_STATUS, status.name())
              .putExtra(EXTRA_FILENAME, filenameExtra);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        if (loadedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast, so a receiver can fetch it with
          // getLoadedPlaylist and match it by the id extra.
          Audio442483_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
          broadcastIntent
              .putExtra(EXTRA_FILENAME, filenameExtra)
              .putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand works on the stored playlist. With none stored, it ends at ERROR_EXPANDING with
        // neither a filename nor an id in the error broadcast.
        loadedPlaylist = Audio442483_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // The four resource ids default to 0, so callers must supply all four array ids for
          // getStringArray to find them.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A missing (null) filename still takes the boolean
          // extra, and savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpandingExtra = ("".equals(filenameExtra)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            expandedPlaylist = null;
            return;
          } else if (loadedPlaylist == null) {
            expandedPlaylist = null;
          } else {
            res = getResources();
            if (res != null) {
              // The expander starts from the id and name, then copies description, current index,
              // shuffle and repeat, so the built playlist keeps the stored playback state.
              playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              if (playlistExpander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.description = loadedPlaylist.description;
                playlistExpander.currentIndex = loadedPlaylist.currentIndex;
                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                    .build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          }
          // A cancel that arrives during addTracks shows up here, and the built playlist is
          // discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(loadedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio442483_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on the same worker thread, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpandingExtra) {
              savePlaylist(expandedPlaylist, filenameExtra);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, (String) null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is stored now. With none stored, or a null or empty filename,
        // the result is ERROR_SAVING.
        savePlaylist(Audio442483_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand()
      }
    }
  }

  /**
   * Load the playlist in Filename
   * @param filename name of the playlist file
   * @param maxAgeMillisecs If positive, only load the playlist if it is this recent in milliseconds.
   *                        Zero skips this check.
   * @return Complete playlist if no errors, otherwise null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;

    // Assigned to the field before loading, so a cancel from the main thread can reach this loader
    // while load() runs.
    playlistLoader = new Playlist.PlaylistLoader();
    long nowMillisecs = 0L;
    if (playlistLoader != null) {
      try {
        // The time is taken before the load starts, so the age check uses the moment the request
        // began.
        nowMillisecs = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled or failed loader returns null here without changing the status.
        if (playlistLoader == null || playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          return loadedPlaylist;
        }

        // Example with the default maximum: a timestamp two hours old gives 7,200,000 ms, which is
        // under 86,400,000, so the playlist is FRESH. A negative age, meaning a timestamp later
        // than now, counts as STALE. A maximum of 0 skips the check.
        long ageInMillisecs = nowMillisecs - playlistLoader.timestamp;
        if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          loadedPlaylist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only about fresh playlists; a stale one is neither built nor
          // returned.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException catch, since FileNotFoundException is a
        // subclass and would otherwise be handled as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // The playlist, or a filename that is null or empty, is rejected before any loader is made.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces playlistLoader with a writer for this playlist; that is why onDestroy skips
    // cancelling the loader while SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    } else {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        // Success returns here, so the code below runs only after an IOException.
        return;
      } catch (IOException ie) {
        ie.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    // Uses a private preferences file, and commit() writes it synchronously, so getStatus in other
    // components sees the new value once this returns.
    SharedPreferences preferences = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442483.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads preferences rather than the instance field, so it works from any ContextWrapper without
   * a reference to the service. It returns UNKNOWN when no status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442483.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    boolean expanding = getStatus(context) == PlaylistStatus.EXPANDING;

    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    boolean loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    return loading;
  }

  /**
   * EXPANDING counts here too, because an expand request may end by saving.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    boolean saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    return saving;
  }

  /**
   * The maximum age of 0 turns the age check off, so a saved playlist loads whatever its
   * timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio442483_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The status extra is the current field value, so callers set the status before calling this.
   * Null filename or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }
  /**
   * All action and broadcast names share this prefix; the extras use a separate prefix.
   */
  private static final String ACTION_PREFIX = "com.torbetix.nadadering.mobilelegendslengkap.Audio442483.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, the default maximum age for a load.
   */
  public static final long EXPIRY_IN_MILLISECS = 1000L * 60L * 60L * 24L;
  public static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
