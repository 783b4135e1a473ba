/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) on the IntentService worker thread, one queued intent at a time, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action, and loadPlaylist and savePlaylist
 * do the file work through a PlaylistLoader. Every step records its state with setStatus, which
 * also writes it to shared preferences so the static helpers can read it from other components.
 * The loaded or expanded playlist is kept in a static field shared by the whole process. A CANCEL
 * intent is handled on the main thread in onStartCommand, so it can stop a job already running on
 * the worker.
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

public class Audio442180_PlaylistManager extends IntentService {
   /**
    * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name,
    * so setStatus must run before them.
    */
   private volatile PlaylistStatus status;
   /**
    * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
    * cancelled from another thread.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
    * handled by a later instance.
    */
   private static Playlist currentPlaylist = null;

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public Audio442180_PlaylistManager() {
      super("Audio442180_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running load is marked cancelled, but while the status is SAVING the loader
      // is left alone so a save in progress is not cut off.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
         this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here rather than in onHandleIntent because IntentService queues intents, and a
      // CANCEL would otherwise wait behind the job it is meant to stop.
      if(intent != null && "com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistStore != null) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit defaults to 86,400,000 ms, which is 24 hours.
            // createLoadIntent passes 0 instead, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation can come from the flag, the loader or an expander, so all three are
               // checked after the load returns. Any of them sends CANCELLED_LOADING even if a
               // playlist was read.
               if(!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", fileName);
                        // Receivers get only the file name and id, and fetch the playlist itself
                        // through getCurrentPlaylist, which is set just above.
                        loadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  // A null playlist without cancellation sends NOT_LOADED, carrying the status
                  // loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, (String)null);
               return;
            }

            // A missing or empty file name is reported as ERROR_LOADING without trying to load.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, (String)null);
         } else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // The four resource ids default to 0 when their extras are absent.
               int filesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null file name still sets the flag here, but savePlaylist then rejects it and
               // reports ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               // A CANCEL received before this point stops the expansion before any resources are
               // read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // The current playlist's metadata is copied onto the expander before
                        // build, next to its id and name given in the constructor.
                        playlistExpander.category = current.category;
                        playlistExpander.author = current.author;
                        playlistExpander.description = current.description;
                        playlistExpander.origin = current.origin;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Checked after build, so an expansion cancelled while it was building is reported
               // as CANCELLED_EXPANDING even when build returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the playlist from before expansion, since
                  // currentPlaylist is replaced only further down.
                  AudioService.onPlaylistExpanded(current);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     setCurrentPlaylist(expanded);
                     expandedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED one.
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // Reached only when no playlist has been loaded or expanded yet, so the error carries
            // neither a file name nor a playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, (String)null);
         } else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing file name ends in ERROR_SAVING inside
            // savePlaylist.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME"));
            return;
         } else if("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.CANCEL".equals(action)) {
            // The cancel work was already done in onStartCommand, so the queued copy of the intent
            // does nothing.
            return;
         }
      }

   }

   // A positive maxAgeMillis marks playlists older than that as stale instead of returning them.
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistStore = new Playlist.PlaylistLoader();
      if(this.playlistStore != null) {
         try {
            // The time is taken before the read, so the age is measured from when loading began.
            // For example, with a limit of 86,400,000 ms and a file timestamp 25 hours old, the
            // age is 90,000,000 ms, so the status becomes STALE and null is returned. A timestamp
            // in the future gives a negative age and is also stale.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, fileName);
            // On a cancelled or failed read this returns null. A failed read sets ERROR_LOADING.
            if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
               long age = now - this.playlistStore.timestamp;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistStore.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist only when it is fresh, before
                  // onHandleIntent sends the broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if(this.playlistStore.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separate from other read errors, and no
            // stack trace is printed.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The new loader wraps the playlist and replaces playlistStore, so onDestroy sees status
         // SAVING and leaves it running.
         this.playlistStore = new Playlist.PlaylistLoader(playlist);
         if(this.playlistStore == null) {
            return;
         }

         try {
            this.playlistStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
   }

   // The status is also persisted so that other components can query it.
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      // Mode 0 is MODE_PRIVATE. The file name must match the one in getStatus, or the helpers read
      // an empty store and report UNKNOWN.
      SharedPreferences preferences = this.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously on the worker thread, so the new status can be read by
            // the time setStatus returns.
            editor.commit();
         }
      }

   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         // The stored enum name is turned back into a constant with valueOf. When nothing has been
         // stored yet, the result stays UNKNOWN.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Reads the persisted status, so it works without a reference to a running service instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.action.LOAD", null, context, Audio442180_PlaylistManager.class);
      intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", fileName);
      // A maximum age of 0 skips the staleness check in loadPlaylist, so a playlist loaded through
      // this intent is returned however old it is.
      intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The status sent is whatever setStatus stored last, so callers set the error status first. The
    * file name and playlist id are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * All action and broadcast names in this class begin with this prefix, but the extra keys use a
    * different prefix.
    */
   public static String getActionPrefix() {
      return "com.torbetix.nadadering.mobilelegendslengkap.Audio442180.PlaylistManager.";
   }
}
