/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and keeps the result in a static current playlist. Progress is kept as a PlaylistStatus both in
 * a field and in private shared preferences, so readStatus and the is* helpers can check it from
 * any context. Results go out as broadcasts that carry the filename, playlist id or status. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags and cancels the loader or
 * expander that the worker thread checks.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211113_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last status set by updateStatus. broadcastError and the not-loaded broadcast read
	 * it, so they must come after the matching updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance and stays for the life of the process: a playlist
	 * loaded by one LOAD is still there for a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist = null;

	public Audio211113_PlaylistManager() {
		super("Audio211113_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is
	 * recent enough; otherwise it returns null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String inputPath, long ageLimit) {
		long now = 0;
		Playlist p = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.read(this, inputPath);
				// When the loader is stopped, nothing is read and the status stays LOADING; a file
				// that holds no playlist is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A limit of 0 or less turns the age check off, and a timestamp in the future
					// counts as stale. With the one-day default, a file written 25 hours ago (age
					// 90,000,000 ms > 86,400,000) is STALE and is not converted.
					if ((ageLimit > 0) && ((age < 0) || (age > ageLimit)))
						updateStatus(PlaylistStatus.STALE);
					else {
						p = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status is stored; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * Writes p to outputPath and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty path,
	 * or an IOException during the write ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String outputPath) {
		if ((p != null) && (outputPath != null) && !"".equals(outputPath)) { // otherwise INVALID PARAMETERS!
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if (loader == null)
				return;
			try {
				loader.write(this, outputPath);
				updateStatus(PlaylistStatus.SAVED);

				// Inform everyone that this occurred...
				Intent probe = new Intent();
				probe.setAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_SAVED");
				probe.addCategory(Intent.CATEGORY_DEFAULT);
				probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", outputPath);
				sendBroadcast(probe);
				// Returning here keeps the success path from reaching the ERROR_SAVING steps
				// below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputPath, null);
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the caller
				// broadcasts, and other components that read it see the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent probe = new Intent();
		probe.setAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.ERROR");
		probe.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers set the error status before calling this.
		probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(probe);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here, while isBusy below counts SAVING and EXPANDING but not
		// LOADING. All three read the stored status, which may have been left by an earlier run.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during a save is left alone. A loader still reading, and any
		// running or pending expander, is cancelled before the service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
				long ageLimit = intent.getLongExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) { // FILENAME IS REQUIRED!
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, ageLimit);
					// A cancel wins even when a playlist was built, so nothing loaded after CANCEL
					// becomes current.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							// Inform everyone that this has been loaded...
							Intent probe = new Intent();
							probe.setAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_LOADED");
							probe.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(p);
							probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(probe);
						}
					} else {
						// Inform everyone that this was not loaded...
						Intent probe = new Intent();
						probe.setAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						probe.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason nothing was loaded, for example STALE or NOT_FOUND as
						// set in loadPlaylist.
						probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
						probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(probe);
					}
				}
			} else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				// Expanding needs a current playlist; without one the result is ERROR_EXPANDING
				// with no playlist id.
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.playlistId;
					int filesId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks saving here. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra( // FILENAME IS REQUIRED!
							"com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist p = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					} else {
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs, so a CANCEL or onDestroy on
							// the main thread can stop it.
							expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.title);
							if (expander != null) {
								String []files = res.getStringArray(filesId);
								String []titles = res.getStringArray(titlesId);
								String []descrs = res.getStringArray(descrsId);
								String []types = res.getStringArray(typesId);
								expander.hostName = oldPlaylist.hostName; expander.source = oldPlaylist.source;
								expander.baseUrl = oldPlaylist.baseUrl; expander.language = oldPlaylist.language;
								p = expander.expand(files, titles, descrs, types).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// EXPANDED is stored and broadcast first; a requested save then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							// Inform everyone that this has been expanded...
							Intent probe = new Intent();
							probe.setAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							probe.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							probe.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
							sendBroadcast(probe);
						}

						if (saveAfter) savePlaylist(p, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a missing filename
				// gives ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it reaches a job the worker
		// thread is already running. The flag is never cleared on this instance.
		if ((intent != null) && "com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, where that action does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
