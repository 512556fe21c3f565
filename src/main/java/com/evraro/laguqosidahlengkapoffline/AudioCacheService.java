/*
 * Keeps an audio cache map in memory and coordinates three helper services (AudioCacheSaver,
 * AudioCacheLoader and FileDownloader) through intents and broadcasts. Requests arrive either as
 * onStartCommand actions or as direct calls made through the binder. Each request starts a helper
 * service and records the in-flight file in savingFile, loadingFile or pendingFile. Three inner
 * receivers match the helpers' replies by file name or URI, update the map, and rebroadcast the
 * result under this service's own action names. Every status change from the map is broadcast and
 * also forwarded to one registered listener. onDestroy unregisters the receivers and starts a
 * final save of the loaded file.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 *  独立于activity运行的音频缓存服务，并且能够把缓存保存至存储器。
 */
public class AudioCacheService extends Service implements CacheLoadTask{
    /**
     * Used by ACTION_SAVE_CACHE and ACTION_LOAD_CACHE whenever the intent carries no file name or
     * an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.evraro.laguqosidahlengkapoffline_cache.dat";
	
	// 外部广播intent与extra标签
	// 广播动作必须是静态字符串
	
	public static final String BROADCAST_DOWNLOADING   = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.DOWNLOADING";		// 下载进度广播
	public static final String BROADCAST_DOWNLOADED    = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.DOWNLOADED";		// 已下载广播
	public static final String BROADCAST_DELETED       = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.DELETED";			// 已删除广播
	public static final String BROADCAST_CANCELLED     = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.CANCELLED";			// 已取消广播
	public static final String BROADCAST_ALREADY_CACHED= "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.ALREADY_IN_CACHE";	// 已为可用缓存广播
	public static final String BROADCAST_STATUS_CHANGED= "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.STATUS_CHANGE";		// 状态变更广播
	public static final String BROADCAST_SAVED	       = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.SAVED";			// 已保存至文件的广播
	public static final String BROADCAST_LOADED	       = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.LOADED";			// 已从文件中加载的广播
	/**
	 * Sent with EXTRA_CACHE_FILE, and with EXTRA_ERROR_MESSAGE when a message is known;
	 * broadcastError sends it with an empty file and no message.
	 */
	public static final String BROADCAST_ERROR	       = "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.ERROR";
	
	//定义intent附带的数据标签，作为广播的一部分传递数据
	public static final String EXTRA_FROM_URI          = "com.evraro.laguqosidahlengkapoffline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH           = "com.evraro.laguqosidahlengkapoffline.extra.TO_PATH";
	public static final String EXTRA_CACHE_STATUS      = "com.evraro.laguqosidahlengkapoffline.extra.STATUS";
	/**
	 * Carries the whole AudioCacheMap as a parcelable, out to the saver and back from the loader.
	 */
	public static final String EXTRA_AUDIO_CACHE       = "com.evraro.laguqosidahlengkapoffline.extra.AUDIO_CACHE";
	public static final String EXTRA_CACHE_FILE        = "com.evraro.laguqosidahlengkapoffline.extra.FILE";
	public static final String EXTRA_CACHE_FILENAME    = "com.evraro.laguqosidahlengkapoffline.extra.FILENAME";
	public static final String EXTRA_AUTOPLAY    	   = "com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE     = "com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE";
	/**
	 * Read from ACTION_DOWNLOAD intents; it decides only whether an existing cached file
	 * short-circuits the download.
	 */
	public static final String EXTRA_OVERWRITE         = "com.evraro.laguqosidahlengkapoffline.extra.OVERWRITE";
	public static final String EXTRA_REQUEST_ACCEPT    = "com.evraro.laguqosidahlengkapoffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evraro.laguqosidahlengkapoffline.extra.UNACCEPTABLE_MIME_TYPES";
	
	// Actions
	public static final String ACTION_START_CACHING    = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.START";
	/**
	 * ACTION_START_CACHING and ACTION_SET_ITEM are accepted by onStartCommand but do nothing
	 * there; sending START only gets the service running.
	 */
	public static final String ACTION_SET_ITEM         = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD         = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE           = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE	   = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE	   = "com.evraro.laguqosidahlengkapoffline.AudioCache.action.LOAD_CACHE";
	
	/** 
	 * 对该服务的绑定
	 * @param intent 
	 * @return 包装当前服务的binder
	 */
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind, and each one wraps this same service instance, so
		// bound clients call requestSave, downloadAudio and the cache accessors directly.
		return new ServiceBinder<>(this);
	}

	// 当前已加载的缓存文件名
	private String loadedFile = "";
	// 标记当前要保存的数据文件的请求
	private String savingFile, loadingFile, pendingFile = "";
	/**
	 * These flags mirror whether a save or a load is in flight, and are set and cleared together
	 * with savingFile and loadingFile.
	 */
	private boolean loading, saving;
	/**
	 * Single external listener; it is called after the status broadcast for every change in the
	 * current map.
	 */
	private CacheListener listener;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * The map is replaced wholesale when a load completes and set to null in onDestroy, which is
	 * why every delegating method below checks it for null.
	 */
	private CacheLoadTask cache = new AudioCacheMap();	
	
	/** 服务创建时调用 */
	@Override
	public void onCreate() {
		/** 缓存为空时使用一个新的AudioCacheMap */
		if (cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap();
			
		// 广播接收者缓存内的状态变更数据改变
		cache.setListener( new CacheListener() {
			@Override
			public final void onStatusChanged(String itemUri, CacheItem.CacheState newStatus) {
				// The broadcast goes out first, so broadcast receivers and the bound listener both
				// see each change.
				broadcastStatus(itemUri, newStatus);
				
				// 继续将其传播到访问者，以便他们能够适当地控制活动
				if ( listener != null)
					listener.onStatusChanged(itemUri, newStatus);
			}
		});
		
		// 下载广播
		if ( downloaderReceiver == null) {
			// Each receiver is registered once here and unregistered in onDestroy; the null checks
			// keep a second onCreate from registering it twice.
			IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		// 保存快取广播
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Starting from "" means the first saveCache call with any real name is not
				// suppressed by the equality check.
				saving = false; savingFile = "";
			}
		}
		
		// 加载缓存广播
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false; loadingFile = "";
			}
		}
	}
	
	/** 注册只接收本应用广播的接收者 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * 广播缓存状态变更。
	 * @param itemUri
	 * @param newStatus
	 */
	final void broadcastStatus(String itemUri, CacheItem.CacheState newStatus) {
		// The status travels as the enum's name() string and the item URI travels under
		// EXTRA_CACHE_FILE, so a receiver can rebuild the state with CacheState.valueOf.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_CACHE_STATUS, newStatus.name());
		intent.putExtra(EXTRA_CACHE_FILE, itemUri);
		
		sendBroadcast(intent);
	}

	/**
	 * 广播缓存错误，用以在外部传递错误
	 */
	final void broadcastError() {
		// Used when no item or message can be named; the file extra is present but empty.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_CACHE_FILE, "");
		
		sendBroadcast(intent);
	}

	// 保存和加载AudioCacheMap其参数是cachemap的文件名
	private void saveCache(String fileName) {
		// A null or empty name, or a missing map, makes this a no-op.
		if (fileName == null || fileName.length() <= 0 || (cache == null)) return;
		
		// 只在请求存储不同的文件名时保存
		if (!fileName.equals(savingFile)) {
			// 启动AudioCacheSaver服务保存缓存
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is sent as an AudioCacheMap parcel, so the cache must be of that type when a
			// save starts. For example, while "a.dat" is saving, a second saveCache("a.dat")
			// starts nothing until a saver reply clears savingFile.
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_CACHE_FILENAME, fileName);
			// 记录现在正在保存
			saving = true; savingFile = fileName;
			
			startService(intent);		
		}
	}
	
	/**
	 * 加载缓存
	 */
	final void loadCache(String fileName) {
		// Same guards as saveCache; a load of the name already in loadingFile is ignored until the
		// loader replies.
		if (fileName == null || fileName.length() <= 0 || (cache == null)) return;
		
		// 只有在请求加载不同的文件名的情况下加载
		if (!fileName.equals(loadingFile)) {
			// 启动AudioCacheLoader服务加载缓存
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_CACHE_FILENAME, fileName);
			
			// 记录现在正在加载
			loading = true; loadingFile = fileName;
			// The helper service runs asynchronously; the result arrives later through
			// AudioCacheLoaderReceiver.
			startService(intent);	
			
			// 清除加载文件后的请求文件
			if (fileName.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	@Override
	// 在这里我们阅读我们的意图，看看我们应该做什么
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is a start request and each action is matched by exact string; unmatched
		// actions fall through to the return.
		String action = intent.getAction();
		
		// 入口事件，无需处理
		if (action.equals(ACTION_START_CACHING)) {
		}
		// 出口点，请求存储数据表，以不同的名称
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				// An empty name falls back to the default file, so a bare SAVE or LOAD action
				// still works.
				fileName = DEFAULT_CACHE_FILENAME;
			}
			saveCache(fileName);
		}
		// 进入点，要求负载数据表，从不同的名称
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = DEFAULT_CACHE_FILENAME;
			}
			loadCache(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {  }
		// 进入点，下载，音频项目并更新其状态
		else if (action.equals(ACTION_DOWNLOAD)) {
			// Both flags default to false when the intent omits them.
			downloadAudio(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		else if (action.equals(ACTION_DELETE)) {
			deleteAudio(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Handles the saver's three outcomes; a reply is ignored unless its file name equals
	 * savingFile, so replies for an older save are dropped. Every outcome clears the in-flight
	 * save and then starts loading any file that requestSave queued in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				// Example: savingFile is "a.dat" and a SAVED reply names "b.dat", so the reply is
				// ignored and "a.dat" stays in flight.
				if (fileName == null || !fileName.equals(savingFile)) return;
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_CACHE_FILENAME, fileName);
				sendBroadcast(broadcast);
				
				// 取消可用的保存请求
				saving = false; savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					// loadCache clears pendingFile only when it actually starts a load; clearing
					// it here as well covers the case where that name was already loading.
					pendingFile = "";
				}
			}
			else if ("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				if (fileName == null || !fileName.equals(savingFile)) return;

				// Unlike SAVED, the cancel broadcast comes from the shared helper, which carries
				// the file name but no extra status.
				broadcastCancelled(fileName);
				
				// 取消可用的保存请求
				saving = false; savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
			else if ("com.evraro.laguqosidahlengkapoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				if (fileName == null || !fileName.equals(savingFile)) return;

				// The generic error has no file name, so listeners cannot tell which save failed.
				broadcastError();
				
				// 刪除掛起的節省請求
				saving = false; savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * 下载广播处理程序
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles FileDownloader progress, completion, cancel and error; each branch ignores URIs
		 * that are not in the current map, so it never creates entries.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// 下载状态
			if ("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
				
				// The target path is relayed as received; the map's stored path is left unchanged
				// here.
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				
				// 更新缓存真层状态变化
				cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPath);
				sendBroadcast(broadcast);
			}
			// 下载完成
			if ("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// 更新缓存真层状态变化
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
				
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);

				// 标记文件已下载，并改变状态
				cache.setDownloaded(fromUri, true);
				// The downloaded flag is set on the line above before this status change, so
				// anything reacting to DOWNLOADED through the listener already finds the item
				// cached.
				cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				
				// The autoplay choice made in downloadAudio comes back through the downloader's
				// broadcast and is passed on.
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPath);
				broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(broadcast);
			}
			// 下载取消
			else if ("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// 更新缓存真层状态变化
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
				// No BROADCAST_CANCELLED is sent here; the status change itself is broadcast
				// through the map's listener.
				cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
			}
			// 下载错误
			else if ("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				// 更新缓存真层状态变化
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
				
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// Without a message, the generic error with an empty file is sent; otherwise the
				// message and the item URI are both included.
				if (error == null || error.length() <= 0) {
					broadcastError();
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ERROR);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
					broadcast.putExtra(EXTRA_CACHE_FILE, fromUri);
					sendBroadcast(broadcast);
				}
			}
		}
	}
	
	/**
	 * Applies the loader's result; as with the saver, a reply is ignored unless its name matches
	 * loadingFile. Only LOADED changes loadedFile and the map, while CANCELLED and ERROR leave the
	 * previous cache in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// 加载新缓存
			if ("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				if (fileName == null || !fileName.equals(loadingFile)) return;
				
				// 现在分配一个新的缓存的引用
				loadedFile = fileName;
				// The parcelled map is a new object, so the listener attached in onCreate belongs
				// to the old map and has to be attached again below.
				cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
				
				// 取消负载可用的请求
				if (fileName.equals(pendingFile))
					pendingFile = "";
				
				// 重新初始化监听器
				cache.setListener(new CacheListener() {
					@Override
					public final void onStatusChanged(String itemUri, CacheItem.CacheState newStatus) {
						broadcastStatus(itemUri, newStatus);
						
						// 将它继续传播到访问者，以便他们将，可以适当的控制活动
						if ( listener != null)
							listener.onStatusChanged(itemUri, newStatus);
					}
				});
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_CACHE_FILENAME, fileName);
				sendBroadcast(broadcast);
				// The in-flight load is cleared only after BROADCAST_LOADED has been sent.
				loading = false; loadingFile = "";
			}
			else if ("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				if (fileName == null || !fileName.equals(loadingFile)) return;

				broadcastCancelled(fileName);
				loading = false; loadingFile = "";
			}
			else if ("com.evraro.laguqosidahlengkapoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_CACHE_FILENAME);
				if (fileName == null || !fileName.equals(loadingFile)) return;
				
				broadcastError();
				loading = false; loadingFile = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// 缓存广播
		if ( downloaderReceiver != null) {
			// Receivers are unregistered first, so the final save below gets no SAVED reply in
			// this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Resetting savingFile before saveCache stops the equality check from suppressing the
			// final save when the same file was already saving.
			saving = false; savingFile = "";
		}
		if ((loaderReceiver != null)) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false; loadingFile = "";
		}
		/** 保存缓存 */
		saveCache(loadedFile);
		// The listener is detached so that a late change on the old map does not broadcast through
		// a destroyed service.
		if ( cache != null)
			cache.setListener(null);
		cache = null;
	}
		
	/**
	 * These setters forward to the current map and quietly do nothing once onDestroy has set it to
	 * null.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null)
			cache.setProgress(uri, progress);
	}
	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
		if (cache != null)
			cache.setProgressAndStatus(uri, progress, status);
	}
	@Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}
	@Override
	public final void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}
	@Override
	public final void setDownloaded(String uri, boolean isDownloaded) {
		if (cache != null)
			cache.setDownloaded(uri, isDownloaded);
	}
		
	// 设置状态变更监听器
	@Override
	public final void setListener(CacheListener newListener) {
		// Replaces any earlier listener; passing null stops forwarding, but the broadcasts
		// continue.
		listener = newListener;
	}
	
	@Override
	public final String getPath(String uri) {
		// The getters fall back to "", false, NONE or CacheItem.empty() when there is no map.
		return cache != null ? cache.getPath(uri) : "";
	}
	
	@Override
	public final String getTempPath(String uri) {
		return cache != null ? cache.getTempPath(uri) : "";
	}
	
	@Override
	public final String createPath(String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}
	
	/**
	 * 请求保存缓存，如果尚未加载缓存则 尝试加载
	 * @param newFileName
	 */
	public final void requestSave(String newFileName) {
		// Three cases: nothing loaded yet, so the named file is loaded directly; a different file
		// is loaded, so it is saved first and the new name waits in pendingFile; the same file is
		// loaded, so any queued name is dropped. Example: with "a.dat" loaded,
		// requestSave("b.dat") saves "a.dat", the saver's reply starts the load of "b.dat", and
		// LOADED then sets loadedFile to "b.dat".
		if (newFileName.length() <= 0) return;
		
		// 如果尚未加载缓存则直接加载
		if (loadedFile == null || loadedFile.length() == 0)
			loadCache(newFileName);
		else if (!newFileName.equals(loadedFile)) {
			pendingFile = newFileName;
			saveCache(loadedFile);
		}
		else {
			pendingFile = "";
		}
	}
	
	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}
	
	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}
	
	/**
	 * 获取缓存文件目录
	 * @return 缓存文件目录
	 */
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	/**
	 * 取消下载
	 * @param fromUri
	 */
	public final void cancelDownload(String fromUri) {
		// A cancel request is sent only for an item that is DOWNLOADING; QUEUED and all other
		// states are left as they are. The CANCELLED status is applied later, when
		// FileDownloader's broadcast arrives.
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		
		CacheItem.CacheState status = cache.getStatus(fromUri);
		
		// 当前已排队
		if (status == CacheItem.CacheState.QUEUED) {
		}
		// 当前正在下载的 
		else if (status == CacheItem.CacheState.DOWNLOADING) {
			// 取消下载缓存文件
			Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			startService(intent);
		}
	}

	/** 广播取消事件，通过 BROADCAST_CANCELLED */
	final void broadcastCancelled(String fileName) {
		// Carries the cache file name, as used by the save and load replies.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_CACHE_FILENAME, fileName);
		
		sendBroadcast(intent);
	}
	
	/**
	 * 从本地存储器删除文件，并把其缓存状态改回“准备好”。文件存在时在后台任务中删除。
	 */
	public final boolean deleteAudio(final String fromUri) {
		// 参数检查
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !StorageHelper.isAvailable() || !cache.isCached(fromUri)) return false;

		// Returns false only when a precondition fails; an item with no stored path returns true
		// without any change.
		final String path = cache.getPath(fromUri);
		if (path == null || path.length() <= 0) return true;
		
		// 绝不可以锁住活动图形用户界面线程
		File file = new File(path);
		// An existing file is deleted on a background FileDeleteTask, and this method returns true
		// before the deletion finishes; the outcome is reported through the callback.
		if (file.exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onComplete(boolean successful) {
					if (successful) {
						// The downloaded flag is cleared before the status becomes READY, for the
						// same reason as after a download. A service destroyed meanwhile has no
						// map left to update; the deletion is still told.
						if (cache != null) {
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}
						
						Intent intent = new Intent();
						intent.setAction(BROADCAST_DELETED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, fromUri);
						intent.putExtra(EXTRA_TO_PATH, path);
						sendBroadcast(intent);
					} else {
						// The error text comes from a string resource formatted with the path that
						// could not be deleted.
						String error = getString(R.string.unable_to_delete_file, path);
						
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ERROR);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_ERROR_MESSAGE, error);
						intent.putExtra(EXTRA_CACHE_FILE, fromUri);
						sendBroadcast(intent);
					}
				}
			});
			
			task.execute(path);
		} 		// 文件可能已删除或从未存在。不管怎么说, 当前状态无效更新
		else {
			// The file is already gone, so the state is reset at once; no BROADCAST_DELETED is
			// sent, only the status broadcast.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		}
		
		return true;
	}
	
	/**
	 * 开始下载音频项目。如果“覆盖”为false且文件已在缓存中，只广播已缓存事件。
	 * @param fromUri
	 * @param overwrite
	 * @param startPlayback
	 * @return 是否已处理该请求
	 */
	public final boolean downloadAudio(String fromUri, boolean overwrite, final boolean startPlayback) {
		// Returns false when there is no map, when the URI is empty, or when storage is
		// unavailable; in those cases no status changes.
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		// 如果已经可以使用项目，不需要再下载-状态只需改变
		if (!overwrite && cache.isCached(fromUri)) {
			String path = cache.getPath(fromUri);
			// 执行路径量是否实际存在
			File file = new File(path);
			// An item marked cached whose file is missing falls through and is downloaded again.
			if (file.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_CACHED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, startPlayback);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// 启动下载:1. 更新缓存状态 2. 创建路径 3. 开始下载
		if (StorageHelper.isAvailable()) {
			// QUEUED is set before the path is created, so listeners see the request before
			// FileDownloader starts.
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			
			// 注意一定要创建该目录 在开始下载之前
			File cacheDir = new File(cache.getCacheDirPath());
			cacheDir.mkdirs();
			
			// A fresh path replaces the stored one on every download, including re-downloads.
			String path = cache.createPath(fromUri);
			cache.setPath(fromUri, path);
			// 启动下载
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
			intent.putExtra(EXTRA_REQUEST_ACCEPT, "audio/*");					// Accept头
			intent.putExtra(EXTRA_AUTOPLAY, startPlayback);
			// The downloader always receives false here; the caller's overwrite argument only
			// controls the already-cached shortcut above.
			intent.putExtra(EXTRA_OVERWRITE, false);
				
			// 指定不接受的MIME类型列表 (e.g. HTML页面):
			ArrayList<String> forbidden = new ArrayList<String>();
			// Rejecting text/html keeps an HTML page from being saved as audio.
			forbidden.add("text/html");
			intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, forbidden);
			
			startService(intent);
		}
		else return false;
		
		return true;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
}
