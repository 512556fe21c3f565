package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in background
 * threads.
 */
public class Audio211122_PlaylistManager extends IntentService {

    // Handle to playlist in memory
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onHandleIntent runs on the IntentService worker thread,
     * while onStartCommand and onDestroy run on the main thread and read or change them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio211122_PlaylistManager() {
        super("Audio211122_PlaylistManager");
    }

    /**
     * Returns a handle to the in-memory playlist loaded by the PlaylistManager
     * service.
     *
     * @return the playlist that's currently in memory
     */
    static Playlist getCurrentPlaylist() {
        // Held in a static so it outlives this service instance, which IntentService stops once
        // its queue is empty.
        return currentPlaylist;
    }

    /**
     * Returns the status of the playlist manager service, as last stored in
     * the shared preferences.
     *
     * @param context the context in which to check service status
     * @return the playlist manager's last stored status, or UNKNOWN if none
     * is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and PREFKEY_STATUS must match those in setStatus, or the
        // stored status is never found.
        SharedPreferences sp = context.getSharedPreferences(
                "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFKEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so renaming a constant breaks values already stored.
                status = PlaylistStatus.valueOf(sp.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the in-memory handle to the playlist handled by the PlaylistManager
     * service.
     *
     * @param playlist the playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the last stored status of the playlist manager is
     * expanding a playlist.
     *
     * @param context the context in which to check service status
     * @return true if the playlist manager was expanding a playlist,
     * false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it can report a state left by an earlier run of the
        // service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the last stored status of the playlist manager is
     * loading or expanding a playlist.
     *
     * @param context the context in which to check service status
     * @return true if the playlist manager was loading or expanding a
     * playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the last stored status of the playlist manager is
     * saving or expanding a playlist.
     *
     * @param context the context in which to check service status
     * @return true if the playlist manager was saving or expanding a
     * playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If saving, allow to finish
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // The store is cancelled by setting its state directly; a store that is neither
            // running nor pending is left alone.
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including SAVING.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        // Flags are set before the superclass stops the worker looper, so a job still running can
        // see them.
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validating, so isLoadingOrExpanding reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86400000 ms (24 × 60 × 60 × 1000, one day); zero or a negative value
            // turns off the age check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the read, so a playlist read before a cancel is
                // dropped and the current one kept.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        out.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(out);
                    }
                } else {
                    // EXTRA_STATUS carries the reason loadPlaylist stored, such as STALE or
                    // NOT_FOUND.
                    Intent out = new Intent();
                    out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra(EXTRA_STATUS, status.name());
                    out.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(out);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever playlist is in memory; with none loaded the request ends in
            // ERROR_EXPANDING.
            Playlist src = getCurrentPlaylist();
            Playlist expanded = null;

            if (src != null) {
                String id = src.playlistId;

                // A missing extra yields 0, and getStringArray throws Resources.NotFoundException
                // for it, so all four ids are required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.playlistId);
                    return;
                } else if (src != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(src.playlistId, src.title);
                        if (playlistExpander != null) {
                            String[] loadedFiles = res.getStringArray(filesResId);
                            String[] loadedTitles = res.getStringArray(titlesResId);
                            String[] loadedDescriptions = res.getStringArray(descriptionsResId);
                            String[] loadedTrackTypes = res.getStringArray(trackTypesResId);
                            // The source metadata is copied to the expander before expand, so the
                            // built playlist keeps it.
                            playlistExpander.description = src.description;
                            playlistExpander.basePath = src.basePath;
                            playlistExpander.baseUrl = src.baseUrl;
                            playlistExpander.timeFormat = src.timeFormat;
                            expanded = playlistExpander.expand(loadedFiles, loadedTitles, loadedDescriptions,
                                    loadedTrackTypes).build();
                        }
                    }
                }

                // Checked even when expand returned a result, so a cancel during expansion wins
                // over a built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        out.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                        sendBroadcast(out);
                    }
                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * CANCEL is handled here on the main thread so it takes effect at once, instead of waiting in
     * the queue behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any task in progress
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with requests still queued.
            stopSelf();
        }
        // The superclass call still queues the CANCEL intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a saved playlist into memory.
     *
     * @param filename the name of the file in the application's files directory
     *                 from which to load the playlist
     * @param maxAgeMillisecs maximum age of the saved playlist; returns
     *                 null if file is stale; zero or negative value is ignored
     *                 and playlist is returned regardless of time stamp
     * @return the playlist loaded from the specified file, or null if a problem
     * was encountered.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onDestroy and a CANCEL can reach the running read.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the read's own duration does not age the
                // file.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A future timestamp gives a negative age and is rejected unless the check is
                    // off. Example: limit 86400000 and age 90000000 give STALE.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so this catch must stay first to report
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the in-memory playlist to the application's files directory.
     *
     * @param playlist the playlist to be saved
     * @param filename the name of the file to which the playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier store; onDestroy leaves it running because the status is
            // SAVING.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                // SAVED is stored only when write returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status of the PlaylistManager service in the shared
     * preferences file.
     *
     * @param status the status to set for the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, because the broadcasts read EXTRA_STATUS from it.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before this worker
                // thread goes on.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers must call setStatus before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * The name of the action to load the playlist from a file.
     */
    static final String ACTION_LOAD = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.LOAD";

    /**
     * The name of the action to save the playlist to a file.
     */
    static final String ACTION_SAVE = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.SAVE";

    /**
     * The name of the action to expand the playlist.
     */
    static final String ACTION_EXPAND = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.EXPAND";

    /**
     * The name of the action to cancel the currently running service.
     */
    static final String ACTION_CANCEL = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.CANCEL";

    /**
     * The name of the broadcast that notifies of a playlist load.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The name of the broadcast that notifies of a playlist saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The name of the broadcast that notifies of a playlist expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The name of the broadcast that notifies of a playlist not loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The name of the broadcast that notifies of errors.
     */
    static final String BROADCAST_ERROR = "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.ERROR";

    /**
     * The name of a string extra parameter that specifies the name of a Playlist file
     * in the application's files directory.
     */
    static final String EXTRA_FILENAME = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME";

    /**
     * The name of a long extra parameter that specifies the number of
     * milliseconds before a playlist is considered too old to load.
     */
    static final String EXTRA_MAX_AGE_MILLIS = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of a string array resource extra parameter that specifies the
     * playlist file names for an expanded playlist.
     */
    static final String EXTRA_FILES_RES_ID = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The name of a string array resource extra parameter that specifies the
     * playlist track titles for an expanded playlist.
     */
    static final String EXTRA_TITLES_RES_ID = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The name of a string array resource extra parameter that specifies the
     * playlist track descriptions for an expanded playlist.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The name of a string array resource extra parameter that specifies the
     * playlist track types for an expanded playlist.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name of a boolean extra parameter that specifies whether an expanded
     * playlist should be saved.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name of a string extra parameter that specifies the latest status of
     * the playlist manager service.
     */
    static final String EXTRA_STATUS = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS";

    /**
     * The name of an extra parameter that specifies the ID of a playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID";

    // A playlist older than this many milliseconds is considered stale.
    final private static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The value stored under this key is always a PlaylistStatus name.
     */
    final private static String PREFKEY_STATUS = "STATUS";
}
