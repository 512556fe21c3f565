/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * PlaylistFile and keeps it only if fresh. EXPAND rebuilds the held playlist from four
 * string-array resources through PlaylistExpander and may chain into savePlaylist. SAVE writes the
 * held playlist. onStartCommand sees CANCEL on the main thread before it is queued, so it can stop
 * work already running. Each step records a PlaylistStatus in a field and in SharedPreferences,
 * which loadStatus and the static queries read without binding.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.evraro.laguqosidahlengkapoffline.Playlist.PlaylistExpander;
import com.evraro.laguqosidahlengkapoffline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} manager for loading, saving and expanding audio playlists.
 */
public class Audio211115_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.evraro.laguqosidahlengkapoffline";
    /**
     * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
     * string, so all of them change together.
     */
    private static final String PREFS_KEY = PACKAGE_NAME + ".Audio211115.PlaylistManager";

    // Actions the service can perform
    private static final String ACTION_LOAD   = PREFS_KEY + ".action.LOAD";
    private static final String ACTION_SAVE   = PREFS_KEY + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFS_KEY + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFS_KEY + ".action.CANCEL";

    // Broadcasts the service can send
    private static final String BROADCAST_PLAYLIST_LOADED   = PREFS_KEY + ".broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so a receiver can tell a missing file (NOT_FOUND), an old one (STALE)
     * and an unreadable one (ERROR_LOADING) apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_KEY + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = PREFS_KEY + ".broadcast.PLAYLIST_SAVED";

    /**
     * Sent for failures and cancellations; it always carries the status name, and adds the
     * filename or playlist ID only when the caller passes one.
     */
    private static final String BROADCAST_ERROR = PREFS_KEY + ".broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME   = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID   = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Value in milliseconds; LOAD falls back to one day when it is absent, and a value of zero or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Static, so the held playlist outlives this service instance, which IntentService stops once
     * its queue is empty; other classes reach it through the accessors below.
     */
    private static Playlist playlist;
    static Playlist getPlaylist() { return playlist; }
    static void setPlaylist(Playlist p) { playlist = p; }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistFile of the latest load or save; each operation replaces it, so cancelLoad and
     * onDestroy act on the newest one.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    // Cancel file loading
    private void cancelLoad() {
        // Null until the first load or save has created a PlaylistFile.
        if (store != null) {
            // Forcing cancel
            store.state = PlaylistFile.LoaderState.CANCELLED;
        }
    }

    // Cancel playlist expansion
    private void cancelExpand() {
        if (expander != null) {
            expander.cancel();
        }
    }

    // Load the named playlist file from local storage, unless it is older than maxAge
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only for a fresh, successful read; every other outcome returns null
        // and is told apart by the status it sets.
        Playlist p = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taken before read, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() &&
                        !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms old
                    // gives STALE; a timestamp in the future gives a negative age and is also
                    // STALE unless maxAge is zero or less.
                    if ((maxAge <= 0) ||
                            ((age >= 0) && (age <= maxAge))) {
                        p = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    // A cancelled read sets no status here; the caller records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    //
    // Local playlist status management
    //

    private void setStatus(PlaylistStatus s) {
        // The field is set first for onDestroy and broadcastError; commit writes synchronously, so
        // loadStatus can read the value before any broadcast that follows.
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    // Publicly visible local playlist status
    static PlaylistStatus loadStatus(ContextWrapper c) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    //
    // Local broadcasts
    //
    private void broadcastError(final String filename, final String playlistId) {
        // Reads the status field, so every caller sets the failure status before calling this.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio211115_PlaylistManager() {
        super("Audio211115_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The store field serves both loads and saves, so status is what tells whether a busy store is
     * a reader that may be cancelled.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning())) {
            cancelLoad(); // Cancel file loading
        }
        // An expansion is cancelled whenever it is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            cancelExpand(); // Cancel playlist expansion
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the named playlist file from local storage and notify the result
                setStatus(PlaylistStatus.LOADING);
                // LOADING is stored before the filename is checked, so an invalid request passes
                // through LOADING and then ERROR_LOADING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is reported if the flag is set, if this load's store was
                    // cancelled, or if an expander left by an earlier EXPAND was cancelled.
                    if (!cancelled &&
                            ((store == null) || !store.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, and before the
                                // broadcast, so receivers read the new one.
                                playlist = p;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when the file was missing, stale or unreadable; the status
                            // set by loadPlaylist goes out with the filename.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overrides any status that loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist in memory and optionally save to supplied filename
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getPlaylist();
                if (p != null) {
                    String playlistId = p.playlistId;
                    // Resource IDs
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Every array ID must name a real resource; an ID left at the default 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before the work starts ends this intent without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.playlistId);
                        return;
                    } else if (p != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander replaces any previous one, so cancelExpand and
                            // onDestroy reach this expansion; the held playlist's metadata is
                            // copied onto it.
                            expander = new PlaylistExpander(playlistId, p.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                expander.description = p.description;
                                expander.language = p.language;
                                expander.category = p.category;
                                expander.version = p.version;
                                // The four arrays are expanded and the result is built into a new
                                // Playlist.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a finished result; expandedPlaylist is then discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            playlist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // and then SAVED or ERROR; the final status is SAVED or ERROR_SAVING, not
                        // EXPANDED.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                 } else {
                    // No playlist is held to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist to the supplied filename
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist, or a null or empty filename, makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL requests are handled in onStartCommand(...)
            }
        }
    }

    // Save the playlist to the named file
    private void savePlaylist(final Playlist p, final String filename) {
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            // Needed again on the EXPAND path, where the status was EXPANDED, so that onDestroy
            // sees SAVING and leaves the write running.
            setStatus(PlaylistStatus.SAVING);
            // The writer takes the reader's place in store.
            store = new PlaylistFile(p);
            if (store != null) {
                try {
                    // On IOException the status becomes ERROR_SAVING, and the error broadcast
                    // carries the filename.
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches a load or expansion
        // that onHandleIntent is busy with; super still queues the CANCEL intent, and
        // onHandleIntent later ignores it.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            cancelLoad();
            cancelExpand();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Is an expansion of the currently loaded playlist in progress?
    static boolean isExpanding(ContextWrapper c) {
        // Read from preferences, so the result reflects the last status written, even after the
        // service has stopped.
        return loadStatus(c) == PlaylistStatus.EXPANDING;
    }

    // Is a load or expansion in progress?
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = loadStatus(c);
        // EXPANDING counts as loading too.
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    // Is a save or expansion in progress?
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = loadStatus(c);
        // EXPANDING counts as saving because an expansion may end in a save.
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
}
