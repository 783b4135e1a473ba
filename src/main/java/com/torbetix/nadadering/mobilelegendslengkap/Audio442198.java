/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and system sounds through SetRingtoneService. The
 * playlist is either built at once from four string-array resources or, when Playlist.isExpandable
 * says so, requested from Audio442198_PlaylistManager. The manager's load and expand results come
 * back as local broadcasts, and the list itself is read from the manager's static current
 * playlist. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them, so service and broadcast callbacks arrive between those two calls. Playback
 * changes are mirrored by syncPlayerUi into the seek bar, time labels, title and play/pause
 * buttons, while the `playlist` field and the service's playlist are reconciled so the service
 * keeps its current track when this screen gets a new list object.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu are all dispatched
 * here.
 */
public class Audio442198 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Replaced with a new task on each cache service connection, and cancelled and cleared in
	 * onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private RecyclerView recyclerView;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll view position while the dialog is showing.
	 */
	private View trackInfoView;
	private Playlist playlist;
	private LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;

	/**
	 * Scroll offset of the track info text, saved under "TrackInfoScrollY" and re-applied after
	 * layout by onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the five sections of the track info dialog; onPrepareDialog hides the heading, rule
	 * and text of any section whose string is null or empty, and all five survive recreation
	 * through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to
	 * start the fetch, both showTrackInfo methods clear it, and it is saved under
	 * "GettingTrackInfo" so a recreated activity still knows about the request.
	 */
	AudioItem pendingTrack;
	/**
	 * Whichever info task is running for pendingTrack, kept so the progress dialog's cancel
	 * listener and onDestroy can cancel it.
	 */
	MetadataTask metadataTask;

	/**
	 * Uri of the last live stream whose statistics lookup reported error -3 or -1; isNewHtml
	 * compares against it, so that stream is shown with empty statistics instead of being queried
	 * again. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel clears it; it decides
	 * whether onSaveInstanceState records the scroll position and whether onCreate loads the
	 * playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true the list
	 * comes from the playlist manager service, the refresh action is offered, and onStop and
	 * onRestart save or reload through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are present;
	 * refreshPlaylistAdapter and onServiceConnected clear it when they run with both present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set only for an expandable playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing. Several
	 * handlers compare it with the no_track string to decide whether the title may be overwritten
	 * or cleared.
	 */
	private String statusText;

	private static boolean ready = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static ParentResolver activityHelper = new ParentResolver();

	/**
	 * -1 means not yet chosen; onCreate fills it from AppUtils.getStationId, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * ARGB color with alpha 0xdf over white, used for the play, pause, prev and next icons and the
	 * title and time text until applyToolbarColors replaces it.
	 */
	private int toolbarTint = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off; applyToolbarColors derives it
	 * from the theme's secondary color when a toolbar theme is set.
	 */
	private int toolbarTintInactive = 0xdfffffff;
	/**
	 * Background for the music controls bar, taken from the toolbar swatch when one is reported.
	 */
	private int toolbarColor;

	/**
	 * Display rotation captured near the end of onCreate; stays -1 when no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
	 * none, and it returns to -1 once consumed so a later refresh does not play it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True between onServiceConnected and the unbind in onStop or a disconnect. bindingRequested
	 * covers the gap after bindService before the connection arrives, so onStart does not bind
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Null until the binding connects and again after onDestroy; uses check for null because
	 * broadcasts, clicks and menu actions can arrive before the connection.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache binding connects; cacheBound tracks that binding.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Feature switches, all true here. Each gates both its context menu entry and its handler, and
	 * shareMenuEnabled decides whether the share item is pinned in the toolbar or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ActionTask serviceCacheTask;

	/**
	 * Carries a system sound request across the permission dialogs: the request type (1 ringtone,
	 * 2 notification, 3 alarm) and the playlist index. Both return to -1 once the request
	 * finishes, is denied or is cancelled, and onActivityResult only resumes when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionCode = -1;

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; both outcomes are
	 * accepted without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No UI feedback necessary
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR".equals(action))
			{
				// No UI feedback necessary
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
	 * Turns AudioService broadcasts into updates of the seek bar, time labels, title, play/pause
	 * buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Skip events while the service isn't playing this playlist.
			if (!isPlayingPlaylist())
			{
				// Events about another playlist would otherwise overwrite this screen's controls
				// with that playlist's progress and title.
				return;
			}

			if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.STATE");
				intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that matches no
				// PlaybackState and NullPointerException for a missing extra, so the STATE extra
				// must carry a constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Stopped:
						{
							// seekBar is cleared in onStop, so it is looked up again before being
							// reset.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							setPlayButtonsVisible(false);
							stopTimeBlink();
							// The title is emptied only when it shows something other than the
							// no_track message, so that message stays visible after a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						}
						break;

					case Preparing:
						{
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							// Passing true shows the pause button as soon as preparation starts,
							// since setPlayButtonsVisible also requires this playlist to be the
							// service's.
							setPlayButtonsVisible(true);
							stopTimeBlink();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;

					case Playing:
						{
							// syncPlayerUi reads duration, position and title from the service and
							// schedules progressUpdater, which ticks every second while playing.
							syncPlayerUi();
							setPlayButtonsVisible(true);
							stopTimeBlink();
						}
						break;

					case Paused:
						{
							// The play button returns and the current time blinks until playback
							// resumes or stops.
							setPlayButtonsVisible(false);
							if (blinkTimer != null) blinkTimer.start();
						}
						break;
				}

				// Repaint the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows draw per-track playback and cache state, so each state change repaints the
				// whole list.
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Same units as getDuration, which syncPlayerUi uses as the seek bar maximum,
					// so the value can be set as progress directly.
					int seekPosition = intent.getIntExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track message. Non-empty text is blanked
				// while the service is stopped and the title is not already no_track; for example,
				// with the service Stopped and statusText "Song A", an incoming "Song B" sets the
				// title to "".
				if (text != null && text.length() != 0)
				{
					// Keep the "No track selected" message once the player has stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				}

				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Handles the outcome of LOAD and EXPAND requests sent to Audio442198_PlaylistManager; the
	 * playlist itself is read from the manager's static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it compares the service's list with
				// the list this screen showed until now: true when the service has no list or
				// holds that old list.
				boolean shouldSyncAudioService = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Repeat and shuffle are read first and copied onto the loaded list, so modes
				// stored in the file never override the current settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio442198_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null)
					{
						Playlist oldPlaylist = audioService.getPlaylist();
						boolean samePlaylist = true;
						if (oldPlaylist != null)
						{
							// Copy the runtime player state from the service's playlist into the new one,
							// as long as both are the same playlist.
							Playlist.validate();
							if (!oldPlaylist.isSameObject(playlist))
							{
								// Only a matching list gets the service's current track carried
								// over; a different list leaves the service untouched.
								if (oldPlaylist.matches(newPlaylist))
								{
									int trackIndex = oldPlaylist.getCurrentIndex();
									// The old index is kept while it still points at the item the
									// service is playing. Otherwise the new list is searched by
									// item and then by uri; for example, if the old index is 4 but
									// the playing track now sits at 6, indexOf returns 6. If
									// neither search finds it the index is -1 and the new list
									// keeps its own.
									if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
									{
										// If we can't match the current track by index, try matching
										// by URL instead.
										AudioItem playerTrack = audioService.getCurrentItem();
										if (playerTrack != null)
										{
											trackIndex = playlist.indexOf(playerTrack);
											if (trackIndex == -1)
												trackIndex = playlist.indexOfUri(playerTrack.uri);
										}

										else
										{
											trackIndex = -1;
										}
									}
									if (playlist.isValidIndex(trackIndex)) playlist.setCurrentIndex(trackIndex);
								}
								else
								{
									// Different playlists: leave the service untouched.
									samePlaylist = false;
								}
							}

							// Update the player state
							if (samePlaylist) playlist.playerState = audioService.getState();
						}

						// Update the player track index
						if (samePlaylist)
						{
							// Handing the new object to the service lets both sides share one list
							// from here on, so index changes made by either are seen by the other.
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list back through the manager; the EXPANDED branch omits
					// this because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					// Applied even when samePlaylist was false above, because
					// shouldSyncAudioService was decided against the previous list.
					if (shouldSyncAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					syncPlayerUi();
					// A paused track keeps its blinking time after the list is replaced.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays by an
				// expand request.
				expandPlaylist();
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as the PLAYLIST_LOADED branch, without saving the list or
				// restarting the blinker.
				boolean shouldSyncAudioService = audioService == null ? false : (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio442198_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null)
					{
						Playlist oldPlaylist = audioService.getPlaylist();
						boolean samePlaylist = true;
						if (oldPlaylist != null)
						{
							// Copy the runtime player state from the service's playlist into the new one,
							// as long as both are the same playlist.
							Playlist.validate();
							if (!oldPlaylist.isSameObject(playlist))
							{
								if (oldPlaylist.matches(newPlaylist))
								{
									int trackIndex = oldPlaylist.getCurrentIndex();
									if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
									{
										// If we can't match the current track by index, try matching
										// by URL instead.
										AudioItem playerTrack = audioService.getCurrentItem();
										if (playerTrack != null)
										{
											trackIndex = playlist.indexOf(playerTrack);
											if (trackIndex == -1)
												trackIndex = playlist.indexOfUri(playerTrack.uri);
										}

										else
										{
											trackIndex = -1;
										}
									}
									if (playlist.isValidIndex(trackIndex)) playlist.setCurrentIndex(trackIndex);
								}
								else
								{
									// Different playlists: leave the service untouched.
									samePlaylist = false;
								}
							}

							// Update the player state
							if (samePlaylist) playlist.playerState = audioService.getState();
						}

						// Update the player track index
						if (samePlaylist)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (shouldSyncAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist came back, so the refresh animation ends with every
				// expand result.
				stopRefreshAnimation();
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws for an unknown name; only an expand error
					// needs the refresh animation stopped.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error)
					{
						case ERROR_LOADING:
							{
							}
							break;

						case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
							}
							break;

						case ERROR_SAVING:
							{
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each track's cache entry with the file on
	 * disk and with the player's current track, then repaints the list on the UI thread when
	 * anything changed. owner must be set before execute, and onStop cancels the task.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio442198 owner;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean repaintNeeded = false;

			// Without both a playlist and a cache service there is nothing to reconcile and the
			// result is false.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// With caching unavailable every cached file counts as missing, so flagged entries
				// are unflagged and DOWNLOADED ones are reset to NONE.
				boolean pref_isCachingEnabled = CacheSettings.isAvailable();
				boolean pref_isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// Decides whether the player's current track belongs to this list, so play
					// states from another playlist are not written here.
					boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());

					//---- Current track ----
					AudioItem currentTrack = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					//---- Cache state ----
					int numTracks = owner.playlist.size();
					// isCancelled is checked per track so cancel(true) from onStop ends the loop
					// early, and a cancelled task ends without a repaint.
					for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex)
					{
						if (isCancelled()) break;

						AudioItem track = owner.playlist.getItem(trackIndex);
						if (track != null)
						{
							String fromUri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);

							// Sync each cache entry with the files on disk and the player state.
							if (owner.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

								// An entry flagged as cached whose file is gone loses its flag.
								if (cacheItem.cached)
								{
									boolean fileExists = pref_isCachingEnabled && owner.isCachedFileOnDisk(cacheItem.fileName);
									if (!fileExists)
									{
										owner.audioCacheService.setFlagged(fromUri, false);
										repaintNeeded = true;
									}
								}

								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download is flagged as cached if its file exists
									// and reset to NONE if not; the list repaints either way.
									boolean fileExists = pref_isCachingEnabled && owner.isCachedFileOnDisk(cacheItem.fileName);
									if (fileExists)
									{
										owner.audioCacheService.setFlagged(fromUri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									repaintNeeded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Restart queued downloads.
								if (pref_isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads restart only with auto-download enabled and
									// only for cacheable tracks that are not live streams.
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										owner.audioCacheService.download(track.uri);
									}
								}

								// A track marked as playing/streaming that the player isn't playing is STOPPED.
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on a track the service is not
									// playing from this list becomes STOPPED.
									if (!isPlayingPlaylist || !isCurrentTrack)
									{
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										repaintNeeded = true;
									}
								}
							}

							// The current track's state is written from the live service state
							// whether or not it was tracked before: STREAMING or PLAYING while
							// playing, PAUSED while paused, and left as it is otherwise.
							if (isPlayingPlaylist && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}

									else
									{
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									repaintNeeded = true;
								}

								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									repaintNeeded = true;
								}
							}
						}
					}
				}

				else
				{
					// Without an audio service only the disk check runs; entries already
					// consistent with disk are skipped with continue and cause no repaint.
					int numTracks = owner.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex)
					{
						if (isCancelled()) break;

						AudioItem track = owner.playlist.getItem(trackIndex);
						if (track != null)
						{
							String fromUri = track.uri;
							if (owner.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									if (pref_isCachingEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))
										continue;
									owner.audioCacheService.setFlagged(fromUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (pref_isCachingEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))
									{
										owner.audioCacheService.setFlagged(fromUri, true);
									}
									else
									{
										owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								repaintNeeded = true;
							}
						}
					}
				}
			}

			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// The raw AsyncTask type returns Object, so the flag is boxed for onPostExecute.
			return repaintNeeded ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Object rawValue)
		{
			Boolean repaintNeeded = (Boolean) rawValue;
			// A cancelled task does not repaint.
			if (!isCancelled() && repaintNeeded)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Connection for AudioService: adopts or seeds the service's playlist, applies a pending
	 * auto-play and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Both connections receive this binder type. The service is read back through its
			// `serviceRef` and may be null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Synced before the playlist reconciliation, using whatever list the service already
			// holds.
			syncPlayerUi();

			if (audioService != null && isPlayingPlaylist())
			{
				// A paused track's time starts blinking as soon as the screen reconnects.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Give the service our playlist if it has none.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// An empty or missing service list takes this screen's list without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				else if (playlist.matches(servicePlaylist))
				{
					// Use the service's playlist object so both share the same state.
					playlist = servicePlaylist;
					// Adopting the service's object means track changes made by the service show
					// up in this screen's rows; the adapter is pointed at the same object.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit index wins over autoPlayPending, and both are cleared so the play
				// happens once. Unlike refreshPlaylistAdapter, this path does not check whether
				// the service is stopped or paused.
				if (autoPlayTrack >= 0)
				{
					// The AutoPlayTrack intent extra has been set, which indicates
					// we need to switch track index even if the playlist hasn't
					// changed.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Icons are updated once the service is available, since the mode getters can fall
			// back on the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: selects the default cache file, merges this activity's
	 * saved entries into it, then starts a PlaylistCacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Configure the default cache
			audioCacheService.switchTo("audio_cache.dat");

			// Load the saved data of this activity's cache
			String filename = "Audio442198_cache.dat";
			// The merge runs before the sync task starts, so the task sees this activity's entries
			// as well as the default cache's.
			audioCacheService.loadAndMerge(filename);

			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.owner = Audio442198.this;
			// A fresh task on each connection, because an AsyncTask instance can execute only
			// once.
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			serviceCacheTask = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. timeBlinkVisible starts
	 * false, so the first tick hides the time. Paused playback starts the blinker; stopTimeBlink
	 * stops it.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (timeBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that created it; the info
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Delegates to the shared ParentResolver with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio442198_activity_title);
	}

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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, sets up the list and restores saved state, then chooses how to
		// obtain the playlist: from the manager service when it is busy or the list is expandable,
		// or built at once from resources otherwise. Playback waits for the service binding made
		// in onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442198_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The ViewStub is replaced by the music_controls layout; NO_ID leaves the inflated
			// root with whatever id its own layout gives it.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton iB = (ImageButton) findViewById(R.id.prev);
		if (iB != null) {
			iB.setOnClickListener(this);
		}

		ImageButton iB2 = (ImageButton) findViewById(R.id.next);
		if (iB2 != null) {
			iB2.setOnClickListener(this);
		}


		iB = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iB != null) {
			iB.setOnClickListener(this);
		}

		iB = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iB != null) {
			iB.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the list is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = AppUtils.getStationId(this);

		// True while track info is shown or still being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Restored flags; a pending track alone also counts as pending, so the playlist load
			// below uses a zero max age.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Read only on a fresh start, so a rotation does not trigger the same auto-play again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the list to PlaylistManagerReceiver.
		boolean isLoading = Audio442198_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442198_track_types, R.array.Audio442198_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age 86,400,000 ms, which is 24 hours, for a normal start; 0 while track info
				// is showing or pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}

			else
			{
				// Built synchronously from the files, titles, descriptions and types arrays, and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442198/playlist_867437_245788_442198";
				Playlist.PlaylistExpander builder =
					expander.addTracks(this, R.array.Audio442198_track_files, R.array.Audio442198_track_titles, R.array.Audio442198_track_descriptions, R.array.Audio442198_track_types);
				builder.autoMode = Playlist.AutoMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}

		else
		{
			// After recreation the restored playlistExpandable and needRefreshAction are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442198_track_types, R.array.Audio442198_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The manager is still expanding, so the refresh animation shows; if the menu does not
			// exist yet, startRefreshAnimation defers it.
			if (Audio442198_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Save the volume control type, so when the user starts adjusting volume
		// the STREAM_MUSIC will be automatically selected (otherwise it will
		// change the volume of only whatever sound just started playing, such as
		// a UI sound effect).
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded before the colors are applied; applyToolbarColors(-1) then
		// takes the tint from the toolbar theme.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// Set the color tint
		applyToolbarColors(-1);
	}

	/**
	 * -1 means use the theme's primary color when a toolbar theme is set, otherwise keep the
	 * current tint; any other value becomes the tint directly. The inactive tint is the theme's
	 * secondary color derived from that tint, or the tint itself without a theme; it goes to the
	 * shuffle and repeat icons, and the full tint to every other control.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// ToolbarTheme is defined. Use its color.
				toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));

			}
		}
		else
		{
			toolbarTint = color;
		}

		// Keep the inactive icons partially transparent
		toolbarTintInactive = toolbarTint;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTintInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarTint);
		}

		ImageView iV = (ImageView) findViewById(R.id.play);
		if (iV != null) iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		iV = (ImageView) findViewById(R.id.pause);
		if (iV != null) iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView tV = (TextView) findViewById(R.id.track_title);
		if (tV != null) tV.setTextColor(toolbarTint);

		tV = (TextView) findViewById(R.id.time_current);
		if (tV != null) tV.setTextColor(toolbarTint);

		iV = (ImageView) findViewById(R.id.prev);
		if (iV != null) iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		iV = (ImageView) findViewById(R.id.next);
		if (iV != null) iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		iV = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iV != null) iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);

		iV = (ImageView) findViewById(R.id.indicator_repeat);
		if (iV != null) iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);

		tV = (TextView) findViewById(R.id.time_total);
		if (tV != null) tV.setTextColor(toolbarTint);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// -1 means no swatch color; the controls bar then keeps its background, while the text
		// color is still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(titleTextColor);
	}

	private static String getEventPrefix()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingRequested prevents a second bindService while the first connection is still
		// pending.
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;

			Intent intent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start and cleared in onStop, so none is
		// registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Controls are synced before the service connects; with no service yet they show the
		// stopped, no-track state.
		syncPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed on return: an EXPANDED status expands again, and a
		// SAVED one reloads from the saved file with the 24-hour max age.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio442198_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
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
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Scroll position, player state and current index are stored before the activity may be
		// stopped.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopTimeBlink();

		if (playlistExpandable)
		{
			// Save the playlist, but only if we're not currently in the middle
			// of modifying it.
			boolean operationPending = Audio442198_PlaylistManager.isSavingOrExpanding(this);
			if (!operationPending)
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Cancelled so it cannot repaint after the views are released; a new task starts on
			// the next cache connection.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			// bindingRequested is reset so the next onStart binds again.
			bindingRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release resources and prevent memory leaks
		titleView = null;
		// Both views are looked up again lazily. A null titleView also lets syncPlayerUi replace
		// the title with the service's text, and a null seekBar makes progressUpdater stop
		// rescheduling itself.
		seekBar = null;

		// Collapses the refresh item and clears startProgressWhenReady, so the next menu creation
		// does not restart the animation.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Any info fetch is cancelled before the activity goes away, and the service reference is
		// dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the hand-over of a non-configuration instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		// Keys match those read in onCreate.
		super.onSaveInstanceState(icicle);

		// Remember the track whose info is being fetched.
		if (pendingTrack != null)
			icicle.putParcelable("GettingTrackInfo", pendingTrack);

		icicle.putString("LastBad7Html", lastBadHtml);

		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it shows; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);

		icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		icicle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager's static current playlist with a list built from the path and current
	 * modes without calling addTracks, then asks the manager to expand it from the four resource
	 * arrays and save it to Audio442198_playlist.json. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the receiver stops the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442198_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442198/playlist_867437_245788_442198";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442198_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442198_track_files);
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442198_track_titles);
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442198_track_descriptions);
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442198_track_types);
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442198_playlist.json");
		expandIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Attaches the current playlist to the list, restores the scroll position and applies a
	 * pending auto-play.
	 */
	private void refreshPlaylistAdapter()
	{

		if (recyclerView == null) return;

		// The first call creates the adapter; later calls swap the list into the existing adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442198));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to saved state
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// "listIndex" is written by savePlaylistState into the same activity-private
			// preferences; 0 when nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// If we're supposed to auto-play a track, then do so now.
		if (playlist != null && audioService != null)
		{
			// Auto-play waits until both playlist and service exist; otherwise the flags stay set
			// for onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				// The AutoPlayTrack intent extra has been set, which indicates
				// we need to switch track index even if the playlist hasn't
				// changed.
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a track already playing is not interrupted. The requested index is cleared
				// whether or not it played.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}

			// Start the first track, unless the service is busy with another playlist.
			else if (autoPlayPending)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrackAt(0);
			}

			// Clear the pending flag for whether have to auto-play
			autoPlayPending = false;
		}
	}

	/**
	 * A row tap plays that row; negative indices are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;

		playTrackAt(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects index in this playlist, then, if the adapter has an item there and the service is
	 * connected, hands the list to the service and sends a play command for that index. Without a
	 * connected service only the index changes.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// Send this track explicitly, so the service doesn't have to determine it.
				String prefix = audioService.getPlayAction();
				// startService also makes the service a started one, not only a bound one, so the
				// command does not depend on this screen's binding.
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", index);

				startService(intent);

				// The old status text is no longer valid.
				titleView = null;

				// Make sure we're bound to the service.
				if (!serviceBound)
				{
					bindingRequested = true;
					// Binding with the play intent happens only if the connection was lost; when
					// bound, the controls are synced at once.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE, which the mode getters read before any other source.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.torbetix.nadadering.mobilelegendslengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, stores the name with a
	 * synchronous commit, then shows popupText when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode icon, String popupText)
	{
		if (audioService != null) audioService.setRepeatMode(icon);
		if (playlist != null) playlist.repeatMode = icon;

		updateRepeatIcon(icon);

		// Save the new setting to shared preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", icon.name());
				editor.commit();
			}
		}

		if (popupText != null && popupText.length() > 0)
			showToast(popupText);
	}

	/**
	 * Applies the mode to both lists and shuffles them when SHUFFLE is chosen, updates the icon,
	 * stores the mode, and shows popupText when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode icon, String popupText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = icon;
			if (icon == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = icon;
			if (icon == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled on its own only when there is no local list or
				// its order differs from it, so one object shared by both is not shuffled twice.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(icon);

		// Save the new setting to shared preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", icon.name());
				editor.commit();
			}
		}

		if (popupText != null && popupText.length() > 0)
			showToast(popupText);
	}

	/**
	 * With preferences available the stored name, default OFF, is returned, and valueOf throws for
	 * a name that is no RepeatMode; the playlist, service and OFF fallbacks apply only when
	 * getPlayerPreferences returns null. For example, a stored "ONE_TRACK" gives ONE_TRACK even if
	 * the playlist says OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode icon = null;

		// User's choice is the first priority
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			icon = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (icon == null)
		{
			// Next is the setting from the loaded playlist.
			if (playlist != null)
			{
				icon = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				// Next is the setting from the already-running service.
				icon = audioService.getRepeatMode();
			}

			else
			{
				// The default is OFF, so use that if we don't have another choice.
				icon = Playlist.RepeatMode.OFF;
			}
		}

		return icon;
	}

	/**
	 * Same order as getRepeatMode with the PLAYLIST_MODE key: stored name with SEQUENTIAL as
	 * default, else playlist, else service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode icon = null;

		// User's choice is the first priority
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			icon = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (icon == null)
		{
			// Next is the setting from the loaded playlist.
			if (playlist != null)
			{
				icon = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				// Next is the setting from the already-running service.
				icon = audioService.getShuffleMode();
			}

			else
			{
				// The default is SEQUENTIAL, so use that if we don't have another choice.
				icon = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return icon;
	}

	/**
	 * Stores the first fully visible row as "listIndex", plus the playlist's player state name and
	 * current index, in the activity-private preferences that refreshPlaylistAdapter reads.
	 */
	private void savePlaylistState()
	{
		// Save how far the user has scrolled down the list
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, as with an empty list; 0 is stored instead.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item is forced into the toolbar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept only for an expandable list; an animation requested earlier
			// starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the Shuffle Mode menu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		// Update the Repeat Mode menu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// With a track in the service, the share text is the now-playing text wrapped in
			// listening_to (unless it is no_track), then the track uri if shareable, joined by a
			// space. Without a service track the playlist's current item is labelled by
			// buildTrackLabel, and the app name is the last fallback.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (text.length() > 0) text += " ";
						text += currentTrack.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				// Fall back to a generic share text.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			handled = true;
			break;

			// Shuffle entries leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			// Repeat changes require a loaded playlist; without one the item goes to the
			// superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// Reload the playlist
				savePlaylistState();

				// Refresh stores the scroll position first, then requests a new expand from the
				// resource arrays.
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;

			case R.id.stop:
			{
				// Send a Stop command to the service
				if (audioService != null)
				{
					// Stop is sent as a service command with the action string the service
					// reports.
					String prefix = audioService.getStopAction();
					Intent intent = new Intent(prefix, null, this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		}

		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when this screen's list matches the service's list; playback commands and UI
	 * updates use it to ignore another playlist's playback.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for a row. The group id selects the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 info, 11 to 13 and 19 cache) and the item id carries the
	 * row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}

				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs phone service as reported by hasPhoneService.
				if (ringtoneEnabled && hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				// Cache: a remote file is downloaded (and played), its download cancelled, or deleted once stored
				if (item != null && item.isCacheable())
				{
					// An untracked uri gets CacheItem.empty(). A stored file offers delete, a
					// queued or downloading one offers cancel, and anything else offers
					// download-and-play and download.
					CacheItem cached = audioCacheService != null && audioCacheService.isTracked(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
					if (audioCacheService != null && audioCacheService.isStored(item.uri))
						menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
					else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					else
					{
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// The item id is the playlist position set in onCreateItemContextMenu; -1 goes straight to
		// the superclass.
		int menuItemIndex = aItem.getItemId();
		if (menuItemIndex != -1)
		{
			// All the handlers below test whether the feature is enabled.

			Intent intent = null;
			boolean dataSetChanged = false;

			switch (aItem.getGroupId())
			{
				case 1: // Ringtone
				{
					// Ringtone, notification and alarm share one path: if settings can be written
					// the storage permission step follows and sets the sound once granted;
					// otherwise the WRITE_SETTINGS dialog comes first and onActivityResult
					// continues to the storage step.
					if (ringtoneEnabled)
					{
						// Setting a ringtone needs the WRITE_SETTINGS permission, which
						// is granted at install time before Marshmallow.

						if (canWriteSettings())
							ensureStoragePermission(1, menuItemIndex);
						else
							ensureWriteSettingsPermission(1, menuItemIndex);
					}
				}
				break;

				case 2: // Notification
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(2, menuItemIndex);
						else
							ensureWriteSettingsPermission(2, menuItemIndex);
					}
				}
				break;

				case 3: // Alarm
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(3, menuItemIndex);
						else
							ensureWriteSettingsPermission(3, menuItemIndex);
					}
				}
				break;

				case 4: // Share
				{
					if (shareEnabled)
					{
						if (playlist != null)
						{
							// The share text is built by buildTrackLabel for the long-pressed row,
							// not the playing one.
							final AudioItem currentItem = playlist != null ? playlist.getItem(menuItemIndex) : null;
							if (currentItem != null)
							{
								String text = buildTrackLabel(currentItem);

								// Fall back to a generic share text.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}

							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}

						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) startActivity(intent);
					}
				}
				break;

				case 6: // Track Info
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist != null ? playlist.getItem(menuItemIndex) : null;

						if (currentItem != null)
						{
							currentItem.type.isLiveStream();
							// onPrepareDialog for dialog 3 reads pendingTrack to start the fetch,
							// so it must be set before showDialog(3).
							pendingTrack = currentItem;
							showDialog(3);
						}
					}
				}
				break;
				case 11: // Download & Play
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist != null ? playlist.getItem(menuItemIndex) : null;
						// Download-and-play: a PLAY intent for AudioService carrying the index,
						// playlist id, manager prefix, title and a pending load intent is wrapped
						// in a PendingIntent that the cache fires once the download is done.
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream())
						{
							// Make a pending intent so the audio cache can trigger playback after the download finishes
							int requestCode = IdGenerator.next();

							Playlist currentPlaylist = playlist;
							String intentAction = "com.torbetix.nadadering.mobilelegendslengkap.audio.action.PLAY";
							Intent serviceIntent = new Intent(intentAction, null, this, AudioService.class);
							serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", menuItemIndex);
							serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_ID", currentPlaylist.id);
							serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio442198_PlaylistManager.getActionPrefix());
							String title = currentItem.title;
							if (title != null && !title.isEmpty())
								serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TITLE", title);

							// Attach an intent that lets the player reload the playlist.
							String fileToLoad = "Audio442198_playlist.json";
							Intent playlistIntent = Audio442198_PlaylistManager.createLoadIntent(this, fileToLoad);
							// The nested pending intent lets the player send the manager's load
							// request for Audio442198_playlist.json.
							PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							serviceIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

							// Each PendingIntent gets a fresh request code from IdGenerator: with
							// flags 0, a second request with the same code and an equal intent
							// would return the existing PendingIntent with its old extras, so a
							// different row's index would be played.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service takes the request directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY and the same PendingIntent starts
								// the cache service.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(currentItem.uri, false, /* andPlay: */ true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", currentItem.uri);
									downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist != null ? playlist.getItem(menuItemIndex) : null;
						// Download only; live streams and uncacheable tracks are ignored.
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(currentItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", currentItem.uri);
								downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

				case 13: // Cancel Download
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem currentItem = playlist.getItem(menuItemIndex);
						if (currentItem != null)
						{
							audioCacheService.cancelDownload(currentItem.uri);
						}
					}
				}
				break;

				case 14: // Play
				{
					playTrackAt(menuItemIndex);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				break;

				case 15: // Play Track
				{
					playTrackAt(menuItemIndex);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // Pause
				{
					// Pause applies only when this list is the service's and the row is its
					// current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						String prefix = audioService.getPauseAction();
						startService(new Intent(prefix, null, this, audioService.getClass()));
					}
				}
				break;

				case 17: // Resume
				{
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						String prefix = audioService.getStopAction();
						startService(new Intent(prefix, null, this, audioService.getClass()));
					}
				}
				break;

				// For the service's current track the player seeks to 0 and the stored progress is
				// reset; for any other row only the stored progress is reset, and only with a
				// cache service. The list repaints if either happened.
				case 18: // Start Over
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								String currentUrl = playlist.uriAt(menuItemIndex);
								audioCacheService.setProgress2(currentUrl, 0);
							}
							dataSetChanged = true;
						}
						else if (audioCacheService != null)
						{
							String currentUrl = playlist.uriAt(menuItemIndex);
							audioCacheService.setProgress2(currentUrl, 0);
							dataSetChanged = true;
						}

						if (dataSetChanged)
						{
							// Repaint the list
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case 19: // Delete Download
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist != null ? playlist.getItem(menuItemIndex) : null;
						if (currentItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFromCache(currentItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.FROM_URI", currentItem.uri);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

				default:
					// Groups not handled here go to the superclass.
					return super.onContextItemSelected(aItem);
			}
			return true;
		}

		return super.onContextItemSelected(aItem);
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE with the request type as request
	 * code, so onRequestPermissionsResult can map 1, 2 and 3 to ringtone, notification and alarm.
	 * If the permission is already held the sound is set at once and the pending request cleared.
	 */
	private void ensureStoragePermission(final int requestType, int index)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionCode = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android recommends a rationale, the explanation dialog asks first; OK sends the
			// same request, while Cancel or dismissal clears the pending fields.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio442198.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionCode = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionCode = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case 1:
					setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * One listener serves OK and Cancel and tells them apart by the button value; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults, which Android returns for an interrupted request, counts
				// as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionCode = -1;
	}

	private void ensureWriteSettingsPermission(final int requestType, int index)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionCode = index;
		// OK opens the system screen that manages this package's WRITE_SETTINGS access with
		// request code 50, and onActivityResult picks up from there.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Create the intent to ask for permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.torbetix.nadadering.mobilelegendslengkap"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionCode = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionCode = -1;
							break;
					}
				}

			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionCode = -1;
				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API level M, so older releases return true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Whether the cache file with the given name exists on disk
	private boolean isCachedFileOnDisk(String fileName)
	{
		// Null or empty names count as absent, and the path is resolved by the cache service, so
		// this is false while it is not bound.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}

	// ====================== Track Info helpers ======================
	private void showTrackInfo(final AudioItem track, final TrackInfo2 info)
	{
		// Handles a live-stream statistics result. The fields are cleared at once and the dialog
		// work is posted to mainHandler. A non-empty song title is appended after a blank line:
		// "Radio X" with song "Tune" gives "Radio X", two line separators, then "Tune".
		metadataTask = null;
		pendingTrack = null;

		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				removeDialog(3);

				// The comparison with TrackInfo2.empty() is by reference.
				if (info != null && info != TrackInfo2.empty())
				{
					String separator = System.getProperty("line.separator");

					if (info.getSongTitle().length() > 0)
					{
						trackInfoTitle = track.title + separator + separator + info.getSongTitle();
					}

					else
					{
						trackInfoTitle = track.title;
					}

					// One line each for status, listener counts, peak, maximum and bitrate, each
					// from a string resource.
					trackInfoShoutcast =
						getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
						getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
						getString(R.string.metadata_bitrate, info.bitrate);
				}

				else
				{
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				}

				// Streams carry no tags here, so artist, album and year are blanked while the
				// item's description is kept.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = track.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog calls onPrepareDialog, which fills the sections from these fields.
				showDialog(2);

				isNewHtml(track.uri);
			}
		});
	}

	/**
	 * Tags read from an asset or remote file (null when none could be read): the dialog shows the
	 * artist, album and year with the item's own title and description.
	 */
	private void showTrackInfo(AudioItem track, TrackInfo info)
	{
		metadataTask = null;
		pendingTrack = null;
		removeDialog(3);

		trackInfoTitle = track.title;
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		trackInfoShoutcast = "";
		trackInfoDescription = track.description;
		trackInfoScrollY = 0;

		showingTrackInfo = true;
		showDialog(2);
	}

	private boolean isNewHtml(String html)
	{
		// A null uri is never new, so onPrepareDialog shows empty statistics without starting a
		// lookup.
		if (html == null) return false;
		return !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 2 shows the gathered track info and dialog 3 is the progress dialog during a
		// fetch; both are managed dialogs, created once and prepared on each showDialog.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK or cancel clears showingTrackInfo, so later saves and loads
								// no longer treat the dialog as open.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dlgInterface)
					{
						// Cancelling the progress dialog cancels the fetch and forgets the track;
						// removeDialog discards the dialog so the next showDialog(3) builds a
						// fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}

				});
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each of the five sections shows its heading, rule and text only when its string is
			// non-empty; an empty title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleLine = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleLine != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleLine.setText(trackInfoTitle);
					else
						titleLine.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the scroll runs after the new text has been laid out and
							// the saved offset can be reached.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}

		else if (id == 3)
		{
			// Preparing dialog 3 starts the fetch for pendingTrack: live streams query statistics
			// with StreamInfoTask2, assets are read with AssetInfoTask, and other uris with
			// StreamInfoTask. Each callback ends in a showTrackInfo overload, which closes this
			// dialog and opens dialog 2.
			final AudioItem currentItem = pendingTrack;
			if (currentItem != null)
			{
				if (currentItem.type.isLiveStream())
				{
					// A stream that failed before is not asked again and gets empty statistics.
					if (isNewHtml(currentItem.uri))
					{
						pendingTrack = currentItem;
						StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
						{
							@Override
							public void onResolved(TrackInfo2 info)
							{
								showTrackInfo(currentItem, info);
							}

							@Override
							public void onError(String html, int errorCode)
							{
								// A stream without statistics (-3, -1) is not asked again.
								if (errorCode == -3 || errorCode == -1) lastBadHtml = html;
							}
						};

						StreamInfoTask2 task = new StreamInfoTask2(listener);
						metadataTask = task;
						task.execute(currentItem.uri);
					}
					else
					{
						showTrackInfo(currentItem, TrackInfo2.empty());
					}
				}

				else
				{
					pendingTrack = currentItem;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(currentItem, info);
						}
					};

					if (currentItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;

						try
						{
							// Append the folder name if necessary
							String assetName = currentItem.uri;

							// Assets live under the playlist's folder when it has one; folder
							// "sounds" and uri "a.mp3" open "sounds/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetName = assetFolder + "/" + assetName;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							task.execute(assetFd);
						}

						catch (IOException e)
						{
							// When the asset cannot be opened the fields are cleared and empty
							// info is posted, so the progress dialog closes and the info dialog
							// still appears with the item's own title and description.
							e.printStackTrace();

							metadataTask = null;
							pendingTrack = null;

							if (mainHandler != null) mainHandler.post(new Runnable() {
								@Override
								public void run()
								{
									showTrackInfo(currentItem, TrackInfo2.empty());
								}
							});
						}
					}

					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(currentItem.uri);
					}
				}
			}

			else
			{
				if (mainHandler != null) mainHandler.post(new Runnable() {
					@Override
					public void run()
					{
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the WRITE_SETTINGS screen. With access granted and a request
		// pending, the storage step continues; without access the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionCode);
			}

			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone
		// service.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream
	 * and, for ringtones, that the device has phone service, then passes the item, the playlist
	 * folder and the sound type to SetRingtoneService. A failed check shows a toast instead.
	 */
	private void setAsSystemSound(int index, int type)
	{
		// Setting a ringtone requires external storage, so provide feedback if
		// the phone isn't ready.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start background service to set the ringtone
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}

				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}

		// Only the three RingtoneManager types used by setAsSystemSound are accepted.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds the title plus, in parentheses, the non-empty artist, album and year separated by
	 * commas, then the uri if shareable; without a title the uri alone is used. For example title
	 * "Song", empty artist, album "Alb" and no year give "Song (Alb)". The result is always
	 * wrapped in the listening_to string, even when empty.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String result = "";

		// Append the track name
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String text = item.title;
				String guestArtist = item.artist;
				String producerName = item.album;
				String specialNotes = item.year;

				boolean hasGuestArtist = guestArtist != null && guestArtist.length() > 0;
				boolean hasProducerName = producerName != null && producerName.length() > 0;
				boolean hasSpecialNotes = specialNotes != null && specialNotes.length() > 0;

				if (hasGuestArtist || hasProducerName || hasSpecialNotes)
				{
					text += " (";
					if (hasGuestArtist)
					{
						text += guestArtist;
						if (hasProducerName)
						{
							text += ", " + producerName;
						}
						if (hasSpecialNotes)
						{
							text += ", " + specialNotes;
						}
					}
					else if (hasProducerName)
					{
						text += producerName;
						if (hasSpecialNotes)
						{
							text += ", " + specialNotes;
						}
					}
					else if (hasSpecialNotes)
					{
						text += specialNotes;
					}

					text += ")";
				}

				result = text;

				if (item.hasShareableUri())
				{
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			}

			else if (item.uri != null && item.uri.length() > 0)
			{
				result = item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	// ====================== OnClick handlers ======================
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this screen's list to the service and asks for its current index, or
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				String prefix = audioService.getPlayAction();
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				String prefix = audioService.getPauseAction();
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop)
		{
			// Send a Stop command to the service
			if (audioService != null)
			{
				String prefix = audioService.getStopAction();
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev)
		{
			// Prev and next go to the service when it plays this list; otherwise only the local
			// current index moves and the rows repaint, without starting playback.
			if (isPlayingPlaylist())
			{
				String prefix = audioService.getPreviousAction();
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				startService(intent);
			}

			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				String prefix = audioService.getNextAction();
				Intent intent = new Intent(prefix, null, this, audioService.getClass());
				startService(intent);
			}

			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the change in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode icon = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (icon)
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
			}
		}
	}

	// ====================== UI update helpers ======================
	private void startRefreshAnimation()
	{
		// Without a refresh menu item yet, the request is stored in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}

		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Polls the service position once a second: it reposts itself 1000 ms later only while the
	 * service is playing, and stops when the service or seek bar is null, which happens after
	 * onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int position = audioService.getCurrentPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				// A position of -1 is set on the bar as is, while the label shows 0:00.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Re-reads the seek bar and mirrors the service state into the controls. When the service is
	 * missing or plays another list, everything is reset to the no-track state and the method
	 * returns; otherwise the bar's range, position, labels, title and buttons follow the service,
	 * and the progress loop is scheduled while playing.
	 */
	private void syncPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when no title view is cached, no
				// status is recorded or the status is no_track, so an error message set by a
				// broadcast survives a plain resync.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int length = audioService.getDuration();
				if (length != -1)
				{
					setTotalTime(TimeFormatter.format(length));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// progressUpdater continues the updates from here.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Hook up a change listener so the user can drag the seekbar
			final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// If the user is dragging, update both the audio player and the UI.
					if (fromUser)
					{
						// Dragging seeks only when the service plays this list; the time label
						// follows the thumb either way.
						if (audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar){}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar){}
			};
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			// Update the play button state
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Sends the manager a LOAD request for Audio442198_playlist.json with cacheTimeMs as the max
	 * age; PlaylistManagerReceiver handles the answer.
	 */
	private void requestPlaylistLoad(long cacheTimeMs)
	{
		// Send a Load request to the playlist manager
		Intent loadIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.LOAD", null, this, Audio442198_PlaylistManager.class);
		loadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442198_playlist.json");
		loadIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMs);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the list is handed over through the manager's
	 * static current playlist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.torbetix.nadadering.mobilelegendslengkap.Audio442198.PlaylistManager.action.SAVE", null, this, Audio442198_PlaylistManager.class);
		saveIntent.putExtra("com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME", "Audio442198_playlist.json");
		Audio442198_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The argument means playing: pause shows only when it is true and this list is the service's,
	 * otherwise play shows, so one of the two buttons is visible when both exist.
	 */
	private void setPlayButtonsVisible(boolean isVisible)
	{
		boolean isPlaying = isVisible && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon with the full tint; sequential and any other mode reset
	 * the icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode icon)
	{
		ImageButton iV = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iV != null) {
			switch (icon) {
				case SEQUENTIAL:
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF uses the inactive tint, and ALL_TRACKS ends with the
	 * full tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode icon)
	{
		ImageView iV = (ImageView) findViewById(R.id.indicator_repeat);

		if (iV != null)
		{
			switch (icon)
			{
				case OFF:
				{
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iV.setColorFilter(ThemeUtils.getThemeResId(this, R.attr.colorPrimary));
					iV.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					iV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iV.setColorFilter(toolbarTintInactive, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text rather than queueing several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and cached; a missing view is ignored.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// Recorded even without a view, so the text survives in saved state and in later
		// comparisons.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void stopTimeBlink()
	{
		// Restores visibility because the blinker may have hidden the time; does nothing before
		// currentTimeView has been found.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
