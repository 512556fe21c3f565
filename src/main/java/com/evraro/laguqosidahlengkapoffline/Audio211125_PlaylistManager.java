/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a stored playlist file
 * and checks its age, EXPAND builds a full playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Intents are handled one at a time on
 * the service's worker thread, and each outcome is announced by a broadcast carrying the filename,
 * the playlist id or the status. The static current playlist is shared state: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it as input. Every status change is also
 * committed to private shared preferences, so other components can poll it through readStatus,
 * isLoading, isSaving and isExpanding without binding to the service.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211125_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers of the static accessors; within this class it is set
     * only after a successful load or expand, before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile   playlistStore;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; nothing in this class sets it back to false, so it
	 * stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it as their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio211125_PlaylistManager() {
        super("Audio211125_PlaylistManager");
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file was read without cancellation or failure and its
	 * timestamp is recent enough; otherwise it returns null. Example: with maxAge of 86,400,000 ms
	 * and a file stamped 7,200,000 ms before now, age is 7,200,000 and the result is FRESH, while
	 * a timestamp later than now gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The new store is kept in the field before reading so a CANCEL or onDestroy on the main
		// thread can mark this very read as cancelled.
		playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // If the loader reports cancellation without throwing, no status is set here and
                // the caller's status stays as it was. A failed read is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A maxAge of zero or less turns the age check off, so any readable file
                    // counts as fresh.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus from any context, falling back to UNKNOWN when
	 * none was stored; within this class the key is only written with an enum name, which valueOf
	 * turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences   sharedPref = null;
		PlaylistStatus      status     = PlaylistStatus.UNKNOWN;

		sharedPref = contextWrapper.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; any other input, or an
	 * IOException from the write, ends in ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first and then commits the name synchronously with commit(), so the value
	 * is persisted before any broadcast that follows; callers must call this before
	 * broadcastError, which reports the field's current value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences sharedPref = null;
		sharedPref = getSharedPreferences(
				  		   "com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editPref = sharedPref.edit();
			if (editPref != null) {
				editPref.putString("STATUS", status.name());
				editPref.commit();
			}
		}
	}

	/**
	 * Error broadcast shared by all three actions; filename and playlist id are added only when
	 * non-null, so receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Counts EXPANDING as loading as well, so this is true throughout an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
	
	/**
	 * Also true during EXPANDING, so while an expand runs both this and isLoading report true.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the store is left alone so the write is not marked
		// cancelled; any other pending or running load is marked CANCELLED, and a pending or
		// running expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStore != null) && 
				(this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is committed first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
				// Default maximum age: one day
				long maxAge = intent.getLongExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
													          (24L*60L*60L*1000L));
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the read returns, from the flag, the store's own
				// state or an expander left from an earlier EXPAND on this instance, and it wins
				// over a successful read: the playlist is discarded and currentPlaylist is not
				// changed.
				if (this.cancelled || 
					(this.playlistStore != null && this.playlistStore.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before sending so receivers can fetch the
						// new playlist through getCurrentPlaylist as soon as the broadcast
						// arrives.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The STATUS extra tells receivers why nothing was loaded, such as STALE for
					// an out-of-date file or NOT_FOUND for a missing one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
            else if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				// EXPAND needs a playlist already in currentPlaylist, set by an earlier LOAD,
				// EXPAND or setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Taken from the input so the cancel and error broadcasts below name the playlist
				// being expanded even when no result is built.
				String playlistId = inputPlaylist.playlistId;
                // Each of the four ids must name a string-array resource; getStringArray is called
                // with whatever value arrives here.
                int filesResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                boolean saveRequested = intent.getBooleanExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than
                // the empty string; a null filename still passes this test and is then rejected by
                // savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (saveRequested);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.playlistId);
                    return;
                }
                else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expanding so onStartCommand
                        // and onDestroy can cancel it from the main thread; metadata is copied
                        // from the input playlist and only the track list comes from resources.
                        this.expander = new Playlist.PlaylistExpander(inputPlaylist.playlistId, inputPlaylist.title);
                        if (this.expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.description = inputPlaylist.description;
                            this.expander.category = inputPlaylist.category;
                            this.expander.author = inputPlaylist.author;
                            this.expander.artwork = inputPlaylist.artwork;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expand is checked before the result is published,
                // so a cancelled expand never replaces currentPlaylist.
                if ((this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the playlist is published before the broadcast; this
                        // broadcast carries only the playlist id, not a filename.
                        currentPlaylist = playlist;
						broadcastIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID",
																	 playlist.playlistId);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread right after the expanded broadcast,
                    // moving status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Reads currentPlaylist as it is when this intent reaches the worker thread, so a
				// SAVE queued behind a LOAD or EXPAND writes that result.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel work was already done in onStartCommand when this intent arrived, so
				// nothing is left to do once the queue reaches it.
				return;
			}
		}
	}		

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {

			String action = intent.getAction();
			
			if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
                if (this.expander != null) {
                    this.expander.cancel();
                }
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
