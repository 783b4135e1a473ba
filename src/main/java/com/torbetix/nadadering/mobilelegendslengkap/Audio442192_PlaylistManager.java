/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-process listeners as local broadcasts. A LOAD reads a saved playlist
 * and accepts it only if it is fresh enough. An EXPAND adds tracks from string-array resources to
 * the current playlist and can save the result. A SAVE writes the current playlist to a file. The
 * loaded or expanded playlist is kept in a static field that other code reads and writes through
 * the static accessors. Every status change is also written to shared preferences so the static
 * status queries work without a service instance. A CANCEL intent is acted on at once from the
 * main thread by flagging the running loader or expander.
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

public class Audio442192_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * so it is volatile to make the write visible across threads.
   */
  private volatile boolean cancelled = false;
  /**
   * Holds the last value passed to setStatus; broadcastError reads it to fill the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel the
   * expansion that is running on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Replaced by each load and each save, so a cancel only reaches the most recent one.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and is shared with callers of the accessors
   * below; it changes only after a load or an expand succeeds.
   */
  private static Playlist currentPlaylist;

  public Audio442192_PlaylistManager()
  {
    super("Audio442192_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The LOAD, EXPAND, SAVE and CANCEL actions and all broadcast actions in this class start with
   * this string; the extra keys do not.
   */
  public static String getActionPrefix()
  {
    return "com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every result and error is sent through this
    // in-process broadcaster.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // cancel current loading unless a save is in progress
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null)
      {
        if (playlistLoader.isPending() || playlistLoader.isRunning())
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
      {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // even while the worker is busy. The intent is still passed to super and later reaches
    // onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null)
      {
        // cancel playlist loading
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null)
      {
        // cancel playlist expansion
        playlistExpander.cancel();
      }
      // we are done
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        // an action to load a playlist
        final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
        // If the extra is absent, the maximum age defaults to 86400000 ms, which is one day.
        final long maxAgeMilliSecs = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
          // This check comes after loadPlaylist returns because a CANCEL can arrive from the main
          // thread while the load is in progress.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            // loading/expanding playlist cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (newPlaylist != null)
            {
              // playlist loaded
              if (newPlaylist != null)
              {
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new one.
                currentPlaylist = newPlaylist;
                msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
                msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(msgIntent);
              }
            }
            else
            {
              Intent msgIntent = new Intent();
              msgIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // A null playlist carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
              // or ERROR_LOADING.
              msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
              msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(msgIntent);
            }
          }
        }
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // an action to expand a previously loaded playlist
        Playlist newPlaylist = null;
        Playlist oldPlaylist = null;
        oldPlaylist = currentPlaylist;
        String playlistId = null;
        if (oldPlaylist != null)
        {
          playlistId = oldPlaylist.id;

          // Each resource id defaults to 0 when its extra is missing, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist, so callers must supply all
          // four ids.
          int filesId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
          // The boolean extra is ignored only for an empty filename. A null filename passes this
          // test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            // expand cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else
          {
            if (oldPlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                // The expander is assigned to the field before its work starts, so a CANCEL can
                // reach it during addTracks or build.
                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                if (playlistExpander != null)
                {
                  String[] fileNames = res.getStringArray(filesId);
                  String[] trackTitles = res.getStringArray(titlesId);
                  String[] trackDescs = res.getStringArray(descriptionsId);
                  String[] trackTypes = res.getStringArray(trackTypesId);
                  // The title, category, description and info are copied from the old playlist so
                  // the expanded playlist keeps its metadata.
                  playlistExpander.title = oldPlaylist.title;
                  playlistExpander.category = oldPlaylist.category;
                  playlistExpander.description = oldPlaylist.description;
                  playlistExpander.info = oldPlaylist.info;

                  // The four arrays are passed together in matching order.
                  newPlaylist = playlistExpander.addTracks(fileNames, trackTitles, trackDescs, trackTypes).build();
                }
              }
            }
          }

          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            // playlist expansion cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (newPlaylist != null)
            {
              // playlist expanded
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the old playlist while currentPlaylist still points to it;
              // the field is replaced just below.
              AudioService.onPlaylistExpanded(oldPlaylist);
              if (newPlaylist != null)
              {
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(msgIntent);
              }
              if (saveAfterExpanding)
              {
                // save the expanded playlist
                savePlaylist(newPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.SAVE".equals(action))
      {
        // The status is set to SAVING first so that onDestroy will not cancel the loader that
        // savePlaylist creates.
        setStatus(PlaylistStatus.SAVING);
        // an action to save the current playlist
        Playlist oldPlaylist = currentPlaylist;
        final String filename = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
        savePlaylist(oldPlaylist, filename);
      }
      else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.CANCEL".equals(action))
      {
        // handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The new loader is stored in the field before loading so that a CANCEL arriving mid-load
    // flags this loader.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The time is taken before the read, so the time the read takes does not count toward the
        // playlist's age.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          // playlist read
          Playlist newPlaylist = null;
          long ageMillis = currentTimeMillis - playlistLoader.timestamp;
          // A maxAgeMillis of zero or less accepts any age. Otherwise the age must be within 0 and
          // maxAgeMillis. For example, with maxAgeMillis 86400000 and a timestamp 1000 ms ago, the
          // age is 1000 and the playlist is fresh. A timestamp later than now gives a negative
          // age, which counts as stale.
          if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
          {
            // playlist is still current
            newPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
            return newPlaylist;
          }
          else
          {
            // playlist is stale
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // no saved playlist
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !("".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is built around the playlist to write it out. Because the status is SAVING,
      // onDestroy leaves this loader running.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent msgIntent = new Intent();
          msgIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.broadcast.PLAYLIST_SAVED");
          msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
          msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(msgIntent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        return;
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    // also update status in shared prefs
    SharedPreferences sp = getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status, so any component can query it without a reference to the service.
   * It returns UNKNOWN if no status has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // get status from shared prefs
    SharedPreferences sp = contextWrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS"))
    {
      // valueOf expects the stored string to be the name of a PlaylistStatus constant, as
      // setStatus writes it.
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.action.LOAD", null, context, Audio442192_PlaylistManager.class);
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
    intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent msgIntent = new Intent();
    msgIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442192.PlaylistManager.broadcast.ERROR");
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus before this method to report
    // the right reason.
    msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null)
    {
      msgIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(msgIntent);
  }

}
