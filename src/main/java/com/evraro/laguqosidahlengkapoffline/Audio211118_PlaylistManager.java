/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread. The last
 * good result is kept in a static field that other code reads and replaces through static
 * accessors. Each LOAD, EXPAND or SAVE intent moves a status through updateStatus, which sets the
 * volatile field and also commits the status name to shared preferences, so the static helpers can
 * report progress from any context. Results go out as broadcasts (loaded, not loaded, expanded,
 * saved or error), tagged with filename, playlist id or status extras. CANCEL is taken in
 * onStartCommand on the main thread: it raises a flag and cancels the loader or expander, and the
 * worker thread checks for that after its work returns.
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

public class Audio211118_PlaylistManager extends IntentService {

    /**
     * Shared across instances and threads through the static getter and setter. LOAD and EXPAND
     * replace it only on success, and SAVE writes whatever it holds, so EXPAND and SAVE act on an
     * earlier LOAD or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while the worker thread uses it; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns this, and the shown code never clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it to report why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio211118_PlaylistManager ()
    {
      // The name given to super names the worker thread that runs onHandleIntent.
      super("Audio211118_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the read neither failed nor was cancelled and the file
     * is young enough. Every other path returns null, leaving the reason in status (ERROR_LOADING,
     * STALE, NOT_FOUND); a plain cancel leaves status as the caller set it. A maxAgeMillis of zero
     * or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the file, so time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled, or the file holds no playlist.
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: with the default of one day, 86,400,000 ms, a file stamped 25 hours
                    // earlier has age 90,000,000 and is STALE, while one stamped an hour earlier
                    // is turned into a playlist.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or the second catch would make it unreachable and fail to compile.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than asking a live service. Returns UNKNOWN when nothing is
     * stored, and valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in updateStatus, or readers would only ever see
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a write that throws IOException all fall
     * through to ERROR_SAVING plus an error broadcast. Only a successful write returns early, with
     * SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // A CANCEL arriving during the save sets its state on this writer, because the field
            // now points here instead of at an earlier reader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // Status is stored before the broadcast, so a receiver calling readStatus sees
                // SAVED.
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is persisted before the next step and before
     * any broadcast sent right after it; apply would return before the write.
     */
    private void updateStatus (PlaylistStatus sts) {
        status = sts;
        SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", sts.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
          broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
          broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These three checks report what updateStatus last stored, whether or not a service is still
     * running.
     */
    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus sts = readStatus(context);
        return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is marked cancelled unless status is SAVING, so a writer in use during a save is
     * left alone. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
            if (status != PlaylistStatus.SAVING && loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
            if (expander != null) {
                if (expander.isPending() || expander.isRunning()) {
                    expander.cancel();
                }
            }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day; a value of zero or less disables
                // the staleness check.
                long maxage = intent.getLongExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                    // CANCEL may have arrived while read ran, so cancellation is checked after
                    // the load, not only before it.
                    if (cancelled || (loader != null &&  loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel outranks a loaded playlist: the result is dropped and
                        // currentPlaylist keeps its old value.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason loadPlaylist stored, such as STALE or NOT_FOUND, so
                        // receivers can tell a stale file from a missing one.
                        broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from an earlier LOAD or setCurrentPlaylist; with none, it
                // fails at once.
                playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                } else {
                    // The id is kept before playlist is replaced, so broadcasts after a failed or
                    // cancelled expansion still name the source playlist.
                    String playlistId = playlist.playlistId;
                    // Each of the four extras must name a string-array resource. They default to
                    // 0, and getStringArray throws Resources.NotFoundException for an id that
                    // names none.
                    int filesResID = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResID = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so save can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL taken before expansion starts ends the intent here, with nothing
                    // built.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        playlist = null;
                        return;
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                String [] files = res.getStringArray(filesResID);
                                String [] titles = res.getStringArray(titlesResID);
                                String [] descriptions = res.getStringArray(descsResID);
                                String [] types = res.getStringArray(typesResID);
                                // These fields are not passed to the PlaylistExpander constructor, so they
                                // are copied to keep them in the built playlist.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.location = playlist.location;
                                expander.artwork = playlist.artwork;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expand returns, since CANCEL can arrive from the main thread
                    // during expansion; a cancelled build is discarded and currentPlaylist is
                    // kept.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so receivers and a following SAVE see
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast within the same intent, so
                        // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist when its arguments pass the
                // checks.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.action.CANCEL".equals(action)) {
                // Currently this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                    if (loader != null) {
                        // Setting the state directly lets a read in progress see the cancel
                        // through isCancelled once it returns.
                        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
