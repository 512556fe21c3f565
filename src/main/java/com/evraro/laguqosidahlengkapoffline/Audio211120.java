/*
 * Drives a track-list screen for a playlist of audio items: it obtains the playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService by
 * starting it with action intents. The playlist is either built at once from resource arrays or,
 * when expandable, requested from Audio211120_PlaylistManager with LOAD, EXPAND or SAVE intents.
 * PlaylistManagerReceiver turns the manager's broadcasts into a new playlist field, a service sync
 * and a list refresh. onStart binds the audio service and registers three receivers; onStop saves
 * an expandable playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in
 * shared preferences and copied into both the screen's and the service's playlist, while track
 * context menus lead to sound setting, sharing, cache actions and a track info dialog filled by
 * background lookups.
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

public class Audio211120 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every show: DIALOG_GETTING_TRACK_INFO is the progress dialog whose prepare
	 * step starts the lookup, and DIALOG_TRACK_INFO shows the gathered fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings page; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_PERMISSION = 50;

	/**
	 * Each value is both the pending permission type and the request code passed to
	 * requestPermissions, so onRequestPermissionsResult switches on the same numbers to pick the
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SELECT_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SELECT_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SELECT_ALARM = 3;

	/**
	 * Context menu group ids. Every item is added with the track index as its item id, so
	 * onContextItemSelected picks the action from the group and the track from the id.
	 */
	private static final int MENU_GROUP_RINGTONE_SELECT = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND_SELECT = 2;
	private static final int MENU_GROUP_ALARM_SOUND_SELECT = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Preferences file name for getSharedPreferences, holding the repeat and shuffle mode names
	 * under the two keys below; the list scroll position is kept in getPreferences instead.
	 */
	private static final String ACTIVITY_CLASS_NAME = "com.evraro.laguqosidahlengkapoffline.AudioActivity";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static boolean initialFlag = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" argument.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	private int toolbarColor; // use for bottom half of Toolbar
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
	 * while the dialog shows, onPrepareDialog scrolls back to it after layout, and showTrackInfo
	 * resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold what the info dialog shows; they go into the saved state so a recreated
	 * screen can fill the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is pending or about to start. It
	 * is saved as a parcelable, so onCreate forces a playlist reload and the progress dialog can
	 * start the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task, kept so cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	LoadTask trackInfoTask;
	/**
	 * A live-stream url equal to this value skips the html lookup through isNewHtml; it is
	 * volatile so a write from another thread is seen by reads on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through Audio211120_PlaylistManager rather than straight from
	 * resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean needsInitialRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null before the options menu exists or when the menu drops the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows. It is replaced by a loaded or expanded list, or by the service's
	 * own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoadTask pendingCache;
	/**
	 * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
	 * looked up again on return.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset. onCreate fills it from DefaultName.getNameResId.
	 */
	int appNameResId = -1;
	/**
	 * -1 means no request is pending. Both are set before a permission prompt and reset after any
	 * answer, decline or cancel.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the text of the shown one instead of queuing
	 * another.
	 */
	private Toast toast = null;
	/**
	 * Starting tint until applyToolbarColors sets the real colors from the theme or the toolbar
	 * swatch.
	 */
	private int primaryColor = -536870913; // used for all active controls
	private int secondaryColor = -536870913; // used for inactive indicators
	/**
	 * serviceBound is set by the connection callback, while serviceStartRequested is set as soon
	 * as bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags decide which context menu items appear and whether their selection is acted on.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick applies; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread where dialogs and
	 * views are touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 when no display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService: it stores the service, refreshes the seek bar and reconciles the
	 * service's playlist with this screen's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the service object
			// itself, so its methods are called directly from here on.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused starts the current time blinking, matching the handling of
			// the Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (currentTimeBlinker != null) currentTimeBlinker.start();
			}

			// Reconciles the two lists. If the service already holds a non-empty list that
			// isSamePlaylist this one, the activity adopts the service's instance so its current index
			// and state carry over. Otherwise the service is given the activity's list. Both paths
			// reset the resume position before any playback.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// restore the activity playlist from the player service
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// restore player service playlist from activity playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// Set only on a fresh start (no saved state). It autoplays the first track once,
				// and is cleared so a later reconnect does not restart playback. As in refreshList,
				// it never interrupts playback: only a stopped service, or one paused on a different
				// list, starts the first track.
				if (needsInitialRefresh) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrackAt(0);
					needsInitialRefresh = false;
				}
			}

			// Indicators are drawn from the stored preferences once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it asks the service to save its state under the
	 * cache file named for this screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestSave("Audio211120_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCache = null;
		}
	};

	/**
	 * Runnable driven by BlinkController that alternates the current time view between visible and
	 * invisible, doing nothing while that view has not been looked up. The Paused state starts it;
	 * Preparing, Stopped and Playing stop it and force the view visible.
	 */
	private BlinkController currentTimeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then schedules itself again after 1000 ms while the
	 * service is playing, so the loop ends by itself on the first tick that finds playback
	 * stopped. A position of -1 means the service has none, and the text then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", album "A", no artist and year "1999" give
	 * "Song (A, 1999)". A remote item then gets " " and its uri appended. With no title the uri
	 * alone is used. The result is wrapped in the listening_to string; a null item, or one with
	 * neither title nor uri, yields "", so that the caller falls back to the default name.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) description += ", " + artist;
						if (hasYear) description += ", " + year;
					}
					else if (hasArtist) {
						description += artist;
						if (hasYear) description += ", " + year;
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) description += " ";
					description += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}

	/**
	 * Asks for external storage write access before setting a track as a sound. Type and index are
	 * stored first because the answer arrives asynchronously, in onRequestPermissionsResult or
	 * through the rationale dialog. With access already granted it calls setAsType at once and
	 * clears the pending pair. The type doubles as the request code, for example 2 for a
	 * notification sound.
	 */
	private void requestSetAsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type, so
										// onRequestPermissionsResult can map it back to a
										// ringtone, notification or alarm.
										ActivityCompat.requestPermissions(Audio211120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining forgets the pending request so a later result
										// cannot act on it.
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {
				// We haven't asked for permission yet, so just ask immediately.
				// The callback will be triggered asynchronously.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// permission already granted
			switch (type) {
				case PERMISSION_REQUEST_SELECT_RINGTONE:
					setAsType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SELECT_NOTIFICATION:
					setAsType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SELECT_ALARM:
					setAsType(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist json, passing maxAgeMillis on
	 * as is; onCreate passes 0 to force a reload and otherwise one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.LOAD", null,
				this, Audio211120_PlaylistManager.class);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211120_playlist.json");
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the info fields and opens the info dialog for a looked-up track. Task and pending item
	 * are cleared first so the progress dialog's cancel listener has nothing left to cancel, and
	 * the rest is posted so it runs on the main thread. With metadata the title gains the stream
	 * title after two line separators, for example "Radio", a blank line, then "Song", and a
	 * status block with listener counts and bitrate is built; without metadata only the item title
	 * is used.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero metadata status reads as online, zero as offline.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared here, so the dialog hides those rows for
					// looked-up tracks.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it with the inactive color; SHUFFLE only
	 * retints with the active color and keeps the current icon. Unknown values take the SEQUENTIAL
	 * branch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to the screen's playlist and the service's playlist, then stores
	 * the mode name and shows msg when it is non-empty. When both fields point at the same
	 * playlist object, the isSameInstance check keeps it from being shuffled twice. commit writes
	 * the preference synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences audioPreferences = getSharedPreferences(ACTIVITY_CLASS_NAME, MODE_PRIVATE);
		if (audioPreferences != null) {
			SharedPreferences.Editor audioEditor = audioPreferences.edit();
			if (audioEditor != null) {
				audioEditor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
				audioEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) showToast(msg);
	}

	/**
	 * OFF and unknown values show the plain repeat icon in the inactive color, ONE_TRACK the
	 * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the screen's playlist, then stores it so
	 * getRepeatMode returns it from now on. Menu callers pass a null msg and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences audioPreferences = getSharedPreferences(ACTIVITY_CLASS_NAME, MODE_PRIVATE);
		if (audioPreferences != null) {
			SharedPreferences.Editor audioEditor = audioPreferences.edit();
			if (audioEditor != null) {
				audioEditor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				audioEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) showToast(msg);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its button argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when playback runs and the service holds this screen's
	 * playlist; in every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise it checks
	 * that the file at the cache service's path for that uri exists.
	 */
	private boolean cachedFileExists(String fromUri) {
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getPath(fromUri)).exists();
	}

	/**
	 * True for any non-null url other than lastBadHtml; a null url gives false.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !(url.equals(lastBadHtml));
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
	 * Stores the pending request and offers to open the system page that grants this package the
	 * right to modify system settings. On return, onActivityResult checks canWriteSettings and
	 * continues with requestSetAsPermission, which then asks for storage access.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
								startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	// keeps the service's current track and player state when a new playlist replaces the old one
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this screen's current playlist object, no index
				// needs transferring and only the player state is copied below.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service on an unrelated list is left untouched: the method returns before
					// handing over newPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only when its item there matches the
					// service's current item; otherwise the current item is searched in
					// newPlaylist by identity, then by uri. For example, a service on uri U at
					// index 3 of the old list, with U at index 5 in the new one, leaves
					// newPlaylist at index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the text color of the toolbar theme; without that theme attribute primaryColor
	 * keeps its previous value. secondaryColor is the theme's inactive variant of primaryColor, or
	 * primaryColor itself without the theme. Play, pause, previous, next and the title and time
	 * texts get the active color; the shuffle and repeat indicators get the inactive one, and
	 * updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It needs
	 * mounted external storage, a playlist and a valid index; live streams are refused, and a
	 * ringtone is refused on a device without phone service, each with a long toast. The service
	 * gets the item, the playlist's asset folder and the RingtoneManager type, and its broadcasts
	 * go to SetRingtoneReceiver.
	 */
	private void setAsType(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)){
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the track at index through the service. The item is taken from the adapter, so index
	 * must be valid for the list the adapter shows, and nothing starts when there is no item or no
	 * service. trackTitleView is cleared so the next updateSeekBar looks the title up again and
	 * shows the new now-playing text. When not bound, the same play intent is also used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Only the ringtone, notification
	 * and alarm types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state still
	 * carries the last title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager. The expander's
	 * result, carrying the playlist id, the current shuffle and repeat modes and this class name,
	 * goes into the manager's static slot; the intent carries the file, title, description and
	 * type array ids and asks for a save after expanding. Completion arrives as PLAYLIST_EXPANDED,
	 * and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio211120_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio211120/playlist_688102_611519_211120";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = this.getClass().getName();
		Audio211120_PlaylistManager.setPlaylist(playlistExpander.build());
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211120_track_files);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211120_track_titles);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211120_track_descriptions);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211120_track_types);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211120_playlist.json");
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter the first time and handing it the new list
	 * afterwards, then restores the scroll row saved by savePosition. The first-start autoplay
	 * mirrors onServiceConnected: whichever of the two first sees both a playlist and a service
	 * plays track 0 and clears the flag.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio211120));
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}
			if (needsInitialRefresh && playlist != null && audioService != null) {
				boolean equalLists = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so it plays when stopped, or when paused on a
				// different list.
				if (audioService.isStopped() || audioService.isPaused() && !equalLists) {
					playTrackAt(0);
				}
				needsInitialRefresh = false;
			}
		}
	}

	/**
	 * The stored preference wins, and with no stored value the key default gives OFF; the playlist
	 * and service are consulted only when no preferences object is returned. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences audioPreferences = getSharedPreferences(ACTIVITY_CLASS_NAME, MODE_PRIVATE);
		if (audioPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the key default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences audioPreferences = getSharedPreferences(ACTIVITY_CLASS_NAME, MODE_PRIVATE);
		if (audioPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshList to scroll back to,
	 * together with the playlist's player state and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist this one, whether or not it is
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view to show progress; without the item yet it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu created later does not start the animation.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar from the service. The bar is enabled only while the service holds
	 * this screen's list; then its max is the track duration, progress and both time texts are
	 * set, the progress loop starts if playing, and a listener forwards user drags to seekTo.
	 * Positions and durations of -1 show 0:00. The title is fetched only when trackTitleView is
	 * null, which playTrackAt and onStop arrange.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code also reaches this callback
						// and must not seek the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to save it to
	 * the json file; PLAYLIST_SAVED confirms.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.action.SAVE", null,
				this, Audio211120_PlaylistManager.class);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211120_playlist.json");
		Audio211120_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// A negative index is ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-track context menu with the track index as every entry's item id. The info
	 * entry needs a non-null item, the ringtone entry also needs phone service, and the others
	 * follow their allow flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_VIEW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasPhone()) {
				menu.add(MENU_GROUP_RINGTONE_SELECT, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND_SELECT, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(MENU_GROUP_ALARM_SOUND_SELECT, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(MENU_GROUP_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings page: if the grant now exists and a request is pending it
	 * continues with the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestSetAsPermission(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands the service this playlist and starts its current
	 * index, or 0 without a playlist. Previous and next go to the service when it holds this list;
	 * otherwise only the screen's playlist index moves and the rows redraw, so nothing starts
	 * playing. Pause and stop go to the service whenever it is known.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the track context menu. The item id is the track index, and -1 goes straight to the
	 * superclass. Each known group returns true even when nothing was done, for example a ringtone
	 * request while allowRingtone is false; other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		boolean handled;
		int index = menuitem.getItemId();
		if (index != -1) {
			switch (menuitem.getGroupId()) {
				case MENU_GROUP_RINGTONE_SELECT : {
					if (allowRingtone) {
						// Setting a sound needs two grants in turn: the system write-settings
						// grant, then storage access through requestSetAsPermission.
						if (canWriteSettings()) {
							requestSetAsPermission(PERMISSION_REQUEST_SELECT_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SELECT_RINGTONE, index);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND_SELECT : {
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestSetAsPermission(PERMISSION_REQUEST_SELECT_NOTIFICATION, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SELECT_NOTIFICATION, index);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND_SELECT : {
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestSetAsPermission(PERMISSION_REQUEST_SELECT_ALARM, index);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SELECT_ALARM, index);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE_TRACK : {
					if (allowShare) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String description = describeTrack(item);
								// An item with neither title nor uri gives an empty description,
								// so the app name is shared instead.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, DefaultName.getName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case MENU_GROUP_VIEW_TRACK_INFO : {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.type.isLiveStream();
							// The progress dialog's onPrepareDialog reads pendingTrackItem and
							// starts the lookup.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY : {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						// Only cacheable, non-live items are downloaded. The direct call passes
						// true as its last argument where the plain download passes false,
						// matching the AUTOPLAY extra of the intent path used without a bound
						// cache service.
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", item.uri);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD : {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item.uri, false, false);
								// This break leaves the switch, so the intent below is sent only
								// without a bound cache service.
								break;
							}
							Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", item.uri);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD : {
					if (playlist != null && (audioCacheService != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) audioCacheService.cancelDownload(item.uri);
					}
					break;
				}
				case MENU_GROUP_PLAY_NOW :
				case MENU_GROUP_PLAY : {
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PAUSE : {
					if (audioService != null && (playlist != null)) {
						// Pause acts only when the service holds this list and index is its
						// current track; pausing any other row does nothing.
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_STOP : {
					if (audioService != null && (playlist != null)) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case MENU_GROUP_RESET : {
					if (audioService != null && (playlist != null)) {
						// The current track is rewound in the player and its saved cache progress
						// cleared; any other track only has its cache progress cleared, which
						// needs the cache service. Rows redraw only when something changed.
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean shouldRefresh = false;
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							shouldRefresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							shouldRefresh = true;
						}
						if (shouldRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_FROM_CACHE : {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteAudio(item.uri);
								// As with download, the break skips the intent when the cache
								// service is bound.
								break;
							}
							Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuitem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuitem);
		}
		return handled;
	}

	/**
	 * Sets up the controls, list and buttons, restores the saved dialog and refresh state, then
	 * obtains the playlist. With the playlist manager idle, an expandable playlist is requested
	 * through loadPlaylist and arrives by broadcast, while a fixed one is built from resource
	 * arrays and shown at once. With the manager busy, no playlist is requested here; only the
	 * refresh animation starts when the manager is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio211120_activity_title);
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			// The controls are hidden when the stub inflates to nothing.
			if (musicControlsView.inflate() == null) musicControlsView.setVisibility(View.GONE);
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = DefaultName.getNameResId(this);
		}

		boolean hadTrackInfoTask = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item marks a lookup cut off by the recreation; the load below
			// then ignores the age limit.
			if (pendingTrackItem != null) {
				hadTrackInfoTask = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, without saved state, autoplays the first track.
		needsInitialRefresh = (savedInstanceState == null);
		boolean isLoadingOrExpanding = Audio211120_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio211120_track_types, R.array.Audio211120_track_files);
			if (playlistExpandable) {
				// Expandable playlists always get the refresh action.
				needRefreshAction = true;
				// force a reload if showing or getting track info
				loadPlaylist((showingTrackInfo || hadTrackInfoTask) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio211120/playlist_688102_611519_211120";
				playlistExpander = playlistExpander.loadFromResources(this, R.array.Audio211120_track_files, R.array.Audio211120_track_titles,
						R.array.Audio211120_track_descriptions, R.array.Audio211120_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClassName = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else {
			// After recreation the expandable flag was restored above, so it is computed here only
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio211120_track_types, R.array.Audio211120_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio211120_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// set the stream for the volume bar to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// banner ad at bottom
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setup(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors for the toolbar theme colors until a swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Builds each dialog once per id; it is reused until removeDialog. The info dialog's OK and
	 * cancel clear showingTrackInfo, which onSaveInstanceState stores and onCreate uses to force a
	 * reload. Cancelling the progress dialog cancels the lookup and removes the dialog, so the
	 * next request builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}
			default : {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * The share item is shown as an action when showShareAction is set and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
	 * starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * audioService, kept after unbinding in onStop, is dropped only here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu. Share builds its text from the service's now-playing text plus the
	 * current item's shareable uri, else from the screen's current item through describeTrack,
	 * else from the app name; for example, now-playing "Song" with shareable uri U gives the
	 * listening_to text for "Song" followed by a space and U. Refresh saves the scroll row and
	 * expands the playlist again. The shuffle items leave handled false so the superclass also
	 * gets them, and repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled = true;
		int id = menuitem.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.share) {
			String description = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not used as a title here.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if ((item != null) && (item.hasShareableUri())) {
					if (description.length() > 0) description += " ";
					description += item.uri;
				}
			}
			else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, DefaultName.getName(this, appNameResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(sendIntent);
		}
		else if (id == R.id.goto_current_track) {
			// This item always shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.refresh) {
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); // updates service too
			}
			else {
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // updates service too
			}
			else {
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // updates service too
			}
			else {
				handled = false;
			}
		}
		else {
			handled = false;
		}
		return (handled) || super.onOptionsItemSelected(menuitem);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Refills a dialog on each show. For the info dialog, each of artist, album, year, status and
	 * description shows its heading, divider and text only when non-empty, and the scroll offset
	 * is applied in a posted runnable so it runs after layout. For the progress dialog it starts
	 * the lookup for pendingTrackItem: an html load for live streams, an AssetLoadTask on the
	 * opened asset for bundled tracks, and a StreamInfoTask for the rest.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoArtistHeading != null) {
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null) {
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistText != null) {
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}

					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoAlbumHeading != null) {
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null) {
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumText != null) {
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}

					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoYearHeading != null) {
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null) {
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearText != null) {
							trackInfoYearText.setVisibility(View.GONE);
						}
					}

					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastText != null) {
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (trackInfoShoutcastHeading != null) {
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastLine != null) {
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastText != null) {
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}

					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionText != null) {
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (trackInfoDescriptionHeading != null) {
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLine != null) {
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionText != null) {
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose url equals lastBadHtml is shown at once with empty
						// metadata instead of being fetched again.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							HtmlLoadTask.ResultListener loadTaskListener = new Audio211120_HtmlListener(this, item);
							HtmlLoadTask htmlLoadTask = new HtmlLoadTask(loadTaskListener);
							trackInfoTask = htmlLoadTask;
							htmlLoadTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoCallback listener = new Audio211120_TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
							trackInfoTask = assetLoadTask;
							try {
								String fileName = item.uri;
								// A screen made again from its saved state has no playlist until its
								// manager has loaded it; the uri is then opened as is.
								String folder = playlist != null ? playlist.assetFolder : null;
								String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								// When openFd fails, the request is cleared and the fallback is
								// posted, so it runs after this prepare call returns.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio211120_TrackInfoFallback(this, item));
								}
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// Nothing is pending, for example after a restore where the item had already
					// been cleared. Removal and a toast are posted to run after this prepare call returns.
					if (handler != null) {
						handler.post(new Audio211120_TrackInfoErrorToast(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = submenu.findItem(shuffleItemId);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a storage permission request. The request code is the pending type, so a grant
	 * calls setAsType with the stored index and the matching RingtoneManager type. The pending
	 * pair is reset after every result, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SELECT_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SELECT_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SELECT_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsType(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * After the screen was stopped, the playlist is refreshed from the manager's last status:
	 * EXPANDED expands again and SAVED reloads with a one-day age limit; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio211120_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state that onCreate reads back. The dialog's scroll position is
	 * written only while the info dialog is showing; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a binding is in place or pending, then registers the three
	 * receivers. Each receiver is created only when its field is null, and onStop unregisters and
	 * clears them, so each is registered once between a start and the following stop. The seek bar
	 * is then refreshed with whatever service is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			// BIND_AUTO_CREATE creates the service when it is not running; the START action
			// carries player type 0.
			Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the audio service and unregisters everything registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && (!(Audio211120_PlaylistManager.isSavingOrExpanding(this)))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding leaves audioService set. Only onDestroy clears it. A bind still waiting for its
		// connection is released too.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null; // so we can reassign it when returning to this view
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no vibrant swatch, and the controls background is then left unchanged.
		// textColor is passed on even when it is -1, which makes applyToolbarColors fall back to
		// the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// background color for bottom half of toolbar
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager broadcasts. LOADED and EXPANDED replace the playlist, put the
	 * stored repeat and shuffle modes over the loaded ones, sync the service, redraw the list and
	 * indicators, and hand the new list to the service when it held the old one; LOADED also saves
	 * it. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list. It is true when the service is bound and either has no
				// playlist or holds one that isSamePlaylist the old list. In that case the service is
				// handed the new list further down.
				boolean playlistInService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// cache preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio211120_PlaylistManager.getPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistInService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();

					// A service already paused on this list restarts the current time blink after
					// the reload.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (currentTimeBlinker != null) currentTimeBlinker.start();
					}
				}
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for PLAYLIST_LOADED, again taken before the field changes.
				boolean playlistInService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// cache preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio211120_PlaylistManager.getPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistInService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The animation ends even when the manager had no playlist to give.
				stopRefreshAnimation();
			}
			else if (!"com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evraro.laguqosidahlengkapoffline.Audio211120.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// The status extra is a PlaylistStatus name; valueOf throws for any other
					// string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto the controls, but only while the service holds
	 * this screen's playlist; broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
					String extra = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
					intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
					// The STATE extra is a PlaybackState name; a missing or unknown one makes
					// valueOf throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
					switch (playbackState) {
						// Preparing shows the pause button early, stops the blink and resets the
						// time to 0:00 until playback begins.
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (currentTimeBlinker != null && currentTimeView != null) {
								currentTimeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (currentTimeBlinker != null && currentTimeView != null) {
								currentTimeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stop clears the title unless it already shows the no_track text.
							if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle(""); // clear the title
							}
							break;
						case Playing:
							// updateSeekBar sets the new duration and restarts the progress loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (currentTimeBlinker != null && currentTimeView != null) {
								currentTimeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (currentTimeBlinker != null) currentTimeBlinker.start();
							break;
						default:
							break;
					}
					// Rows show per-track state, so all of them are redrawn after each state
					// change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; other text is blanked while the service is
					// stopped and the title is not already no_track.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					}
					else {
						if ((audioService != null)
						&&  (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&&  (statusText != null)
						&&  !(statusText.equals(getString(R.string.no_track)))
						) {
							text = ""; // if stopped, clear all other titles besides "(no_track)"
						}
					}
					setTrackTitle(text);
				}
				else if (!"com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(action)) {
					// An error message replaces the title when one is present.
					String errorMessage = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and player off the main thread; activity must be
	 * set before execute. For each track with a record, the downloaded flag is cleared when
	 * caching is off or the file is gone, a queued cacheable non-live track is downloaded when
	 * auto download is on, and a playing or streaming mark on a non-current track becomes STOPPED.
	 * The current track gets STREAMING, PLAYING or PAUSED. The result says whether any record
	 * changed; starting a download alone does not count.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio211120 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean didWork;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list the current item does not matter:
					// inPlaylist alone turns every playing mark into STOPPED and skips the
					// current-track update.
					AudioItem nowPlaying = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					didWork = false;
					// The loop checks isCancelled on each track, so the cancel in onStop ends it
					// early.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameTrack(nowPlaying);
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// reset the downloaded flag when the cached file is gone
								if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(fromUri))) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									didWork = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !(item.type.isLiveStream())) {
										activity.audioCacheService.downloadAudio(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!inPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									didWork = true;
								}
							}
							if (inPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										didWork = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										didWork = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									didWork = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked.
					int trackCount = activity.playlist.size();
					didWork = false;
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.contains(fromUri)
									&& activity.audioCacheService.getItem(fromUri).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(fromUri))) {
								activity.audioCacheService.setDownloaded(fromUri, false);
								didWork = true;
							}
						}
					}
				}
			}
			else {
				didWork = false;
			}

			// Boxed so onPostExecute can read it from the Object result.
			return new Boolean(didWork);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didWork = (Boolean) result;
			// Rows redraw only when a record changed and the task was not cancelled.
			if (!isCancelled() && didWork && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
