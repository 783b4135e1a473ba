/*
 * Runs in the background to load a playlist from local storage, expand the cached playlist with
 * tracks from string-array resources, and save it back, each step requested by an Intent action.
 * Requests queue up and run one at a time in onHandleIntent on the worker thread, while cancel
 * requests are caught earlier in onStartCommand on the main thread so they can stop a running
 * loader or expander. The built playlist sits in a static cache, so an expand or save acts on
 * whatever the last successful load or expand left there. Every step records its progress through
 * setStatus, which also persists it for the static status queries, and reports its outcome as a
 * local broadcast.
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

/**
 * 播放列表管理器
 */

public class Audio442301_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for all action and broadcast names; it ends with a dot so that suffixes such
	 * as "action.LOAD" can be appended directly.
	 */
	private static final String ACTION_PREFIX =
		"com.torbetix.nadadering.mobilelegendslengkap.Audio442301.PlaylistManager.";

	/**
	 * 从局域存储加载播放列表的操作
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 *  用内置的资源数组扩展当前缓存的播放列表的操作.
	 *  如果指定了 EXTRA_SAVE_AFTER_EXPANDING，
	 *  扩展后的播放列表将保存到本地存储。
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * 将扩展的播放列表保存到局域存储的操作。
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * 取消当前播放列表的操作，无论是 加载，扩展还是保存。
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * 广播一个完全装载的播放列表
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 *  广播一个完全扩张的播放列表.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 *  广播一个完全保存的播放列表.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * 广播一个播放列表不能加载.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 *  广播一个错误.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Intent参数：要加载的播放列表的文件名
	 */
	private static final String EXTRA_FILENAME =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILENAME";

	/**
	 * Intent参数：最大允许年龄（以毫秒为单位），超过后播放列表被视为陈旧。
	 */
	private static final String EXTRA_MAX_AGE_MILLISEC =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent参数：用于扩展播放列表的资源文件的ID。
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent参数：用于扩展播放列表标题的资源文件的ID
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent参数：用于扩展播放列表描述的资源文件的ID。
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent参数：用于扩展播放列表的音轨类型的资源文件的ID。
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent参数：一个布尔值，其true值确定扩展播放列表在内存中加载后是否应保存。
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent参数：确定某个播放列表的加载，保存尝试或扩展尝试成功或失败的状态
	 */
	private static final String EXTRA_STATUS =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.STATUS";

	/**
	 * Intent参数：播放列表的id.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.torbetix.nadadering.mobilelegendslengkap.PlaylistManager.extra.PLAYLIST_ID";

	// 以下标识符以SharedPreferences保存以提供持久状态。
	/**
	 * 表示播放列表的当前状态.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Drops the trailing dot of the prefix to name the SharedPreferences file that both setStatus
	 * and getStatus open.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	
	/**
	 * Static so that it outlives any single service instance; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist cachedPlaylist;

	
	/**
	 * 当前管理的播放列表的加载器。
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * 当前管理的播放列表的扩充器。
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * 播放列表当前的状态
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Obtained in onCreate, so every broadcast sent from onHandleIntent relies on onCreate having
	 * run first.
	 */
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once set, it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio442301_PlaylistManager() {
		super("Audio442301_PlaylistManager");
	}
	
	// 缓存的当前播放列表
	static void setCachedPlaylist(Playlist cachedPlaylist) {
		// Lets other classes in the package seed or clear the playlist that a later expand or save
		// will use.
		Audio442301_PlaylistManager.cachedPlaylist = cachedPlaylist;
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	//初始化
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts go through the local manager, so only receivers inside this app get them.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load in progress is cancelled unless the service is saving, because savePlaylist also
	 * stores its work in the loader field and must not have that work cut short.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning())) {
			// 未在保存时销毁服务，取消正在进行的加载
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// 取消扩展
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService delivers each Intent here on the main thread before queuing it, so a cancel
	 * takes effect immediately instead of waiting behind earlier queued requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// 设置取消，以便未启动的任务取消
				cancelled = true;
				
				if (loader != null) {
					// 停止当前正在运行的加载器
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					// 停止当前正在运行的扩展器
					expander.cancel();
				}

				// The cancel Intent is still passed on to the queue below, but onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, so load, expand and save never overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 默认最大年龄为一天
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
					86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A result counts only if neither the global flag nor the current loader or
					// expander was cancelled; otherwise a cancelled load reports an error even if
					// it produced a playlist.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						// 原始加载与扩展尝试都未被取消
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								cachedPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(bintent);
							}
						}
						else {
							// A null playlist without cancellation means stale, missing or
							// unreadable, and the status set by loadPlaylist (for example STALE or
							// NOT_FOUND) travels in the broadcast so receivers can tell which.
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(bintent);
						}
					}
					else {
						// 设置取消状态
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);	
					}
				}
				else {
					// 文件名无效
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copies the static reference once so that the whole expansion works on the same
				// base even if the cache is replaced meanwhile.
				final Playlist base = cachedPlaylist;
				if (base != null) { 
					final String id = base.id;
					
					Playlist playlist = null;
					boolean savePlaylist;
					
					final Resources res;
					
					// Missing extras default to resource id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					savePlaylist = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this expansion began stops it before any
					// resources are read.
					if (cancelled) {
						// 扩展尝试被取消

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, base.id);	
						return;
					}
					else if (base != null && (res = getResources()) != null) {
						// The expander carries over the base's id and name, and the owner,
						// description and store fields are copied just below, so the expanded
						// playlist keeps the base's identity and metadata.
						expander = new Playlist.PlaylistExpander(base.id,
							base.name);
						
						if (expander != null) {
							// The four arrays are handed to addTracks together; how entries pair
							// up across them is left to the expander.
							final String[] fileArray = res.getStringArray(filesResId);

							final String[] titleArray = res.getStringArray(titlesResId);

							final String[] descriptionArray = res.getStringArray(descriptionsResId);

							final String[] trackTypeArray = res.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.ownerId = base.ownerId;
							currentExpander.ownerName = base.ownerName;
							currentExpander.description = base.description;
							currentExpander.storeUrl = base.storeUrl;

							playlist = currentExpander.addTracks(fileArray, titleArray, descriptionArray,
								trackTypeArray).build();
						}
					}

					// Checked after building because a cancel from onStartCommand can land while
					// addTracks is running.
					if (expander != null && expander.isCancelled()) {
						// 扩展尝试被取消

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);	
					}
					else {
						// 扩展尝试未被取消

						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(base);
							
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the cache before the broadcast
								// goes out, so receivers that read getCachedPlaylist see the new
								// version.
								cachedPlaylist = playlist;
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(bintent);
							}

							if (savePlaylist) {
								// Runs on the same worker thread, so status passes EXPANDED, then
								// SAVING, then SAVED or ERROR_SAVING within this one request.
								savePlaylist(playlist, filename);
							}
						}
						else {
							// 扩展失败
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, id);	
						}
					}
				}
				else {
					// 缓存中没有可扩展的播放列表
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is cached at the time this request is handled; a null cache or
				// filename leads to ERROR_SAVING inside savePlaylist.
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load completes and is fresh enough; every other outcome
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		long now;
		
		loader = new Playlist.PlaylistLoader();
		
		try {
			if (loader != null) {
				// The clock is read before loading, so the age is measured from the moment the
				// request began.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsed = now - loader.timestamp;
					
					// With maxage 86400000 and a file stamped 90000000 ms before now, elapsed
					// exceeds maxage and the result is STALE; a negative elapsed means a future
					// timestamp and is treated the same way.
					if (maxage > 0 && (elapsed < 0 || elapsed > maxage)) {
						// 播放列表过旧或时间戳在未来
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException ex) {
		
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early; invalid arguments and IOException
	 * both fall through to the shared error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_PLAYLIST_SAVED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(bintent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// 参数无效或保存失败
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);	
	}
	
	/**
	 * Keeps the in-memory field and the stored copy in step; commit writes synchronously, so
	 * another component calling getStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the stored value, so it works without a running service instance and reports
	 * UNKNOWN until the first setStatus has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Exposes the prefix so receivers outside this class can build the action names they listen
	 * for.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * 创建从本地存储加载播放列表的请求，不限制播放列表的年龄。
	 * 
	 * @param context
	 *			  上下文。
	 * @param filename
	 *			  要加载的播放列表的文件名。
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442301_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age makes the staleness check in loadPlaylist skip entirely, so any stored
		// playlist loads regardless of its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
		
		return intent;
	}

	/**
	 * 广播错误
	 */
	private void broadcastError(String filename, String id) {
		// Carries the current status name so receivers can tell which failure or cancellation
		// occurred; filename and id are attached only when known.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcaster.sendBroadcast(intent);
	}
	
}
