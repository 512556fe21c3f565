/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, stop, previous, next,
 * shuffle and repeat controls, a seek bar and time labels. Playback runs in AudioService: the
 * activity binds it in onStart, unbinds it in onStop, and sends each command as an action intent
 * through startService. Receivers registered in onStart update the controls from the service's
 * broadcasts and swap in playlists sent by Audio211122_PlaylistManager. A playlist that needs
 * expanding is loaded or expanded by that manager; any other playlist is built at once from
 * resource arrays in onCreate. Shuffle and repeat modes are kept in shared preferences and applied
 * to both the local playlist and the service's playlist. Row context menus open track-info dialogs
 * filled by background tasks, set ringtone, notification or alarm sounds after permission prompts,
 * share text and drive cache actions.
 */
package com.evraro.laguqosidahlengkapoffline;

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
 * Three roles meet in this class: it is the click listener for the control buttons and the item
 * and context-menu listener for TrackListAdapter rows, so taps on controls and on list rows all
 * reach the handlers below.
 */
public class Audio211122 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
    private static final String ACTION_EVENT = "Audio";
    /**
     * Returned by getActivityTypeForAnalytics; buildEventName lowercases ACTION_EVENT instead,
     * giving "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    private static boolean canAutoplay = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    private static String buildEventName() {
        return ACTION_EVENT.toLowerCase() + "_event";
    }

    /**
     * Yields true only when the cache service is bound, the uri is non-null and non-empty, and a
     * file exists at the path the service maps that uri to. Any missing part gives false instead
     * of an exception, which lets CacheStateTask call it for every row.
     */
    private boolean isCachedOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Set only from the binder in serviceConnection and cleared in onDestroy, so it is null until
     * the first connection; every use below checks it first.
     */
    private AudioService audioService;

    /**
     * Filled by cacheServiceConnection once that connection is made; the cache actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last non-default toolbar background from onToolbarSwatchReady, also painted onto the music
     * controls.
     */
    private int toolbarColor;

    /**
     * The list the adapter shows. onCreate builds it from resources for a plain playlist;
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the manager's playlist;
     * onServiceConnected swaps it for the service's instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is true from
     * bindService until onStop, so onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Looked up lazily here, in onCreate and in updatePlayPauseButtons, which toggles which of the
     * two buttons is visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private boolean cacheServiceBound;

    /**
     * -1 until onCreate asks DefaultName for a resource id; used for the generic share text when
     * no track text can be built.
     */
    int fallbackTitleResId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one already
     * showing instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask playlistLoader;

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run() {
            // The null check also covers runs before setCurrentTimeText has looked the label up;
            // in that case blinkOn is not flipped either.
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211122_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Switches for the context-menu entries built in onCreateItemContextMenu and the share action
     * in onCreateOptionsMenu; all are on here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Kept in fields because the answer to a request comes back in a separate callback
     * (onActivityResult or onRequestPermissionsResult) that has no other way to know which sound
     * type and row it finishes.
     */
    private int pendingRequestCode = -1;

    private int pendingPosition = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // 50 is the request code requestWriteSettingsPermission gives the system
            // write-settings screen. On return, if access was granted and a request is still
            // pending, the flow continues at the storage-permission step; if access was refused,
            // the pending pair is dropped.
            case 50: {
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingPosition != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }

        // Every request code, including 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            // Gives the service this activity's playlist and starts it at the playlist's current
            // index, or 0 without a playlist. resumePosition is zeroed so the track plays from its
            // start.
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio211122.this,
                        audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio211122.this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio211122.this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local index moves, without starting playback, and the list
                // redraws so the highlighted row follows; with no playlist a toast explains.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio211122.this,
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();
                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio211122.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.next) {
                // Same split as previous: service command when it plays this playlist, otherwise a
                // local move with reason MANUAL and a redraw.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio211122.this,
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio211122.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not from the playlist, so the button
                // toggles against whatever was stored last.
                if(getShuffleModeFromPrefs() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example a stored
                // ONE_TRACK becomes ALL_TRACKS and the repeating-all-songs message is shown.
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved Audio211122_playlist.json, passing
     * maxAge in milliseconds. The result is handled by PlaylistManagerReceiver: a loaded playlist
     * replaces the local one, and a NOT_LOADED answer starts an expansion instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.LOAD",
            null, this, Audio211122_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
            "Audio211122_playlist.json");
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio211122_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. If inflation yields no view, the stub is
        // hidden so no empty space remains.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
        // when still null.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this line and several handlers below use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackTitleResId == -1) {
            // Filled once per instance; the -1 check keeps any value already present.
            fallbackTitleResId = DefaultName.getNameResId(this);
        }

        boolean restoredPlayerState = false;

        // Restores what onSaveInstanceState wrote. A pending track item or an open info dialog
        // counts as restored player state, which later makes the playlist load ask for max age 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            restoredPlayerState = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A saved status text is shown straight away, before the service connects and reports
            // its own.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // True only on a first creation. Whichever of refreshAdapter or onServiceConnected first
        // sees it with both playlist and service set may autoplay track 0, and then clears it.
        freshStart = savedInstanceState == null;

        // When the manager is idle, the resource arrays decide whether the playlist needs
        // expanding. An expandable playlist is loaded asynchronously and keeps the refresh menu
        // item; any other playlist is built here at once.
        if(!Audio211122_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio211122_track_types, R.array.Audio211122_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;

                // Example: recreation with the info dialog open passes 0, while a normal launch
                // passes PLAYLIST_MAX_AGE_MS, one day.
                startPlaylistLoad(showingTrackInfo || restoredPlayerState ? 0 : PLAYLIST_MAX_AGE_MS);
            }
            else {
                // Builds the playlist from the track file, title, description and type arrays,
                // with automatic expand mode and the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio211122/playlist_688102_611519_211122";

                Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this,
                    R.array.Audio211122_track_files, R.array.Audio211122_track_titles,
                    R.array.Audio211122_track_descriptions, R.array.Audio211122_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeFromPrefs();
                resourceExpander.repeatMode = getRepeatModeFromPrefs();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Sets up the adapter and restores the scroll position. audioService is still null
                // in onCreate, so refreshAdapter's autoplay branch is skipped here and left to
                // onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // While the manager is already loading or expanding, no new request is sent. A first
            // creation only recomputes whether the playlist is expandable, and a running expansion
            // shows the refresh animation.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio211122_track_types, R.array.Audio211122_track_files);
                refreshNeeded = playlistExpandable;
            }

            if(Audio211122_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setup(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if(display != null) {
            // Kept as -1 when no display is returned.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch(id) {
            // The info dialog is inflated once and kept in trackInfoView; onPrepareDialog fills it
            // each time it is shown. Both the OK button and cancelling clear showingTrackInfo, so
            // the dialog is not reopened after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog cancels the running lookup, forgets the pending
                // item and removes the dialog, so the next showDialog builds a fresh one. With no
                // task running, cancelling only closes it.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown on the toolbar with its icon;
        // when disabled, the item is removed from the menu.
        if(shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if(actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need refreshing, and its reference is
        // stored for the animation. A start that was requested before the menu existed is carried
        // out now.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering already happened in onStop; here only the running info
        // lookup is cancelled and the service reference dropped.
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast and reports the item as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position and player state are saved before the manager rebuilds the
                // playlist; the rebuilt list comes back as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.share: {
                String message = "";
                // Prefers the service's now-playing text, unless it is empty or the no_track
                // placeholder, followed by the current item's uri when it is shareable. Without a
                // current service track, the local playlist's current item is used. If both leave
                // the text empty, a generic listening-to line with the default name is sent.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String metaSong = audioService.getNowPlayingText();
                    if(metaSong != null && metaSong.length() > 0 && !metaSong.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, metaSong);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if(track != null && track.hasShareableUri()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    message = buildNowPlayingText(track);
                }

                if(message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultName.getName(this, fallbackTitleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Called with no message, so no toast appears; result stays false and the
                // superclass also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat entries act only when a playlist exists, and are reported handled
                // only then.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.stop: {
                // Reported as handled even when no service is bound.
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio211122.this,
                        audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are stored every time the screen leaves the foreground.
        savePlaybackState();

        // Reset on each pause; only onRetainCustomNonConfigurationInstance, which runs during a
        // configuration change, sets it back to true.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            // Refills the info dialog from the trackInfo fields each time it is shown. Each
            // optional section (heading, divider line and text) is made visible only when its text
            // is non-empty and is hidden otherwise.
            if(showingTrackInfo && trackInfoView != null) {
                TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(infoTitleView != null) {
                    // An empty title falls back to the track-has-no-title string instead of a
                    // blank header.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoTitleView.setText(trackInfoTitle);
                    }
                    else {
                        infoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY holds the offset saved before recreation, or 0
                            // for new info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the lookup for pendingTrackItem; the
            // task chosen depends on the item's type.
            final AudioItem trackItem = pendingTrackItem;
            if(trackItem != null) {
                // A live stream's info is read as HTML from its uri, unless that uri equals
                // lastBadHtml; then the info dialog opens with empty metadata and no download.
                if(trackItem.type.isLiveStream()) {
                    if(isNewTrackInfoHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        HtmlLoadTask.ResultListener listener = new TrackInfoResultListener(this, trackItem);

                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    // A non-live item is read from an asset file when it is an asset, otherwise
                    // from its uri by a StreamInfoTask.
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);

                    if(trackItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName = trackItem.uri;
                            // A screen made again from its saved state has no playlist until its
                            // manager has loaded it; the file is then opened as is.
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the catch below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });

                        } catch(IOException e) {
                            // If the asset cannot be opened, the info dialog still opens, with
                            // only the item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingTrackItem = null;

                            if(handler != null) {
                                handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else {
                // With no pending item there is nothing to load. The progress dialog is removed and
                // the user told in a posted task, after this preparation returns.
                if(handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the stored mode is checked, so it
        // follows changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeFromPrefs();
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if(repeatSubmenu != null) {
                int modeMenuItemId;
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                // A mode not listed here falls back to the off entry.
                switch(repeatMode) {
                    case ONE_TRACK: {
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatItem = repeatSubmenu.findItem(modeMenuItemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Codes 1, 2 and 3 are the ones handleRingtoneRequest passes to requestPermissions for
            // ringtone, notification and alarm.
            case 1: {
                // An empty grantResults array means the request was interrupted and is treated as
                // refused. The list position comes from pendingPosition, not from the result.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every code, including refusals and codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on return from the stopped state. An EXPANDED status
        // rebuilds the list, a SAVED status reloads the saved file with the one-day limit, and any
        // other status starts nothing.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio211122_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change; onPause resets
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when present, so onCreate reads null and no lookup is restarted otherwise.
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise nothing is
        // stored and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start, with BIND_AUTO_CREATE so the service is created if needed.
        // serviceBindRequested blocks a second bind until onStop unbinds.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START",
                null, Audio211122.this, AudioService.class);
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so each start and stop pair registers each receiver once.
        if(audioServiceReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");

            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, messageFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");

            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, messageFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            messageFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.ERROR");

            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, messageFilter);
            }
        }

        // Called before the service connects, so the seek bar starts disabled; onServiceConnected
        // calls it again with the service set.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding.
        if(playlistExpandable && !Audio211122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background cache check is cancelled; its loop watches isCancelled and onPostExecute
        // skips the redraw.
        if(cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still waiting for its connection is released too.
        if(serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped. A null titleView also makes the next bindSeekBar take the
        // title from the service again.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A -1 background leaves the controls' own color, but the text color is applied either
        // way; a -1 text color falls back to the toolbar theme.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored; any other position starts playback
        // there.
        if(position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the action in their group id and the row position in their item id, which
        // onContextItemSelected reads back. Groups used here: FIRST ringtone, +1 notification, +2
        // alarm, +3 share, +5 track info.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, as reported by hasTelephony.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // The item id is the row position stored when the menu was built; -1 is passed straight to
        // the superclass.
        int position = item.getItemId();
        if(position != -1) {
            Intent intent;
            switch(item.getGroupId()) {
                case Menu.FIRST: {
                    // Ringtone, notification and alarm share one flow. With write-settings access
                    // it goes on to the storage-permission step using request code 1, 2 or 3;
                    // without it, the user is first sent to the system setting.
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 1: {
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 2: {
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 3: {
                    if(shareMenuEnabled) {
                        intent = null;

                        // Shares the row's listening-to text, or the generic text when none can be
                        // built; a missing playlist or item shows a toast and starts no activity.
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {

                                String message = buildNowPlayingText(audioItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, DefaultName.getName(this, fallbackTitleResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 5: {
                    // Setting pendingTrackItem and showing the progress dialog is enough:
                    // onPrepareDialog starts the lookup for that item.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioItem.type.isLiveStream()) {
                                pendingTrackItem = audioItem;
                            }
                            else {
                                pendingTrackItem = audioItem;
                            }

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 10: {
                    // Downloads a cacheable, non-live track, through the bound cache service when
                    // present or else by starting AudioCacheService with a DOWNLOAD intent. This
                    // entry asks for autoplay; the next one does the same without it.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioItem.isCacheable()) {
                                if(!audioItem.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.downloadAudio(audioItem.uri,
                                            false, true);
                                    }
                                    else {
                                        intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 11: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioItem.isCacheable()) {
                                if(!audioItem.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.downloadAudio(audioItem.uri,
                                            false, false);
                                    }
                                    else {
                                        intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 12: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 13: {
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case Menu.FIRST + 14: {
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case Menu.FIRST + 15: {
                    // Pauses only when the row is the current track of the playlist the service is
                    // playing; automatic resume is turned off and the resume position zeroed
                    // first.
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 16: {
                    // Same condition as pause, but sends the stop action.
                    if(audioService != null && playlist != null) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 17: {
                    // Clears saved progress for the row. The service's current track is also
                    // sought back to 0. Either way the cache service's stored progress for the uri
                    // becomes 0 and the list redraws; without the cache service a non-current row
                    // is left unchanged.
                    if(audioService != null && playlist != null) {
                        boolean listChanged = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            listChanged = true;
                        }

                        if(listChanged) {
                            @SuppressWarnings("rawtypes")
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case Menu.FIRST + 18: {
                    // Deletes the cached audio for the row, through the bound cache service or
                    // else by starting it with a DELETE intent.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups are handed to the superclass directly, skipping result =
                    // true.
                    return super.onContextItemSelected(item);
                }
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; they must match on both sides.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preference keys for the stored modes, in the SHARED_PREFS_NAME file.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * 24 x 60 x 60 x 1000 = 86400000 ms, one day.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    private SeekBar seekBar;

    /**
     * Both colors start as the same value and are recomputed by applyThemeColor; indicators use
     * activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    private boolean playlistExpandable;

    private boolean freshStart;

    private boolean configRetained;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Created during construction, on the thread building the activity, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();

    private CacheStateTask cacheStateTask;

    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
     * placeholder by the service receiver.
     */
    private String statusText;

    /**
     * Set when a refresh animation was asked for before the menu item existed; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept; saved across recreation.
     */
    private boolean refreshNeeded;

    private MenuItem refreshMenuItem;

    /**
     * Once connected, the cache service loads this screen's cache index file,
     * Audio211122_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.loadCache("Audio211122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            playlistLoader = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Which visibility the blinker applies on its next run.
     */
    private boolean blinkOn = false;

    private View trackInfoView;

    /**
     * Texts and scroll offset shown by the info dialog; fillTrackInfo writes them and they are
     * saved across recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Non-null means a lookup is running, or should restart
     * when the progress dialog is prepared after recreation.
     */
    AudioItem pendingTrackItem;

    LoadTask trackInfoTask;

    boolean showingTrackInfo;

    /**
     * volatile, so a write made on another thread is seen by the check in isNewTrackInfoHtml.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the deprecated managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView titleView;

    private boolean isNewTrackInfoHtml(String uri) {
        // Example: with lastBadHtml "u1", "u1" gives false and "u2" gives true; a null uri gives
        // false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The track info dialog's views are filled when it is shown; it opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup has answered, so no task runs and no item waits for its info.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, separated by commas, then
     * adds the uri when it is shareable, and wraps the result in the listening_to string. Example:
     * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a title
     * the uri alone is used; with neither, the result is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if(item.hasShareableUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // An empty text stays "" rather than being wrapped, so callers can spot it and use the
        // default name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private void handleRingtoneRequest(int requestCode, int position) {
        // The pending pair is what the permission flow runs on. pendingRequestCode 1, 2 or 3 picks
        // ringtone, notification or alarm, and pendingPosition holds the list position. Both go
        // back to -1 once the request ends, whether it succeeds or is refused.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Without storage-write permission, an explanation dialog comes first when the system says
        // a rationale should be shown; otherwise permission is requested directly. The answer
        // comes to onRequestPermissionsResult under the same request code.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio211122.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break;
                                }
                                // The Cancel button shares this listener; any button other than OK
                                // drops the pending request.
                                default: {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Permission is already granted, so the chosen sound type is set at once and the
            // pending pair cleared.
            switch(requestCode) {
                case 1: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * After the user agrees, opens the system screen for this package's write-settings access with
     * request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access needs no runtime grant, so this
        // reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * used in this class.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private void setAsRingtoneType(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid row with an item, not a
        // live stream, and telephony for the ringtone type. Each failure shows its own toast. If
        // all pass, SetRingtoneService gets the item, asset folder and type.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Empty metadata, detected by identity with the shared empty instance, or null keeps only
        // the item title and clears the stream section. Otherwise a stream title is added after a
        // blank line, and status, listeners, peak, maximum and bitrate are listed one per line.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if(metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            // A non-zero status is shown as online, and zero as offline.
            if(metadata.status != 0) {
                builder.append(getString(R.string.metadata_status_online)).append(separator);
            }
            else {
                builder.append(getString(R.string.metadata_status_offline)).append(separator);
            }
            builder.append(getString(R.string.metadata_current_listeners,
                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

            trackInfoShoutcast = builder.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set to empty in both cases, so onPrepareDialog hides those
        // sections; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared right away on the calling thread, while the dialog
        // switch waits for the handler.
        trackInfoTask = null;

        pendingTrackItem = null;

        if(handler != null) {
            // Dialog changes are posted to the handler, which was created with the activity on the
            // main thread, because onResult may be called elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the views.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void applyThemeColor(int themeColor) {
        // -1 reads the text color from the toolbar theme attribute and leaves activeColor
        // unchanged if the theme has none; any other value is used as is. The inactive color is
        // derived from it through the same theme, or equals it without one.
        if(themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if(playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if(pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if(trackTitleLabel != null) {
            trackTitleLabel.setTextColor(activeColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if(currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if(prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if(nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null) {
            // Shuffle and repeat start with the inactive tint; updateModeIndicators later tints
            // them by the stored modes.
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if(totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            bindSeekBar();

            // A paused service makes the current-time label blink.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds the same non-empty playlist, the activity adopts the
            // service's instance so both share index and state. If the service holds none or an
            // empty one, it receives the activity's playlist.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay on first launch happens here only if refreshAdapter has not already
                // done it, since whichever runs first clears freshStart. As there, it never
                // interrupts playback.
                if(freshStart) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }

            // Indicators follow the stored modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void playTrackAt(int position) {
        if(playlist != null) {
            // The index moves even when no service is bound, so the highlight can move without
            // playback starting.
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at that position and the service is
        // bound. The service then plays the whole playlist from that index, starting at the
        // beginning of the track.
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio211122.this,
                audioService.getClass());
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping titleView makes bindSeekBar take the new title from the service.
            titleView = null;

            // When not bound, the play intent is also used to bind again, so the connection
            // callback resyncs the screen; otherwise the seek bar is refreshed at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist. Its maximum is
            // the track's duration, a position or duration of -1 shows "0:00", and a one-second
            // progress loop starts while the service is playing.
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if(audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if(totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks only while this playlist is playing, but the time label follows
                // the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while the service is playing this
        // playlist, play otherwise.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service's playlist is the same playlist as the one shown, whatever the
        // playback state. The controls use it to choose between commanding the service and
        // changing only the local list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // Kept for saving across recreation and for the placeholder checks in
        // AudioServiceReceiver.
        statusText = title;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Needs the label to have been looked up; stopping leaves it visible whatever the blink
        // phase was.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeFromPrefs());
        updateRepeatIndicator(getRepeatModeFromPrefs());
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while the service is playing, and stops once playback
            // stops or onStop clears the seek bar.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void expandPlaylist() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.EXPAND",
            null, context, Audio211122_PlaylistManager.class);

        // A playlist built from a bare expander (id, modes and activity class) becomes the
        // manager's current playlist. The EXPAND action gets the resource array ids and asks the
        // manager to save to the JSON file afterwards. The refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio211122/playlist_688102_611519_211122";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeFromPrefs();
        expander.repeatMode = getRepeatModeFromPrefs();
        expander.activityClassName = getClass().getName();
        Audio211122_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio211122_track_files);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio211122_track_titles);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio211122_track_descriptions);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio211122_track_types);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
            "Audio211122_playlist.json");
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.action.SAVE",
            null, this, Audio211122_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
            "Audio211122_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent.
        Audio211122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this very instance, the index is left alone and
                // only the player state is copied.
                if(!oldPlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // before setPlaylist.
                    if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept while it still points at the service's current item;
                    // otherwise the item is searched for in the new list, first as an item, then
                    // by uri. Example: old index 3, with the service's track now at 5 in the new
                    // list, gives 5; not found gives -1 and the new list keeps its own index.
                    if(trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if(track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which hands it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * If the refresh menu item does not exist yet, only the wish is recorded in startProgressWhenReady.
     * onCreateOptionsMenu starts the animation once the item is inflated, and the flag is also
     * saved across recreation.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        // Collapses the action view if the item exists and drops any waiting start request.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            // The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name
            // not in the enum; the fallbacks below apply only if no preferences object is
            // returned.
            String modeName = prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            }
            else if(audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleModeFromPrefs() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            // Same pattern as repeat, with SEQUENTIAL as the default name.
            String modeName = prefs.getString(STATE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            }
            else if(audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on both playlists. Turning shuffle on shuffles each distinct instance
        // once: the service's list is skipped when it is the very same object as the local one.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the next read of the preference already sees the
                // new mode.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The order is service, local list, indicator, stored preference, then the optional toast.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                // Turning shuffle on only changes the tint; the other modes also reset the icon
                // and use the inactive tint.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch(repeatMode) {
                // ONE_TRACK uses the repeat-one icon with the active tint. ALL_TRACKS uses the
                // plain repeat icon with the active tint, and OFF or any other mode the plain icon
                // with the inactive tint.
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void refreshAdapter() {
        if(recyclerView != null) {
            // The adapter is created on the first call; later calls only swap its playlist.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio211122));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                // Restores the scroll row savePlaybackState stored under "listIndex", or 0 when
                // none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(freshStart && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay never interrupts playback. Example: a service paused on this same
                // playlist keeps its paused track, while a stopped service, or one paused on
                // another playlist, starts track 0.
                if(audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }

                freshStart = false;
            }
        }
    }

    private void savePlaybackState() {
        if(layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences is this activity's own file, separate from the SHARED_PREFS_NAME file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private static final String SHARED_PREFS_NAME = "com.evraro.laguqosidahlengkapoffline.AudioActivity";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist with the
            // stored modes; the loaded case also saves it again, rebinds the seek bar and resumes
            // blinking if paused.
            if("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old local one.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode mode = getShuffleModeFromPrefs();

                Playlist newPlaylist = Audio211122_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    // The service also receives the new instance in this case, even when
                    // syncServicePlaylist returned early.
                    if(playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    bindSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources
                // instead.
                expandPlaylist();
            }
            else if("com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.ShuffleMode mode = getShuffleModeFromPrefs();

                Playlist newPlaylist = Audio211122_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if(playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops even when the manager gave no playlist.
                stopRefreshAnimation();
            }
            else if(!"com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.evraro.laguqosidahlengkapoffline.Audio211122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws for a status name not in PlaylistStatus; only ERROR_EXPANDING
                    // leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if(isPlayingCurrentPlaylist()) {
                if("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
                    intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, stops blinking
                            // and zeroes the progress.
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped clears the title, unless it is null or already the no_track
                            // placeholder.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing rebinds the seek bar, which restarts the one-second progress
                            // loop.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormat.format(seekPosition);
                        setCurrentTimeText(time);
                    }
                }
                else if("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusString = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While stopped, new text is
                    // replaced by "" unless the title shown is null or the placeholder.
                    if(statusString != null && statusString.length() != 0) {
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusString = "";
                        }
                    }
                    else {
                        statusString = getString(R.string.no_track);
                    }
                    setTrackTitle(statusString);
                }
                else if(!"com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; TRACK_CHANGED broadcasts are ignored.
                    String statusString = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");
                    if(statusString != null) {
                        setTrackTitle(statusString);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings cache entries in line with disk and
     * playback. Entries marked downloaded are unmarked when caching is off or the file is gone.
     * Queued entries are downloaded when auto download is on. PLAYING or STREAMING marks move to
     * STOPPED except on the service's current track, which gets STREAMING, PLAYING or PAUSED. The
     * result tells onPostExecute whether to redraw.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio211122 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCachingEnabled();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), and inPlaylist being false keeps the status updates below
                    // off every row.
                    AudioItem currentTrack = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;

                    // The loop also ends early once the task is cancelled.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);

                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);

                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // Example: a downloaded entry with caching on and its file present
                                // stays marked; with the file deleted it is unmarked and changed
                                // becomes true.
                                if(item.downloaded && (!keepCached || !activity.isCachedOnDisk(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                if(queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(track.uri, false, false);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(inPlaylist && isCurrentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;

                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);

                        if(track != null) {
                            String uri = track.uri;

                            if(activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && (!keepCached || !activity.isCachedOnDisk(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object cacheUpdated) {
            Boolean cacheUpdatedResult = (Boolean) cacheUpdated;

            // onPostExecute runs on the main thread; the list is redrawn only when the task was
            // not cancelled and something changed.
            if(!isCancelled() && cacheUpdatedResult && activity.recyclerView != null) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
