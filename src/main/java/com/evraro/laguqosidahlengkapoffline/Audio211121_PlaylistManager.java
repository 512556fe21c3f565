/*
 * Runs playlist work on the IntentService worker thread: loading from a file, expanding from
 * string-array resources, and saving to a file. Each action records its progress as a
 * PlaylistStatus, both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Results go out as broadcasts carrying a
 * filename or playlist id. The loaded or expanded playlist is kept in a static field, which EXPAND
 * and SAVE then read, so one of them needs a prior LOAD or setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand on the main thread, which sets flags that the worker checks after
 * each long step.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211121_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance. It is set by a successful LOAD or EXPAND, or
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns the playlist only when it is FRESH; otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING in status. A loader that was cancelled without failing sets no
     * status here, so status stays LOADING and the caller reports the cancel. A threshold of 0 or
     * less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long thresholdMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The current time is taken before the read, so a slow read does not add to
					// the measured age. With the one-day default of 86,400,000 ms, a timestamp 25
					// hours old gives 90,000,000 ms and marks the file STALE. A timestamp in the
					// future gives a negative age, which is also STALE.
					long elapsedMillisecs = timeNow - loader.timestamp;

					if (thresholdMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > thresholdMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// If the stored name matches no constant, valueOf throws IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. An IOException from the write ends up on the same
	 * path. Only a completed write returns early, after SAVED and the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is already persisted when this returns and
	 * the static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString("STATUS", status.name());
				editPrefs.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure happened, because every error case
		// shares this one action.
		broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio211121_PlaylistManager() {
		super("Audio211121_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the write is not cut off. The
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

	    	if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
				// defaults to one day
				long thresholdMillisecs = intent.getLongExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// MAX_AGE_MILLISECS defaults to one day when the extra is absent. Passing 0
					// accepts a file of any age.
					playlist = loadPlaylist(filename, thresholdMillisecs);

					// Cancellation is checked after the load, so a CANCEL that arrives during the
					// read reports CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so receivers of
							// PLAYLIST_LOADED can fetch the playlist through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The STATUS extra tells why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			}
	    	else if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.playlistId;
					// A missing array id comes back as 0. getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers must supply
					// all four.
					final int mediaFilesResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleKeysResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionKeysResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeKeysResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(filename)
												     && intent.getBooleanExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						playlist = null;
						return;
					}
				    else if (playlist != null) {
				    	Resources res = getResources();
				    	if (res != null) {
				    		// The expander takes the current playlist's id, title and metadata,
				    		// and builds a new playlist from the four resource arrays.
				    		expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
				    		if (expander != null) {
					    		String[] mediaFiles = res.getStringArray(mediaFilesResId);
					    		String[] titleKey = res.getStringArray(titleKeysResId);
					    		String[] descriptionKeys = res.getStringArray(descriptionKeysResId);
					    		String[] trackTypeKeys = res.getStringArray(trackTypeKeysResId);
					    		expander.description = playlist.description;
					    		expander.author = playlist.author;
					    		expander.category = playlist.category;
					    		expander.artwork = playlist.artwork;
					    		playlist = expander.expand(mediaFiles, titleKey, descriptionKeys, trackTypeKeys).build();
							}
				    		else {
				    			playlist = null;
				    		}
				    	}
				    	else {
				    		playlist = null;
				    	}
				    }

					// This is checked after expanding, so a cancel during expand wins over any
					// built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							sendBroadcast(broadcast);
						}
						// Saving changes status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	    	else if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
	    	else if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.CANCEL".equals(action)) {
	    		// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent is delivered, before it is queued behind
		// the current work. That lets CANCEL reach a worker that is busy. The intent is still
		// passed to super, and onHandleIntent ignores it there.
		if ((intent != null) && "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and its onDestroy cancels any loader or expander that is
			// still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
