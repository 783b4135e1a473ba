/*
 * Runs playlist loading, expansion and saving as queued background requests, records each step's
 * status in shared preferences and reports outcomes through in-process local broadcasts. Callers
 * start the service with a LOAD, EXPAND, SAVE or CANCEL action. onStartCommand handles
 * cancellation at once on the main thread, while onHandleIntent works through the other actions
 * one at a time on the worker thread. A successful load or expansion stores its result in the
 * static current playlist, which a later EXPAND uses as its stub and a later SAVE writes out, so a
 * playlist must be loaded or set before either of those. Other components read the persisted
 * status through getStatus and its helpers without talking to the service.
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

public class Audio442215_PlaylistManager extends IntentService {
	public Audio442215_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio442215_PlaylistManager");
	}

	private static final String PLAYLIST_MANAGER = "PlaylistManager";
	/**
	 * Preferences file holding the single "STATUS" key, written by setStatus and read by the
	 * static getStatus helpers.
	 */
	private static final String PREFERENCES_NAME = "com.torbetix.nadadering.mobilelegendslengkap.Audio442215.PlaylistManager";

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
	 * main thread, mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistfile;
	private volatile Playlist.PlaylistExpander playlistexpander;
	/**
	 * Static, so it outlives any one service instance; it is set by the loaded and expanded
	 * broadcasts or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared, so a LOAD handled afterwards by this
	 * instance ends as CANCELLED_LOADING, and an EXPAND with a stub ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		// PLAYLIST_MANAGER is a compile-time constant, so the prefix is complete even while the
		// static fields below are still being initialised.
		return "com.torbetix.nadadering.mobilelegendslengkap.Audio442215." + PLAYLIST_MANAGER + ".";
	}

	/**
	 * ACTION_LOAD is the only public action; createLoadIntent builds an intent for it.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String PLAYLIST_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

	/**
	 * Every broadcast is sent through LocalBroadcastManager with category DEFAULT, so receivers
	 * must be registered within this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		Audio442215_PlaylistManager.currentPlaylist = theCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio442215_PlaylistManager.currentPlaylist;
	}


	@Override public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast method sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	} // end method onCreate


	@Override public void onDestroy() {
		/*
		 *	Cancelar o playlistfile e o playlistexpander,
		 *	pois o serviço está a ser destruído.
		 */

		if (status != PlaylistStatus.SAVING) { // no caso de se estar a guardar a playlist, deixar terminar
			// The loader is only flagged; loadPlaylist checks isCancelled after load returns and
			// then gives back null.
			if (playlistfile != null && (playlistfile.isPending() ||
					playlistfile.isRunning())) {
				playlistfile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled even while saving, since only the loader is spared in that
		// state.
		if (playlistexpander != null && (playlistexpander.isPending() ||
				playlistexpander.isRunning())) {
			playlistexpander.cancel();
		}

		super.onDestroy();
	} // end method onDestroy


	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy with an earlier request instead of waiting behind
		// it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			/*
			 * Cancelar o playlistfile e o playlistexpander;
			 * a variável 'cancelled' impede outra acção futura.
			 */
			if (playlistfile != null) {
				playlistfile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistexpander != null) {
				playlistexpander.cancel();
			}

			// The CANCEL intent is still passed to super below and queued; onHandleIntent ignores
			// it when it arrives.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	} // end method onStartCommand


	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				final long MAX_AGE_MILLISECS =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);	// 24 horas por omissão

				// não correr se o nome do ficheiro for null ou vazio
				if (FILENAME == null || "".equals(FILENAME)) {
					// The error broadcast carries status ERROR_LOADING, and no filename extra when
					// the name is null.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(FILENAME);
					return;
				}

				// A null result covers stale, missing and failed files; the status set inside
				// loadPlaylist tells them apart in the broadcast.
				Playlist thePlaylist = this.loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

				// descobrir se houve uma chamada para cancelar, caso contrário fazer broadcast do resultado
				if (cancelled || (playlistfile != null && playlistfile.isCancelled()) || (playlistexpander != null && playlistexpander.isCancelled())) {
					// Checked after loading so that a cancel arriving on the main thread during
					// the load is reported as cancelled rather than as a normal result.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(FILENAME);
					return;
				}

				if (thePlaylist != null) {
					this.broadcastPlaylistLoaded(FILENAME, thePlaylist);
				} else {
					this.broadcastPlaylistNotLoaded(FILENAME);
				}
			} // end check action LOAD
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The stub is whatever a previous load or expansion left in the static field; null
				// means nothing was loaded, so the error carries neither filename nor ID.
				Playlist theStubPlaylist = this.currentPlaylist;
				String playlistid = null;
				if (theStubPlaylist != null) {
					playlistid = theStubPlaylist.id;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				// An absent extra yields 0, which is passed straight to getStringArray below.
				final int FILENAMES_ARRAY_RESID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int TITLES_ARRAY_RESID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_ARRAY_RESID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPE_ARRAY_RESID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// A null FILENAME passes the empty-string test, so saving is still attempted;
				// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
				final boolean SAVE_FLAG = !"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


				Playlist thePlaylist = null;
				// A CANCEL received earlier stops the expansion before any resources are read.
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, theStubPlaylist.id);
					return;
				} else if (theStubPlaylist != null) {
					Resources theRes = this.getResources();
					if (theRes != null) {
						// The expander starts from the stub's id and language, and the four fields
						// copied below carry the stub's remaining properties into the expanded
						// playlist.
						this.playlistexpander = new Playlist.PlaylistExpander(theStubPlaylist.id, theStubPlaylist.language);
						if (this.playlistexpander != null) {
							// usar os IDs de recurso recebidos para obter estes arrays
							final String[] NA_FILENAMES = theRes.getStringArray(FILENAMES_ARRAY_RESID);
							final String[] NA_TITLES = theRes.getStringArray(TITLES_ARRAY_RESID);
							final String[] NA_DESCRIPTIONS = theRes.getStringArray(DESCRIPTIONS_ARRAY_RESID);
							final String[] NA_TRACK_TYPE = theRes.getStringArray(TRACK_TYPE_ARRAY_RESID);

							playlistexpander.singer = theStubPlaylist.singer;
							playlistexpander.path = theStubPlaylist.path;
							playlistexpander.locale = theStubPlaylist.locale;
							playlistexpander.baseFileName = theStubPlaylist.baseFileName;

							// The four arrays are handed to addTracks in filename, title,
							// description, track-type order, and build returns the expanded
							// playlist or null.
							thePlaylist = playlistexpander.addTracks(NA_FILENAMES, NA_TITLES, NA_DESCRIPTIONS, NA_TRACK_TYPE).build();
						}
					}
				}

				// Checked after build because a CANCEL handled on the main thread can flag the
				// expander while addTracks or build is running.
				if (playlistexpander != null && playlistexpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistid);
					return;	// então, sair
				}

				if (thePlaylist != null) {
					// AudioService is notified with the stub before the broadcast below replaces
					// the static current playlist with the expanded one.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(theStubPlaylist);

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistid);
					return;	// então, sair
				}

				if (thePlaylist != null) {
					this.broadcastPlaylistExpanded(thePlaylist);
				}

				// Saving runs on the same worker thread right after expansion, so status moves
				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (SAVE_FLAG) {
					this.savePlaylist(thePlaylist, FILENAME);
				}
			} // end check action EXPAND
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is currently stored in the static field; a null
				// playlist or missing name ends as ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// não fazer nada aqui, porque o cancelamento já é tratado em onStartCommand
			}
		} // end check intent null
	} // end method onHandleIntent


	/**
	 * Replaces the loader field first, so onStartCommand and onDestroy cancel this load; the
	 * result is non-null only when the file loads without failure, is not cancelled and passes the
	 * freshness check.
	 */
	private Playlist loadPlaylist(String theFileName, long maxAgeMillisecs) {
		this.playlistfile = new Playlist.PlaylistLoader();
		Playlist result = null;
		long startTime = 0;

		if (this.playlistfile != null) {
			// para saber quando a obtenção começou
			long theTime = System.currentTimeMillis();
			
			try {
				// carregar o ficheiro da playlist
				playlistfile.load(this, theFileName);

				// não devolver nada se a tarefa foi cancelada
				if (playlistfile.isCancelled()) return null;

				// e não devolver nada se houve erro
				if (playlistfile.hasFailed()) { this.setStatus(PlaylistStatus.ERROR_LOADING); return null; }

				startTime = theTime;
				// For example, with the default maxAgeMillisecs of 86400000 and a file timestamp
				// 90000000 ms before theTime, age is 90000000, above the limit, so the playlist is
				// STALE.
				long age = startTime - playlistfile.timestamp;

				/* Verificar se a playlist é fresca; se for negativa ou
				 * mais antiga do que o permitido, é "stale"
				 */
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// A stale or future-dated file gives a null result, so onHandleIntent
					// broadcasts PLAYLIST_NOT_LOADED with status STALE; a maxAgeMillisecs of 0 or
					// less skips this test entirely.
					this.setStatus(PlaylistStatus.STALE);

				} else {
					// carregar a playlist
					result = playlistfile.getPlaylist(this);
					// FRESH is recorded before AudioService is told, and onHandleIntent then
					// broadcasts the result and stores it as the current playlist.
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than an error; the caller then
				// sends PLAYLIST_NOT_LOADED.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // end if not null

		return result;
	} // end method loadPlaylist


	/**
	 * Guardar a playlist
	 */
	private void savePlaylist(Playlist theCurrentPlaylist, String theFileName) {
		// Both a playlist and a non-empty name are required; otherwise nothing is written and an
		// ERROR_SAVING broadcast is sent with whatever name was given.
		if (theCurrentPlaylist != null && theFileName != null &&
				!"".equals(theFileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the field, so onDestroy sees this
			// loader while status is SAVING and leaves it running.
			this.playlistfile = new Playlist.PlaylistLoader(theCurrentPlaylist);
			if (playlistfile != null) {
				// início da tarefa
				try {
					playlistfile.save(this, theFileName);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(theFileName);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(theFileName);
				}
			}	// end if playlistfile not null
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(theFileName);
		}
	} // end method savePlaylist


	/**
	 * Definir o estado e guardá-lo nas preferências partilhadas.
	 * @param aStatus
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field feeds the status extra of the error and not-loaded broadcasts, while the
		// preference lets other components read it through getStatus.
		status = aStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		}
	} // end method setStatus


	/**
	 * Reads the persisted value, so it answers even when no service instance is running; UNKNOWN
	 * is returned when the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper theContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = theContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			if (prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	} // end method getStatus


	static boolean isExpanding(ContextWrapper theContext) {
		return getStatus(theContext) == PlaylistStatus.EXPANDING;
	} // end method isExpanding


	/**
	 * These helpers reflect only the last persisted status, which can stay at LOADING or EXPANDING
	 * if the service is stopped before a later status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	} // end method isLoadingOrExpanding


	static boolean isSavingOrExpanding(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	} // end method isSavingOrExpanding


	/**
	 * Criar um Intent para carregar a playlist, sem limite de idade
	 */
	static Intent createLoadIntent(Context aContext, String theFileName) {
		Intent answer = new Intent(ACTION_LOAD, null, aContext, Audio442215_PlaylistManager.class);
		answer.putExtra(EXTRA_FILENAME, theFileName);
		// An age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so any file that loads
		// counts as FRESH.
		answer.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return answer;
	}


	private void broadcastError(String theFileName) {
		this.broadcastError(theFileName, null);
	}

	/**
	 * The current status is always included; filename and playlist ID are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String theFileName, String thePlaylistID) {
		Intent anIntent = new Intent();
		anIntent.setAction(BROADCAST_ERROR);
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		anIntent.putExtra(EXTRA_STATUS, status.name());	// enviar o estado actual
		if (theFileName != null) {
			anIntent.putExtra(EXTRA_FILENAME, theFileName);
		}

		if (thePlaylistID != null) {
			anIntent.putExtra(PLAYLIST_ID, thePlaylistID);
		}

		broadcaster.sendBroadcast(anIntent);
	}


	private void broadcastPlaylistLoaded(String theFileName, Playlist thePlaylist) {
		if (thePlaylist != null) {
			Intent anIntent = new Intent();
			anIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			anIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the stub for the next EXPAND and the playlist
			// written by the next SAVE.
			this.currentPlaylist = thePlaylist;

			anIntent.putExtra(EXTRA_FILENAME, theFileName);	// incluir o nome do ficheiro
			anIntent.putExtra(PLAYLIST_ID, thePlaylist.id);			// incluir o ID

			broadcaster.sendBroadcast(anIntent);
		}
	}


	private void broadcastPlaylistNotLoaded(String theFileName) {
		Intent anIntent = new Intent();
		anIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, since all three
		// arrive under this one action.
		anIntent.putExtra(EXTRA_STATUS, status.name());	// enviar o estado actual
		anIntent.putExtra(EXTRA_FILENAME, theFileName);	// incluir o nome do ficheiro
		broadcaster.sendBroadcast(anIntent);
	}


	private void broadcastPlaylistExpanded(Playlist theExpandedPlaylist) {
		if (theExpandedPlaylist != null) {
			Intent anIntent = new Intent();
			anIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			anIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the stub, so a later SAVE writes the expanded tracks.
			this.currentPlaylist = theExpandedPlaylist;

			anIntent.putExtra(PLAYLIST_ID, theExpandedPlaylist.id);			// incluir o ID

			broadcaster.sendBroadcast(anIntent);
		}
	}


	private void broadcastPlaylistSaved(String theFileName) {
		// A null name sends nothing.
		if (theFileName != null) {
			Intent anIntent = new Intent();
			anIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			anIntent.addCategory(Intent.CATEGORY_DEFAULT);
			anIntent.putExtra(EXTRA_FILENAME, theFileName);	// incluir o nome do ficheiro
			broadcaster.sendBroadcast(anIntent);
		}
	}


}
