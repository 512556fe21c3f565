package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager is an IntentService that handles the loading,
 * saving, and expanding of playlists. It will post broadcasts to update
 * other components of the success or failure of their efforts.
 * 
 * Requests from other components should start the service with one of
 * the following actions:
 * 
 * <ul> 
 *   <li>ACTION_LOAD - If the requested playlist is loaded successfully,
 *   it will be available to other components via {@link #getPlaylist()}.
 *   Otherwise a status will be posted in a broadcast and available via
 *   {@link #readStatus(ContextWrapper)}.</li> 
 *   <li>ACTION_EXPAND - Expands the playlist currently loaded in memory
 *   with tracks read from string-array resources. If successful, it will
 *   be available to other components via {@link #getPlaylist()}, and if
 *   the intent includes a FILENAME extra and SAVE_AFTER_EXPANDING is set,
 *   an attempt will be made to save it. Otherwise a status will be posted
 *   in a broadcast and available via {@link #readStatus(ContextWrapper)}.</li> 
 *   <li>ACTION_SAVE - Saves the playlist currently loaded in memory to
 *   storage. It posts a broadcast indicating the results of the operation.
 *   If an error occurs, status will be available via
 *   {@link #readStatus(ContextWrapper)}</li> 
 *   <li>ACTION_CANCEL - Stops whatever is happening abruptly and
 *   stops the service.
 * </ul>
 */
public class Audio211120_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty. It is only replaced on a successful load or expand, so a failure leaves the
     * previous playlist in place.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError reports this field; setStatus also persists it for
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * A convenience method for other components to obtain a
     * currently loaded playlist. If successful, it will have
     * been stored as a class variable so it can be quickly accessed
     * elsewhere in the application.
     * 
     * @return A Playlist if one has been successfully loaded or
     *    expanded. Otherwise null;
     */
    static Playlist getPlaylist() {
        // Null until a LOAD or EXPAND has succeeded in this process.
        return currentPlaylist;
    }
    
    /* The standard constructor. */
    public Audio211120_PlaylistManager() {
        super("Audio211120_PlaylistManager");
    }

    /**
     * Loads a playlist from internal storage.
     * 
     * @param filename The filename of the file to found in
     *    internal storage.
     * @param maxAgeMillis The maximum aceptable age of the
     *    data file in milliseconds.
     * @return A Playlist if one has been successfully loaded.
     *    Otherwise null;
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long now = 0;
        long ageMillis = 0;
        
        playlistTask = new Playlist.PlaylistFile();
        if (playlistTask != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // measured age.
                now = System.currentTimeMillis();
                playlistTask.read(this, filename);
                // A cancelled read returns null without changing status, which stays LOADING for
                // the caller to report. A failed one is ERROR_LOADING.
                if (!(playlistTask.isCancelled()) && !(playlistTask.hasFailed())) {
                    ageMillis = now - playlistTask.timestamp;
                    // The age is in milliseconds, like maxAgeMillis. With the one-day default of
                    // 86400000, a file stamped 90000000 ms ago is STALE. A timestamp in the future
                    // also counts as STALE. A maxAgeMillis of zero or less turns the check off.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from ERROR_LOADING for other
                // read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        // Replaces the shared playlist for all components; passing null clears it.
        currentPlaylist = playlist;
    }
    
    /**
     * This is a convenience method to obtain the state of the Service
     * and determine what if anything its doing.
     * 
     * @param context The Context if the caller. Must be a ContextWrapper
     *    so we can get SharedPreferences
     * @return The current state of the Service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Reads the value setStatus persisted, so it works from any component even when the
        // service is not running. It reports the last status written, not whether work is actually
        // in progress. With no stored value the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Utility function to update the PlaylistStatus.
     * 
     * @param status The state to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a receiver that calls readStatus after a following
        // broadcast sees this value.
        SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
       
    }

    /**
     * Broadcast the current status as an error.
     * 
     * @param filename The filename, or null
     * @param playlistId The id of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // The broadcast carries the status field, so setStatus must be called first. The filename
        // and id extras are added only when they are non-null.
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
     
        sendBroadcast(msgIntent);
    }

    /**
     * A convenience method that examines the running state and related status of the service
     * to determine if the service is expanding.
     * 
     * @param context A context to interrogate shared properties
     * @return <b>true</b> if the service is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Based only on the persisted status, not on whether the service is running.
        PlaylistStatus status = Audio211120_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A convenience method that examines the running state and related status of the service
     * to determine if the service is loading or expanding a playlist.
     * 
     * @param context A context to interrogate shared properties
     * @return <b>true</b> if a playlist is being loading or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio211120_PlaylistManager.readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A convenience method that examines the running state and related status of the service
     * to determine if the service is saving or expanding a playlist.
     * 
     * @param context A context to interrogate shared properties
     * @return <b>true</b> if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio211120_PlaylistManager.readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Standard overrides
     */
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish. A pending or running
        // load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistTask != null)
                && ((playlistTask.isPending()) || (playlistTask.isRunning()))) {
            playlistTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // An expansion is cancelled whatever the status.
        if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean save = false;
        String filename = null;
        Playlist playlist = null;
        
        Resources res = null;
        
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so an empty name still moves the
                // status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails without touching storage.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A cancel that arrives after a
                    // successful read still reports CANCELLED_LOADING and leaves the shared
                    // playlist unchanged.
                    if (cancelled
                            || ((playlistTask != null) && (playlistTask.isCancelled()))
                            || ((expandTask != null) && (expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before sending, so receivers can call
                            // getPlaylist at once.
                            setPlaylist(playlist);
                            msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(msgIntent);
                        }
                    } else {
                        // implied error. status in SharedPreferences.
                        Intent msgIntent = new Intent();
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        msgIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
                        msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
     
                        sendBroadcast(msgIntent);
                    }
                }
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.EXPAND".equals(action)) {
                int fileArrayResId = 0;
                int titleArrayResId = 0;
                int descriptionArrayResId = 0;
                int typeArrayResId = 0;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;
                setStatus(PlaylistStatus.EXPANDING);
                
                // A playlist must exist
                playlist = getPlaylist();
                if (playlist != null) {
                    // The id is kept because playlist is later replaced by the built result or set
                    // to null, and the error broadcasts still need the id.
                    String pId = playlist.playlistId;
                    fileArrayResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titleArrayResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionArrayResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typeArrayResId = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag. An empty filename turns it off.
                    // A null filename still sets it and ends in ERROR_SAVING inside savePlaylist.
                    if ((!("".equals(filename))) && 
                            (intent.getBooleanExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        save = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expandTask != null) {
                                files = res.getStringArray(fileArrayResId);
                                titles = res.getStringArray(titleArrayResId);
                                descriptions = res.getStringArray(descriptionArrayResId);
                                types = res.getStringArray(typeArrayResId);
                                // The expander takes only id and name in its constructor. The
                                // other metadata is copied over so the built playlist keeps it.
                                expandTask.description = playlist.description;
                                expandTask.author = playlist.author;
                                expandTask.category = playlist.category;
                                expandTask.artwork = playlist.artwork;
        
                                // The built playlist replaces the loaded one. The arrays are
                                // passed in the order files, titles, descriptions, types.
                                playlist = expandTask.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation takes precedence over a successful build.
                    if ((expandTask != null) && (expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);
                    } else if (playlist == null) {
                        // implied error. status in SharedPreferences.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast so receivers see the
                            // expanded version.
                            setPlaylist(playlist);
                            msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(msgIntent);
                        }
                        // The save runs after the EXPANDED broadcast. Listeners get EXPANDED
                        // first, then SAVED or an error, and the status ends as SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set up front, so onDestroy will not cancel the write. savePlaylist
                // reports ERROR_SAVING when there is no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    

    private void savePlaylist(Playlist playlist, String filename) {
        // Only a playlist with a non-empty filename is written. Every other path falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // playlistTask now refers to the writer, so a CANCEL or onDestroy acts on the save.
            playlistTask = new Playlist.PlaylistFile(playlist);
            if (playlistTask == null) {
                return;
            }
            try {
                playlistTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(msgIntent);
                // Returns early so a successful save does not also report an error.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can interrupt work
        // already running on the worker thread. onHandleIntent would only see it after the current
        // job finished.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent ignores it. Other actions are
        // simply queued.
        return super.onStartCommand(intent, flags, startId);
    }

}
