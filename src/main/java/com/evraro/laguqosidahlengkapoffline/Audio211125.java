/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds to the playback service,
 * and mirrors playback in the play and pause buttons, seek bar, time labels and track list.
 * Commands go out as intents to the playback, cache, ringtone and playlist manager services, and
 * results come back through three registered broadcast receivers and two service connections.
 * onStart binds and registers everything, and onStop saves, unbinds and unregisters, so receivers
 * act only between those two calls. Shuffle and repeat modes persist in one named preferences
 * file, while list scroll position and player state go into the activity's own preferences.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * long-press listener for the track list adapter, so those callbacks land in onClick, onItemClick
 * and onCreateItemContextMenu below.
 */
public class Audio211125 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener,
                                                                    TrackListAdapter.OnItemContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback service broadcasts into screen updates, matching on the action string. Every
     * branch sits behind isPlayingThisPlaylist, so broadcasts about a session on another playlist
     * leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Each comparison below puts the literal first, so a null action matches nothing and
            // the broadcast is dropped.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.

            if (isPlayingThisPlaylist())
            {
                if ("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
                    int playerType = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be present and exactly match an AudioService.PlaybackState
                    // name. Enum.valueOf throws on null or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // The play button stays visible while paused, and the blinker starts
                        // toggling the current-time label so the paused position flashes.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                                blinker.start();

                            break;
                        }

                        case Playing:
                        {
                            // updateSeekBar reloads the bar's maximum and position and posts
                            // progressUpdater, which keeps the bar moving once per second while
                            // the service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stopping the blinker can leave the label on its invisible phase, so
                            // it is forced visible afterwards; the same pair appears in the
                            // Preparing and Stopped cases.
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // While a track prepares, the title is refreshed from the service and the
                        // pause button is already shown (playing is passed as true). The bar and
                        // label reset to the start of the new track.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped:
                        {
                            // onStop clears the seekBar field, so it is looked up again here
                            // before being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears a track title but keeps the no-track message. For
                            // example, a statusText of "Song A" becomes "", while a statusText
                            // equal to the no_track string stays. A null statusText is also left
                            // as is.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");

                            break;
                        }

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so each row's play state icon
                    // follows the service. recyclerView is set in onCreate, before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                if ("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the UI with the new stream position.

                    if (seekBar != null)
                    {
                        // The same position value drives both the bar and the label, in the units
                        // the bar's maximum was set from in updateSeekBar.
                        int position = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else
                if ("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");

                    // A null or empty text becomes the no-track message. A real title is blanked
                    // when the service is stopped and the screen does not already show the
                    // no-track message, so a stopped player shows an empty title instead of the
                    // last track.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else
                if ("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else
                if ("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a broadcast with no message changes
                    // nothing.
                    String message = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the playlist and the playback state,
     * off the UI thread. doInBackground returns whether any record changed, and onPostExecute
     * redraws the list only in that case. The activity field must point to the owning screen
     * before execute, because doInBackground dereferences it without a check.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio211125 activity;

        @Override
        protected final Object doInBackground (Object... params)
        {
            boolean changed = false;

            // With no playlist or no bound cache service the task does nothing and reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both preference flags are read once per run, so a change made during the loop
                // takes effect on the next run.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isCurrent is used only together with thisPlaylist, so when the service plays
                    // another playlist the empty item from AudioItem.empty() never marks a row as
                    // current.
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between items, not in the middle of updating one.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentTrack);

                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Drop the cached flag if the cached file is missing.

                            if (cacheItem.downloaded && (cachingEnabled && activity.isCachedFilePresent(uri)) == false)
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Only items still QUEUED start downloading, and only when
                            // auto-download is on. Non-cacheable items and live streams are never
                            // downloaded.
                            if (autoCache && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && item.type.isLiveStream() == false)
                                    activity.cacheService.downloadAudio(item.uri, false, false);
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING ||
                                 state == CacheItem.CacheState.STREAMING) &&
                                (thisPlaylist == false || isCurrent == false))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. A stopped service leaves the record
                        // unchanged.
                        if (thisPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else
                            if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service bound, only the missing-file check runs; play state
                    // records are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.contains(uri) &&
                            activity.cacheService.getItem(uri).downloaded &&
                            (cachingEnabled && activity.isCachedFilePresent(uri)) == false)
                        {
                            activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }

            // The flag is boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task does not touch the list, since onStop may already have released the
            // screen's services.
            if (isCancelled() == false)
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results for load, expand and error. Unlike the playback
     * receiver, it has no same-playlist gate, because these broadcasts concern this screen's own
     * playlist file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceAttached is computed before the playlist field is replaced. It is true
                // when the service has no playlist or holds the same playlist as the old one, and
                // only then is the new object handed to the service below.
                boolean serviceAttached = audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle modes come from preferences and override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist arrives through the manager's static holder, not through the
                // intent; a null result leaves the current playlist unchanged.
                Playlist loadedPlaylist = Audio211125_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the loaded playlist with the item playing in the audio service.

                    syncPlaylistWithService(playlist);

                    // The list is redrawn and the indicators refreshed before savePlaylist, which
                    // places this playlist in the manager's holder and asks the manager to write
                    // it to PLAYLIST_FILENAME.
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (serviceAttached)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // After a reload while the service is paused on this playlist, the time label
                    // starts flashing as it does after a pause.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else
            if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved playlist exists, the playlist is expanded from the resource
                // arrays instead; that result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else
            if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This mirrors the loaded case, without the save (expandPlaylist asked the manager
                // to save after expanding) and without the seek bar refresh. The refresh spinner
                // is hidden even when no playlist came back.
                boolean serviceAttached = audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                              audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio211125_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the expanded playlist with the item playing in the audio service.

                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceAttached)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else
            if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant, because valueOf throws on
                // any other string. Only ERROR_EXPANDING changes the screen, by stopping the
                // refresh spinner.
                String statusStr = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusStr != null)
                {
                    status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private static boolean isEnabled = true;

    /**
     * One checker is shared by every instance of this screen and answers isParentReachable.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    /**
     * The manager reads and writes the playlist under this name for load, expand-and-save and
     * save.
     */
    private static final String PLAYLIST_FILENAME = "Audio211125_playlist.json";
    /**
     * The cache service loads its records from this file each time the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Audio211125_cache.dat";
    /**
     * Named preferences that hold the repeat and shuffle modes. They are separate from
     * getPreferences, which holds the list scroll position and player state.
     */
    private static final String PREFS_NAME = "com.evraro.laguqosidahlengkapoffline.AudioActivity";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Holds the first fully visible list row, written by savePlaybackState and used to scroll the
     * list in refreshList; it is not the playing track.
     */
    private static final String KEY_TRACK_POSITION = "listIndex";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the item whose track info lookup was running when state was saved; onCreate treats
     * its presence as a pending lookup.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Request codes 1 to 3 also serve as context-menu group IDs (see onCreateItemContextMenu and
     * onContextItemSelected). They must not collide with the other group IDs handled there: 4, 6
     * and 11 to 19. Code 50 is used only as the activity result code for the write-settings
     * screen.
     */
    private final static int PERMISSION_SETTINGS_RINGTONE = 50;
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Dialog IDs are used only by showDialog, onCreateDialog and onPrepareDialog, so their values
     * do not meet the permission codes, which are menu group and request codes.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means no fallback title is chosen yet; onCreate fills it with DefaultName's resource ID,
     * and the share paths use it when a track yields no text.
     */
    int fallbackTitleResId = -1;
    private int toolbarColor;

    // State saved to Bundle or preferences

    private String statusText;
    /**
     * Request code and playlist position of a sound-setting request that is waiting for a
     * permission answer, -1 when nothing waits. They are cleared on refusal, cancel and every
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * An ARGB color, white with alpha 0xdf. applyTheme replaces both colors from the toolbar theme
     * or the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private boolean configRetained;

	// (State saved to bundle or preferences - end.)

    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private BlinkController blinker;

    /**
     * The handler is created with the activity on the main thread, so every runnable posted to it,
     * such as showTrackInfo's, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track info state, filled by showTrackInfo, drawn by onPrepareDialog, and carried across
     * recreation through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The metadata lookup in progress; the progress dialog's cancel and onDestroy cancel it.
     */
    LoadTask infoLoadTask;
    /**
     * Compared by isNewHtml: a live-stream URI equal to this value skips the HTML lookup. volatile
     * makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handlers in
     * onContextItemSelected; the share action flag also keeps or removes the toolbar share item.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;

    // Playlist UI.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Broadcast receivers and services

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The screen's playlist. After onServiceConnected it may be the very object the service holds,
     * or a separate object that isSamePlaylist matches.
     */
    private Playlist playlist;

    /**
     * Drives the save in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;

    // MediaItem UI
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is not needed;
     * showRefreshAction then defers via startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkOn = false;

    /**
     * Posted to the seek bar, it moves the bar and label once per second and reposts itself only
     * while the service reports playing.
     */
    private Runnable progressUpdater;

    private CacheStateTask cacheStateTask;
    private CacheLoadTask loadTask;
    private boolean cacheBound;
    /**
     * True only when onCreate got no saved state. It is cleared after the first autoplay decision,
     * made by onServiceConnected or refreshList, whichever first has both a playlist and a
     * service.
     */
    private boolean firstLaunch;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder wraps a reference to the running service. The seek bar is updated at
            // once, so a screen opened mid-track shows the current position.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already has a non-empty playlist with the same identity, the
                // screen adopts the service's object so both share one instance, and the adapter
                // is pointed at it. A different playlist in the service is left alone. An empty or
                // absent one is replaced by the screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;

                        // Auto-resume is turned off whenever the screen takes charge of the
                        // service's playlist, here and in playTrack and the pause, stop and reset
                        // menu actions.
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    audioService.setAutoResume(false);
                }

                // On first launch, track 0 starts once the service is bound and a playlist exists,
                // when the service is stopped, or paused on a different playlist.
                if (firstLaunch)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false))
                        playTrack(0);
                    firstLaunch = false;
                }
            }

            // The indicators come from preferences, so they stay right even when no playlist
            // exists yet.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service loads its records from CACHE_FILENAME; a disconnect drops
     * the cache load task with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * The two runnables are built before any view exists and reach views only through fields
     * looked up later, so they must check those fields for null.
     */
    public Audio211125()
    {
        // Toggles the current time view on and off while playback is paused.
        blinker = new BlinkController(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Each run flips blinkOn, so successive runs alternate the label between
                    // visible and invisible.
                    if (currentTimeView != null)
                    {
                        if (blinkOn)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkOn = !blinkOn;
                    }
                }
            });
        progressUpdater = new Runnable()
            {
                @Override
                public final void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int seekPosition = audioService.getCurrentPosition();
                            // -1 means the service has no position; the label then shows 0:00 and
                            // the bar gets the -1 as is.
                            if (seekPosition != -1)
                            {
                                seekBar.setProgress(seekPosition);
                                setCurrentTime(TimeFormat.format(seekPosition));
                            }
                            else
                            {
                                seekBar.setProgress(seekPosition);
                                setCurrentTime("0:00");
                            }

                            // Reposting stops once playback is not playing, so a pause or stop
                            // ends the chain; updateSeekBar starts it again.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Asks the playlist manager to load the saved playlist, accepting a file no older than ttl
     * milliseconds. onCreate passes 0 while track info is shown or pending and a day otherwise.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long ttl)
    {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.LOAD", null, this, Audio211125_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible. Pause shows only when playing is true and the
        // service is on this playlist; for example, a playing service on another playlist still
        // leaves play visible here.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateSeekBar ()
    {
        // The bar is looked up on every call because onStop clears the field. It is enabled only
        // when the service plays this playlist, so it cannot seek another playlist's track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when titleView is null, which happens after onStop
                    // or playTrack cleared it, so a newly started track shows its title.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call, so only one seeks the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged (SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // drag either way. Progress set by code has fromUser false and is ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch (SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch (SeekBar bar)
                    {
                    }
                });

                // The buttons follow the service's current play state every time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Code 50 returns from the system write-settings page. If the permission is now granted,
        // the saved request goes on to the storage permission step; otherwise it is dropped. For
        // example, an alarm request for row 4 continues as ensureStoragePermission(3, 4).
        if (requestCode == PERMISSION_SETTINGS_RINGTONE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingPosition != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

   @Override
   public void onClick(View view)
   {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the screen's playlist to the service each time and starts it at
                    // the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                                Audio211125.this, audioService.getClass());
                    intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX",
                                                (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                                Audio211125.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                                Audio211125.this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the screen's cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                                Audio211125.this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                                    Audio211125.this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // The current mode is read from preferences, not from the playlist, so the toggle
                // follows the last saved choice.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Each tap advances the repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                        getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                        getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
   }
    /**
     * Asks for external storage write permission, then sets the sound. position carries a
     * playlist index, which later reaches setRingtone as its index argument. The pending fields
     * are kept until the asynchronous answer arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission (int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                        != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // its positive button requests the permission with the saved pendingRequestCode, which
            // equals requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE: // Yes
                                {
                                    ActivityCompat.requestPermissions(Audio211125.this,
                                                            new String[]{
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                            },
                                                            pendingRequestCode);
                                    break;
                                }

                                // The negative button and any other choice clear the pending
                                // request; a back-press or touch outside the dialog reaches the
                                // cancel listener below, which clears it too.
                                case DialogInterface.BUTTON_NEGATIVE: // No
                                default:
                                {
                                    // Exit

                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                // Request the permission; the result arrives in onRequestPermissionsResult.

                ActivityCompat.requestPermissions(this,
                                                    new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                    requestCode);
            }
        }
        else // Have permission
        {
            // With the permission already held, the sound is set at once and the pending pair
            // cleared, so onRequestPermissionsResult is never involved. An unknown code does
            // nothing.
            switch (requestCode)
            {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void setRingtone (int index, int type)
    {
        // The checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony present when the type is a ringtone. The first failure shows a
        // toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist's asset folder and the
                        // sound type; its answer arrives as a broadcast for SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.assetFolder);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    private boolean canWriteSettings ()
    {
        // Before Android 6.0 no runtime write-settings permission exists, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony ()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none, which hides the ringtone entry and blocks that type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean handled = false;

        // Menu item IDs carry the playlist position and group IDs pick the action, as set in
        // onCreateItemContextMenu. An item ID of -1 goes to the base activity.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Play
                case 14:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Play next
                case 15:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                // Pause
                case 16:
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; on any other row the menu entry still counts as
                    // handled.
                    if (audioService != null && playlist != null)
                    {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.resumePosition = 0;

                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                                                    Audio211125.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }

                // Stop
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.resumePosition = 0;

                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                                                    Audio211125.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }

                // Reset

                case 18:
                {
                    // Reset on the playing track seeks the service to 0 and clears that track's
                    // saved progress. On another row only the saved progress is cleared, which
                    // needs a bound cache service. The list is redrawn so the progress display
                    // follows.
                    if (audioService != null && playlist != null)
                    {
                        boolean updateList = false;

                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.resumePosition = 0;

                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);

                            updateList = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            updateList = true;
                        }

                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;
                }

                // Cache

                case 11:
                {
                    // Live streams and non-cacheable items are never downloaded. With the cache
                    // service bound the call goes to it directly; otherwise a DOWNLOAD intent
                    // starts the service with the URI and AUTOPLAY true. Group 12 below differs
                    // only by AUTOPLAY false.
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(index);

                        if (clickedItem != null && clickedItem.isCacheable() &&
                            clickedItem.type.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(clickedItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(index);

                        if (clickedItem != null && clickedItem.isCacheable() &&
                            clickedItem.type.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(clickedItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 13:
                {
                    // Cancelling a download needs a bound cache service; without one the request
                    // is dropped.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null)
                            cacheService.cancelDownload(clickedItem.uri);
                    }

                    handled = true;
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(index);

                        if (clickedItem != null)
                        {
                            // Delete goes to the bound cache service, or starts it with a DELETE
                            // intent for the URI.
                            if (cacheService != null)
                                cacheService.deleteAudio(clickedItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE", null,
                                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", clickedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Ringtone
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                {
                    // The sound paths run in two stages: first the write-settings permission,
                    // through requestWriteSettingsPermission and onActivityResult, then the
                    // storage permission, through ensureStoragePermission. Only then does
                    // setRingtone run.
                    if (ringtoneOptionEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }

                    handled = true;
                    break;
                }

                // Notification sound
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                {
                    if (notificationOptionEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                                                                    index);
                        else
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,
                                                                                    index);
                    }

                    handled = true;
                    break;
                }

                // Alarm sound
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                {
                    if (alarmOptionEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                        else
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
                    }

                    handled = true;
                    break;
                }

                // Share track
                case 4:
                {
                    if (shareOptionEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = buildTrackDescription(audioItem);
                                // A track that gives no description falls back to the listening_to
                                // text with the default name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DefaultName.getName(this, fallbackTitleResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    handled = true;
                    break;
                }

                // Track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem itemSelected = playlist.getItem(index);
                        if (itemSelected != null)
                        {
                            itemSelected.type.isLiveStream();

                            // The item is stored before showDialog, because onPrepareDialog reads
                            // trackInfoItem to pick and start the lookup.
                            trackInfoItem = itemSelected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return(handled);
    }

    /**
     * Builds "title (album, artist, year)" and leaves out the empty parts. For example, title "T",
     * album "B" and year "Y" give "T (B, Y)", and artist "C" alone gives "T (C)". A title with no
     * other fields stays bare. Without a title, the URI is used. The result is wrapped in the
     * listening_to string; with neither title nor URI it is "", for the default name.
     */
    private String buildTrackDescription (AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title,
                   album = item.album,
                   artist = item.artist,
                   year = item.year;

            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = (album != null && album.length() > 0),
                        hasArtist = (artist != null && artist.length() > 0),
                        hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else
                    if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                    description = title;

                // A shareable URI follows the text after a space, for example "T (B, Y) uri"; this
                // happens only when a title exists, since the no-title branch already uses the
                // URI.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }

        return(description.length() == 0 ? "" : getString(R.string.listening_to, description));
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio211125_activity_title);

        // The controls are inflated into the stub; if inflation yields no view, the stub is hidden
        // so no empty space remains.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID); // Don't assign a view ID for re-inflating
            View viewInflated = viewStub.inflate();
            if (viewInflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons looked up here can be null on layouts without them, and every later use checks
        // for that.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without a check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no fallback title has been chosen yet.
        if (fallbackTitleResId == -1)
            fallbackTitleResId = DefaultName.getNameResId(this);

        // See if we need to restore play state (playlist)

        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_HTML);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A saved item means a lookup was running when the screen was saved; otherwise the
            // pending state follows whether the info dialog was showing.
            if (trackInfoItem != null)
                trackInfoPending = true;
            else
                trackInfoPending = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a start with no saved state may autoplay track 0.
        if (savedInstanceState != null)
            firstLaunch = false;
        else
            firstLaunch = true;

        // If the manager is not already loading, an expandable playlist is loaded from file, and
        // any other playlist is built right away from the four resource arrays. If it is loading,
        // as after recreation during a load, only the flags are set and the result arrives through
        // the playlist receiver.
        if (Audio211125_PlaylistManager.isLoading(this) == false)
        {
            // Build initial playlist from inline resources
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio211125_track_types, R.array.Audio211125_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load with a 24 hour maximum age unless track info is being shown or fetched.

                long ttl = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;

                startPlaylistLoad(ttl);
            }
            else
            {
                // A non-expandable playlist is built synchronously, and refreshList shows it at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio211125/playlist_688102_611519_211125";
                expander = expander.loadFromResources(this,
                                        R.array.Audio211125_track_files,
                                        R.array.Audio211125_track_titles,
                                        R.array.Audio211125_track_descriptions,
                                        R.array.Audio211125_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = Audio211125.this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, the refresh action and the
                // expandable flag both follow whether the resources describe an expandable
                // playlist.
                needRefreshAction = Playlist.isExpandable(this,
                                                R.array.Audio211125_track_types,
                                                R.array.Audio211125_track_files);

                playlistExpandable = needRefreshAction;
            }

            if (Audio211125_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setup(this, adLayout);

        // The display rotation is recorded when the screen is created.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyTheme to take the tint from the toolbar theme; onToolbarSwatchReady calls
        // it again with a real color later.
        applyTheme(-1);
    }

    private void refreshList ()
    {
        if (recyclerView != null)
        {
            TrackListAdapter adapter;

            // The adapter is created once; later calls only give it the new playlist, so the
            // list's scroll state survives reloads.
            if (recyclerView.getAdapter() == null)
            {
                adapter = new TrackListAdapter(this,
                                                this, this,
                                                playlist,
                                                R.layout.audio_list_row_audio211125);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // The list scrolls back to the row saved by savePlaybackState, 0 when none was
                // saved.
                int position = preferences.getInt(KEY_TRACK_POSITION, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // Same autoplay rule as in onServiceConnected. Whichever of the two first has both a
            // playlist and a service decides, and then clears firstLaunch so playback starts once.
            if (firstLaunch && playlist != null && audioService != null)
            {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && matchingPlaylist == false))
                {
                    playTrack(0);
                }

                firstLaunch = false;
            }
        }
    }

    private void syncPlaylistWithService (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Callers assign the playlist field before calling, so playlist and newPlaylist are
            // the same object in the comparison below.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // If the playlists are equal, the current index needs no update.

                if (servicePlaylist.isSameInstance(playlist) == false)
                {
                    // A service on a different playlist keeps its own playlist, index and resume
                    // position; the method returns before the handover.
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
                        return;

                    // Same playlist in a different object: find the item the service is playing.

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched in the new playlist by equality, then
                    // by URI. For example, a service index of -1 with item X at position 5 of the
                    // new playlist gives 5, and no match leaves the new playlist's index
                    // unchanged.
                    if (index == -1 ||
                        AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            // If no item matched, try by URI

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state, which savePlaybackState
                // later writes out.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // This runs when the service had no playlist or held the same one. resumePosition is
            // reset to 0 every time a playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private Playlist.RepeatMode loadRepeatMode ()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return(repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode ()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffleMode);
    }

    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                // Shuffle only tints the current icon with the full tint; sequential restores the
                // shuffle icon and dims it.
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // Switching to shuffle reshuffles the playlist each time, and switching back only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the same playlist object twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || servicePlaylist.isSameInstance(playlist) == false))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }

        // The menu paths pass null and get no toast; the indicator buttons pass a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain
                // repeat icon, tinted full and dimmed respectively.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service and to the screen's playlist, then to preferences, so every
        // reader agrees.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // State is saved on every pause, before the screen may be stopped or killed.
        savePlaybackState();
        configRetained = false;
    }

    private void savePlaybackState ()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example when no row is fully
            // visible, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_TRACK_POSITION, position);

                    if (playlist != null)
                    {
                        // The player state and current index are saved only when a playlist
                        // exists; the scroll position is saved either way.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists, and the service's playlist has
        // the same identity; many UI paths gate on this.
        boolean isThisPlaylist = (audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false);
        return isThisPlaylist;
    }

    /**
     * Called when the user long-presses an item on the playlist.
     *
     * @param menu				The context menu to fill.
     * @param position			The position of the pressed track.
     */

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item ID and its action as the group ID, which is
        // how onContextItemSelected finds both. The track info entry appears only when the row has
        // an item, and the ringtone entry only on a device with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneOptionEnabled && hasTelephony())
                menu.add(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationOptionEnabled)
                menu.add(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmOptionEnabled)
                menu.add(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareOptionEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when user selects an item on the playlist.
     *
     * @param position			The position of the clicked track.
     */

    @Override
    public final void onItemClick (int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int position)
    {
        // The cursor moves even when playback cannot start, so the list highlights the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so a position the adapter cannot resolve, or a missing
        // service, starts nothing.
        AudioItem clickedItem = adapter != null ? adapter.getItem(position) : null;
        if (clickedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio211125.this,
                                                                    audioService.getClass());
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar fill the title for the new track.
            titleView = null;

            // If the service is not bound yet, the play intent also binds it; onServiceConnected
            // then updates the bar. Otherwise the bar is updated now.
            if (serviceBound == false)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private static String getEventName ()
    {
        return("Audio".toLowerCase() + "_event");
    }

    private void applyTheme (int colorRef)
    {
        int themeResId;

        // -1 means no color was given, so the tint comes from the toolbar theme's text color; a
        // theme ID of 0 keeps the previous tint.
        if (colorRef == -1)
        {
            themeResId = ThemeUtils.getAttrResourceId(this,
                                    R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            tintColor = colorRef;
        }

        // Derive a dimmed variant of the tint color for the inactive indicators.

        dimColor = tintColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            dimColor = ThemeUtils.getInactiveColor(themedContext, tintColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(tintColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(tintColor);
    }

    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int textColor)
    {
        // -1 means the swatch gave no background color, and the controls keep their background;
        // the text color is applied either way.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio211125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    private String getRingtoneTypeName (int type)
    {
        String typeName = "";

        // Only the three RingtoneManager sound types have names; any other type throws, and the
        // callers here pass only those three.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return(typeName);
    }

    private void requestWriteSettingsPermission (int requestCode, int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE: // Yes
                        {
                            // Opens the system page where the user grants this package permission
                            // to write settings; the answer returns through onActivityResult with
                            // code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
                            startActivityForResult(intent, PERMISSION_SETTINGS_RINGTONE);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: // No
                        default:
                        {
                            // Exit

                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    private void showConfirmDialog (String message, 
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers a back-press or touch outside the dialog.
		new AlertDialog.Builder(this)
                                .setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
								.create()
                                .show();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults)
    {
        // Each granted code sets its sound type for pendingPosition. A refusal does nothing, and
        // the pending pair is cleared after every result, including codes passed to the base
        // class.
        switch (requestCode)
        {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text, and each message replaces its text before
            // it is shown.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        // Whether the parent screen can be reached is decided by the shared checker for the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    private void setTotalTime (String time)
    {
        // Time and title views are looked up lazily and cached; onStop and playTrack clear some of
        // these caches so they are found again.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime (String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle (String title)
    {
        // The text is recorded even when no title view exists, so it is saved in the bundle and
        // compared by the receivers.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio211125_PlaylistManager.class);

        // The manager is first given an empty playlist with this screen's ID and current modes
        // through its static holder, then told to fill it from the four resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio211125/playlist_688102_611519_211125";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio211125_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211125_track_files);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211125_track_titles);
        // Pass resource ID of descriptions array
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211125_track_descriptions);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211125_track_types);

        // Tell the service to save the playlist after expansion is complete.
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist itself after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // error hides it.
        showRefreshAction();
    }

    void hideRefreshAction()
    {
        // Collapsing the action view stops the spinner; the deferred start flag is cleared as
        // well, so a later menu build does not start it.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void showRefreshAction ()
    {
        // Without a menu item yet, the request is kept and onCreateOptionsMenu starts the spinner
        // when the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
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
            menu.removeItem(R.id.share);

        // The refresh item stays only for playlists that can refresh. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.action.SAVE", null,
                                    this, Audio211125_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager takes the playlist from its static holder, so the holder is set before the
        // SAVE intent is sent.
        Audio211125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
            boolean handled = true;

            switch (item.getItemId())
            {
                case R.id.refresh:
                {
                    // The scroll position and player state are saved before the playlist is
                    // expanded again.
                    savePlaybackState();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                            Audio211125.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.share:
                {
                    String text = "";

                    // Share prefers the service's now-playing text, skipping the no-track message,
                    // plus a shareable URI, even when the service plays another playlist. With no
                    // current track in the service, the playlist's current item is described
                    // instead, and the default name is the last fallback.
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null &&
                            title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false)
                        {
                            text = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                    else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to, DefaultName.getName(this, fallbackTitleResId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    break;
                }

                case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    // Shuffle items report not handled, so the base activity also sees them; the
                    // repeat items do so only when there is no playlist.
                    handled = false;
                    break;
                }

                case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                }

                case R.id.repeat_mode_off:
                {
                    if (playlist != null)
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    else
                        handled = false;
                    break;
                }

                case R.id.repeat_mode_all:
                {
                    if (playlist != null)
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    else
                        handled = false;
                    break;
                }

                case R.id.repeat_mode_single:
                {
                    if (playlist != null)
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    else
                        handled = false;
                    break;
                }

                default:
                {
                    handled = false;
                    break;
                }
            }

            // The base activity is asked only when this switch did not handle the item.
            return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId;

                // The checked radio items follow the modes stored in preferences each time the
                // menu opens; an unknown repeat mode checks OFF.
                switch (loadShuffleMode())
                {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    default:
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem itemSelected = subMenu.findItem(itemId);
                if (itemSelected != null)
                    itemSelected.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId;

                switch (loadRepeatMode())
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem itemSelected = subMenu.findItem(itemId);
                if (itemSelected != null)
                    itemSelected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only while a lookup runs, which is how onCreate tells a
        // pending lookup apart.
        if (trackInfoItem != null)
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(EXTRA_LAST_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog shows, so it can be
        // restored after recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A screen with an expandable playlist that comes back to the foreground refreshes its ads
        // and playlist: EXPANDED status triggers a new expansion, and SAVED a reload with a
        // one-day maximum age. Other statuses leave the playlist alone.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio211125_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
            {
                // Reload with a 24 hour maximum age
                long ttl = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(ttl);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind happens once per start; serviceStarting stops a second bind while the first is
        // still connecting.
        if (serviceBound == false && serviceStarting == false)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START", null, Audio211125.this, AudioService.class);
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set to null in onStop, so start and stop pairs
        // never register twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // The bar is refreshed on every start; without a bound service it is only disabled until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already writing it.
        if (playlistExpandable && Audio211125_PlaylistManager.isSaving(Audio211125.this) == false)
            savePlaylist();

        // The cache task is cancelled before the services are released, since it reads the
        // activity's service fields.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running metadata lookup is cancelled, and the pending item and the service reference
        // are dropped with the screen.
        if (infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The progress dialog stays until showTrackInfo removes it or the user cancels it.
                // A cancel stops the running lookup and removes the dialog, so the next showDialog
                // builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (infoLoadTask != null)
                            {
                                infoLoadTask.cancel(true);
                                infoLoadTask             = null;
                                trackInfoItem            = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                view = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every showing and onSaveInstanceState reads its scroll offset.
                trackInfoView = view;

                dialog = new AlertDialog.Builder(this).setView(view)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick (DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreated screen does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog call. The info dialog fills only while
        // showingTrackInfo is set, and each section's heading, line and text show only when its
        // text is non-empty.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTitleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        infoTitleView.setText(trackInfoTitle);
                    else
                        infoTitleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
                        artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
						artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
				}

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading)
                        ,
                        albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
						albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
                        yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
						yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
				}

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
						shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
					}
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
				}

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
						descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is restored after the dialog is laid out, because
                            // scrolling before layout has no content height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                // Live streams use HtmlLoadTask, unless the URI equals lastBadHtml; then an empty
                // result is shown at once. Other items read their own metadata: assets through a
                // file descriptor, everything else through StreamInfoTask.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri) == false)
                        showTrackInfo(item, TrackMetadata.empty());
                    else
                    {
                        trackInfoItem = item;
                        HtmlLoadTask.ResultListener listener = new HtmlListener(this, item);
                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        infoLoadTask = task;
                        task.execute(item.uri);
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        infoLoadTask = task;

                        try
                        {
                            String filename = item.uri;
                            String assetFilename;

                            // The asset path is "folder/uri", or the URI alone when the folder is
                            // null or empty. For example, folder "a" and URI "b.mp3" give
                            // "a/b.mp3". A screen made again from its saved state has no playlist
                            // until its manager has loaded it, and also opens the URI alone.
                            if (playlist == null || playlist.assetFolder == null ||
                                "".equals(playlist.assetFolder))
                            {
                                assetFilename = filename;
                            }
                            else
                                assetFilename = playlist.assetFolder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);

                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup is dropped and
                            // ShowTrackInfoRunnable is posted, so the dialog flow still ends on
                            // the UI thread.
                            e.printStackTrace();

                            infoLoadTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoLoadTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item, for example after a cancel followed by a restore, the progress
                // dialog is removed and the user is told.
                if (handler != null)
                    handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    private boolean isNewHtml (String url)
    {
        boolean state = false;

        // A null URL is never new. For example, with lastBadHtml "u", the URL "u" gives false and
        // "v" gives true.
        if (url != null)
        {
            if (url.equals(lastBadHtml) == false)
                state = true;
        }

        return state;
    }

    private boolean isCachedFilePresent (String uri)
    {
        // True only when a cache service is bound, the URI is non-empty, and a file exists at the
        // path the cache service gives for it.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    /**
     * The track info dialog's views are filled when it is shown; it opens scrolled to the top.
     */
    void updateTrackInfoViews ()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup has answered, so no task runs and no item waits for its info.
     */
    void clearTrackInfoRequest ()
    {
        infoLoadTask = null;
        trackInfoItem = null;
    }

    void showTrackInfo (final AudioItem item, final TrackMetadata metadata)
    {
        // The request state is cleared before posting, so a cancel arriving in between finds no
        // task to stop.
        infoLoadTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed on the UI thread before the info dialog
                        // is shown.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String newLine = System.getProperty("line.separator");
                        String trackTitle;
                        String shoutcast;

                        if (metadata != null && metadata != TrackMetadata.empty())
                        {
                            // With real metadata, the stream title follows the item title after a
                            // blank line. For example, title "A" and stream title "B" give "A", a
                            // blank line, then "B". A non-zero status reads as online, followed by
                            // lines for current and unique listeners, peak, maximum and bitrate.
                            String streamTitle = metadata.getStreamTitle();
                            if (streamTitle.length() > 0)
                                trackTitle = item.title + newLine + newLine + streamTitle;
                            else
                                trackTitle = item.title;

                            shoutcast = "";
                            if (metadata.status != 0)
                                shoutcast += getString(R.string.metadata_status_online);
                            else
                                shoutcast += getString(R.string.metadata_status_offline);
                            shoutcast += newLine +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                        }
                        else
                        {
                            trackTitle = item.title;
                            shoutcast = "";
                        }

                        // Artist, album and year are always emptied here, so their sections stay
                        // hidden; the scroll resets to the top for a new item.
                        trackInfoTitle = trackTitle;
                        trackInfoArtist = "";
                        trackInfoAlbum     = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // showingTrackInfo must be set before showDialog, because onPrepareDialog
                        // fills the views only while it is true.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }
}
