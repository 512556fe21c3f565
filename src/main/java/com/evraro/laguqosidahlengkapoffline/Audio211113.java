/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by sending it play, pause, stop,
 * previous and next intents. The service reports back through broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and play/pause updates.
 * PlaylistManagerReceiver swaps in playlists that Audio211113_PlaylistManager loads, expands or
 * saves in the background. A row's context menu can set the track as a ringtone, notification or
 * alarm sound after a chain of permission steps, share it, or open a track info dialog filled by a
 * background lookup. The service binding and the three receivers are set up in onStart and
 * released in onStop, so they exist only while the screen is visible.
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener for TrackListAdapter, so every user action comes back into methods of this
 * class.
 */
public class Audio211113 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener
{
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Taken from the binder in cacheServiceConnection and null until then. Cache actions in
	 * onContextItemSelected start AudioCacheService with an intent instead while this is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The URL that isHtmlChanged compares against; a live stream with this URL is not queried
	 * again. It is saved and restored with the instance state, and volatile makes a write from one
	 * thread visible to readers on others.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup for the track info dialog. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo and
	 * clearTrackInfoRequest.
	 */
	LoadTask trackInfoTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Display rotation read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. It is saved with
	 * the instance state, and on restore it makes onCreate load the playlist with a maximum age of
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for the sections of dialog 2, filled by showTrackInfo and saved and restored so the
	 * dialog can be rebuilt after recreation. onPrepareDialog hides a whole section when its
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info lookup is in progress. It is saved as a Parcelable, so after recreation
	 * onCreate knows a lookup was pending.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * Scroll offset of dialog 2's ScrollView. It is captured in onSaveInstanceState and applied in
	 * onPrepareDialog, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 until onCreate resolves it with DefaultName; used for the fallback share text.
	 */
	int appNameResId;
	/**
	 * Sound type code 1, 2 or 3 carried across permission dialogs and results, or -1 when nothing
	 * is pending.
	 */
	private int pendingPermissionRequest;
	/**
	 * List position that goes with pendingPermissionRequest, or -1.
	 */
	private int pendingTrackIndex;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; only an expandable playlist needs it.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
	 * refresh action once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when onCreate ran without saved state. The first track is then played
	 * automatically once both the playlist and the service are available, and the flag is cleared
	 * after that single attempt.
	 */
	private boolean needsInitialLoad;
	/**
	 * Whether the playlist comes from Audio211113_PlaylistManager rather than straight from the
	 * resource arrays. It gates refresh, reload on restart and saving on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * The list shown on screen. When the service already holds the same playlist, this field is
	 * switched to the service's instance so both share one object.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheLoader;

	/**
	 * Looked up lazily by id the first time they are needed.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitleText, kept even when the view is missing. It is saved
	 * with the instance state and compared against R.string.no_track by the receivers.
	 */
	private String statusText;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode;
	/**
	 * One Toast reused by showToast; each new message is set on it and shown again.
	 */
	private Toast toast;

	/**
	 * Kept as a field so savePreferences can read the first visible row and refreshPlaylistAdapter
	 * can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Tint for enabled controls and text. It starts as white with alpha 0xdf and is replaced by
	 * applyToolbarColors.
	 */
	private int activeColor;
	/**
	 * Tint for indicators that are off, derived from activeColor by applyToolbarColors.
	 */
	private int inactiveColor;
	/**
	 * Last toolbar swatch background, also used for the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called. It keeps onStart from binding twice before the
	 * connection arrives and lets onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBindRequested;

	/**
	 * The refresh menu item, or null before the menu is built or when the menu has no refresh
	 * entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These flags decide which context menu entries are added and whether the matching actions
	 * run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Tells the next blinker tick what to show; toggled on every tick.
	 */
	private boolean blinkVisible;
	/**
	 * Its runnable flips currentTimeView between visible and invisible. startBlinking runs it
	 * while paused and stopBlinking ends it.
	 */
	private BlinkController blinker;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the activity.
	 * showTrackInfo and onPrepareDialog use it to touch dialogs there.
	 */
	private final Handler handler;

	protected RecyclerView recyclerView;

	/**
	 * Static, so its value is shared by every instance of this screen.
	 */
	private static boolean autoLoadEnabled = true;

	/**
	 * Static and shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();

	/**
	 * Sets defaults before onCreate runs. The -1 values mean unset for the resource id, the
	 * pending permission and track, and the rotation.
	 */
	public Audio211113()
	{
		appNameResId = -1;
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
		playbackMode = PlayerType.STREAM;
		toast = null;
		activeColor = 0xdfffffff;
		inactiveColor = activeColor;
		serviceBound = false;
		serviceBindRequested = false;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		// Each tick flips the time view and then toggles blinkVisible. Starting from false, the
		// first tick hides the time, the second shows it again, and so on.
		blinker = new BlinkController(new Runnable()
		{
			@Override public final void run()
			{
				// The view may not have been looked up yet; ticks before that change nothing and
				// leave blinkVisible as it is.
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Builds the share text for one track. Example: title "Song", album "A", no genre, year "2001"
	 * and a shareable URI u give "Song (A, 2001) u", passed through R.string.listening_to. With no
	 * title, the URI alone is used, without details. A null item, or one with neither title nor URI,
	 * gives "", so that the caller falls back to the default name.
	 */
	private String buildTrackDescription(final AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null)
		{
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String album = audioItem.album;
				String genre = audioItem.genre;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only fields that are present are joined with ", ". Genre "Pop" and year "1999"
				// with no album add " (Pop, 1999)".
				if (hasAlbum || hasGenre || hasYear)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasGenre)
						{
							trackTitle += ", " + genre;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasGenre)
					{
						trackTitle += genre;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				// A title-based text gets the URI only when the item says it is shareable;
				// otherwise the text stays without a link.
				if (audioItem.hasShareableUri())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else
			{
				// no title
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					trackTitle = audioItem.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
		}
		// A non-empty result is always wrapped by the listening_to format string; an empty one is
		// returned unwrapped.
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context c, final Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService broadcasts into control updates. Every action is ignored unless the
	 * service currently holds this screen's playlist, so news about another list never overwrites
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context c, final Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
					intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// null or an unknown name.
					switch (AudioService.PlaybackState.valueOf(stateText))
					{
						// A new track is starting: the title is refreshed from the service, the
						// pause button shown, and progress and time reset to zero.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop drops the seekBar reference, so it is looked up again before
							// being reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							stopBlinking();
							// The title is cleared unless it already shows the no-track text,
							// which is kept.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
							break;
						case Playing:
							// updateSeekBar also starts the once-per-second progress polling while
							// the service plays.
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							// The time display blinks to mark the paused state until a later state
							// stops it.
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn so their playing or paused marks follow the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The service sends the position in the same units as seekBar's max, which
						// updateSeekBar sets from getDuration.
						int position = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String msg = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. When the service is stopped, any
					// other text is blanked unless the title already reads no-track; for example,
					// stopped with statusText "Song A" gives an empty title.
					if (msg == null || msg.length() == 0)
					{
						msg = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								msg = "";
							}
						}
					}
					setTrackTitleText(msg);
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(action))
				{
					// no handling required
				}
				else if ("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(action))
				{
					// A missing message leaves the title as it was.
					String errorMsg = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitleText(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Matches the results of SetRingtoneService; neither result changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context c, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// no handling required
			}
			else if ("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(action))
			{
				// no handling required
			}
		}
	}

	/**
	 * Applies results from Audio211113_PlaylistManager. LOADED and EXPANDED both take the
	 * manager's current playlist, reapply the stored shuffle and repeat modes, hand it to the
	 * service and refresh the list. LOADED also saves the list and resumes blinking for a paused
	 * service, EXPANDED ends the refresh spinner, and NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context c, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before the playlist field is replaced, because isSamePlaylist
				// compares against the old list. A service with no playlist yet counts as using
				// this one.
				boolean serviceUsingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences, so the user's last choice wins over whatever
				// the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loadedPlaylist = Audio211113_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					// Writes the loaded list back with the modes just applied.
					savePlaylistToFile();
					if (serviceUsingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list is available, so the list is built from the resource arrays and
				// expanded; a later PLAYLIST_EXPANDED broadcast delivers it.
				expandPlaylist();
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUsingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist expandedPlaylist = Audio211113_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					if (serviceUsingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden whether or not the manager returned a playlist.
				hideRefreshAction();
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no handling required
			}
			else if ("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status must name a PlaylistStatus constant, or valueOf throws.
				String status = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						// Only an expansion error ends the spinner; other errors leave it as it
						// is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist loadedPlaylist)
	{
		// Without a service nothing happens here; onServiceConnected hands the list over once it
		// connects.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist original = audioService.getPlaylist();
			if (original != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds this screen's own instance, its current index is
				// already correct and no remapping is done.
				if (!original.isSameInstance(playlist))
				{
					// The service plays a different playlist, so it is left alone and keeps its
					// own list.
					if (!original.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// If the original index still points at the service's current item, that same
					// index is applied to the loaded list. Otherwise the item is looked up in the
					// loaded list, first as an item and then by URI, so a track moved from
					// position 3 to position 5 is found at 5.
					int index = original.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(original.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = loadedPlaylist.indexOf(item);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's play state so the rows show it.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			// The service always ends up with the loaded list, starting from position 0 for any
			// resume.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * The time view is forced visible after stopping, because the last tick may have left it
	 * hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers pass only those.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType)
	{
		String ringtoneTypeLabel = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeLabel;
	}

	/**
	 * Looks the view up lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored before the view lookup, so it is saved and compared even when no title
	 * view exists.
	 */
	private void setTrackTitleText(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The playlist goes into the manager's static slot rather than the intent, and it must be set
	 * before startService so the service finds it there.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.SAVE", null, this, Audio211113_PlaylistManager.class);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211113_playlist.json");
		Audio211113_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The current index is moved even when no service is bound. Playback starts only when the
	 * adapter has an item at that index and the service is known.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio211113.this, audioService.getClass());
			intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the reference makes updateSeekBar refill the title from the service,
			// because it refreshes the title only while trackTitleView is null.
			trackTitleView = null;
			// The play intent also serves as the bind intent when the service is not bound yet;
			// otherwise the controls are refreshed right away.
			if (! serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Shows pause only when playing is true and the service holds this playlist; in every other
	 * case play is shown. A service playing another list therefore still shows play here.
	 */
	private void updatePlayPauseVisibility(final boolean playing)
	{
		boolean isCurrentPlaylist = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode
	 * restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable tinted
	 * active, and OFF or any other mode uses it tinted inactive.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A swatchTextColor of -1 means no swatch, and the active color is then taken from the toolbar
	 * theme's text color. If the theme attribute is 0, activeColor keeps its previous value.
	 */
	private void applyToolbarColors(final int swatchTextColor)
	{
		if (swatchTextColor == -1)
		{
			// use default toolbar theme text color
			int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
			}
		}
		else
		{
			activeColor = swatchTextColor;
		}
		// Without a toolbar theme the inactive tint equals the active one.
		inactiveColor = activeColor;
		int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), activeColor);
		}

		// Buttons and text get the active color. The shuffle and repeat indicators get the
		// inactive tint whatever their mode, until updateShuffleIcon and updateRepeatIcon run
		// again.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Looks the seek bar up again every time, because onStop drops the reference. It is enabled
	 * only while the service holds this playlist. Max comes from getDuration, and progress from
	 * getCurrentPosition, with -1 shown as 0:00. A new drag listener is attached on every call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService !=  null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// The title is refreshed only after its view reference has been cleared, for
					// example by playTrack or onStop.
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeText = TimeFormat.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1)
					{
						String timeText = TimeFormat.format(total);
						setTotalTimeText(timeText);
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// The first progress tick is scheduled one second out; progressUpdater then
					// reschedules itself while the service plays.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the setProgress calls from the updater arrive with
						// fromUser false and are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								// Checked again at drag time because the service may have switched
								// playlists since the listener was attached. The time text still
								// follows the thumb either way.
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service position once a second. It stops rescheduling as soon as the service is
	 * not playing, and a later Playing broadcast starts it again through updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						// A position of -1 is passed on, and SeekBar clamps it to 0.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * False while the cache service is unbound or the URL is null or empty. Otherwise it checks
	 * whether the file at the service's path for that URL exists on disk.
	 */
	private boolean cachedFileExists(final String audioUrl)
	{
		return cacheService != null && audioUrl != null && audioUrl.length() > 0
				&& new File(cacheService.getPath(audioUrl)).exists();
	}

	/**
	 * A background pass that brings cache records into line with the files on disk and the
	 * player's state. It returns a Boolean saying whether any record changed, and onPostExecute
	 * redraws the list in that case. The activity field must be assigned before execute, because
	 * doInBackground dereferences it without a check.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		Audio211113 activity;

		@Override
		protected final Object doInBackground(final Object... args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per pass.
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean serviceUsingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so isSameTrack
					// matches no row and no row is marked as playing.
					AudioItem serviceAudioItem = serviceUsingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String audioUrl = item.uri;
							boolean playingThisTrack = item.isSameTrack(serviceAudioItem);
							if (activity.cacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone. For example, caching on with the file deleted
								// gives downloaded false.
								if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(audioUrl)))
								{
									activity.cacheService.setDownloaded(audioUrl, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading when auto-download is on, except
								// tracks that are not cacheable and live streams.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && ! item.type.isLiveStream())
									{
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a row the service is not
									// playing is reset to STOPPED.
									if (!serviceUsingPlaylist || ! playingThisTrack)
									{
										activity.cacheService.setStatus(audioUrl,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current row then gets STREAMING or PLAYING while it
							// plays, or PAUSED while it is paused.
							if (serviceUsingPlaylist && playingThisTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(audioUrl,
												CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(audioUrl,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(audioUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service, only the downloaded-flag check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String audioUrl = item.uri;
							if (activity.cacheService.contains(audioUrl)
									&& activity.cacheService.getItem(audioUrl).downloaded
									&& !(cachingEnabled && activity.cachedFileExists(audioUrl)))
							{
								activity.cacheService.setDownloaded(audioUrl, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// AsyncTask runs this on the UI thread, so the adapter can be notified directly.
			// Nothing is redrawn after a cancel.
			Boolean changedResult = (Boolean)result;
			if (! isCancelled() && changedResult)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml and false for null. With lastBadHtml null,
	 * "x" gives true.
	 */
	private boolean isHtmlChanged(final String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is prepared; here it is only
	 * set to open scrolled to the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup has answered: no task runs and no item waits, so neither is cancelled or saved.
	 */
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Clears the request state at once, then does the dialog work through handler, so it can be
	 * called from a background callback. The progress dialog 3 is removed and dialog 2 is shown
	 * with the new fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					// Removing rather than dismissing makes the next request build a fresh
					// progress dialog.
					removeDialog(3);
					// Metadata that is null or the shared empty instance, checked by reference,
					// leaves only the title and description.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
					{
						String lineSep = System.getProperty("line.separator");
						// A non-empty stream title is placed under the track title after a blank
						// line.
						if (trackMetadata.getStreamTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + lineSep + lineSep + trackMetadata.getStreamTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						// The status line reads online for any non-zero status. Listener counts,
						// peak, maximum and bitrate follow, one per line.
						trackInfoShoutcast = (trackMetadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lineSep;
						trackInfoShoutcast +=
								getString(R.string.metadata_current_listeners,
										trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSep;
						trackInfoShoutcast +=
								getString(R.string.metadata_peak_listeners,
										trackMetadata.peakListeners) + lineSep;
						trackInfoShoutcast +=
								getString(R.string.metadata_max_listeners,
										trackMetadata.maxListeners) + lineSep;
						trackInfoShoutcast +=
								getString(R.string.metadata_bitrate,
										trackMetadata.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so those sections are hidden in dialog
					// 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isHtmlChanged(audioItem.uri);
				}
			});
		}
	}

	/**
	 * On connect it takes the service from the binder's serviceReference. It then either hands
	 * this screen's list to the service or adopts the service's instance of the same list.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder boundService)
		{
			audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service already paused resumes the blinking time display.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's playlist.
				if (otherPlaylist == null || otherPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(otherPlaylist))
				{
					// For the same playlist, the service's instance replaces this screen's, so the
					// current index and state are shared, and the adapter is pointed at it. A
					// different list leaves both sides as they are.
					playlist = otherPlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
					if (trackListAdapter != null)
					{
						trackListAdapter.setPlaylist(otherPlaylist);
					}
				}

				// A fresh start (not a recreation) plays the first track once the service is
				// reachable, as refreshPlaylistAdapter does: only when the service is stopped, or
				// paused on a different playlist. The flag is cleared so this is tried only once.
				if (needsInitialLoad)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			updateShuffleIcon(getShuffleModePref());
			updateRepeatIcon(getRepeatModePref());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * True whenever the service holds the same playlist, whatever its playback state, paused and
	 * stopped included.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF; valueOf throws if the stored name
	 * matches no constant. Only when no mode was read does it fall back to the playlist's mode,
	 * then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatModePref, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it with commit,
	 * which writes synchronously. The toast appears only for a non-empty message, so menu choices
	 * pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Switching to SHUFFLE reorders this playlist. The service's list is also reordered unless it
	 * is the same instance, so a shared instance is shuffled only once. Switching to SEQUENTIAL
	 * changes only the mode field here.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (otherPlaylist != null)
		{
			otherPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !otherPlaylist.isSameInstance(playlist))
				{
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio211113.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, plus the
	 * playlist's state and current index. These go to the activity's own preferences, which is a
	 * different file from the one used for the shuffle and repeat modes. Nothing is saved before
	 * layoutManager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Places a fresh list with the current modes in the manager's static slot. It then asks the
	 * manager to fill it from the resource arrays, save it to the JSON file, and report back with
	 * PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until PlaylistManagerReceiver hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio211113_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio211113/playlist_688102_611519_211113";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.activityClassName = getClass().getName();
		Audio211113_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211113_track_files);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211113_track_titles);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211113_track_descriptions);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211113_track_types);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211113_playlist.json");
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. On a fresh start with a service, track 0 plays when the service is stopped, or when it
	 * is paused on another list. A service paused on this same list, or playing any list, is left
	 * alone.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio211113);
				recyclerView.setAdapter(trackListAdapter);
			}
			else
			{
				TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
				if (trackListAdapter != null)
				{
					trackListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsInitialLoad && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * On connect the cache records are loaded from "Audio211113_cache.dat". A disconnect also
	 * drops cacheLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder boundService)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)boundService).serviceReference.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio211113_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Expands the refresh item's action view now, or records the request so onCreateOptionsMenu
	 * can do it once the item exists.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age it accepts. onCreate
	 * passes 0 while track info is showing or pending and one day otherwise. The answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.action.LOAD", null, this, Audio211113_PlaylistManager.class);
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211113_playlist.json");
		intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * soundType is the 1, 2 or 3 code (ringtone, notification, alarm) and is also used
	 * as the permission request code, so onRequestPermissionsResult can map it back. trackIndex
	 * carries the list position from the context menu. Both are kept in the pending fields until a
	 * dialog or permission result consumes them, then reset to -1.
	 */
	private void requestStoragePermission(final int soundType, final int trackIndex)
	{
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;
		// When storage permission is missing, the request code is the sound type, and the outcome
		// arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission.
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The code comes from the field rather than the parameter, so it
								// is whatever is still pending when OK is pressed.
								ActivityCompat
										.requestPermissions(
												Audio211113.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
								break;
							}
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(final DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, listener, onCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								soundType);
			}
		}
		else
		{
			// Permission is already granted, so the action runs at once. For example, type 2 and
			// index 4 call setAsRingtoneType(4, TYPE_NOTIFICATION). The pending fields are then
			// reset.
			switch (soundType)
			{
				case 1:
				{
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending request and asks the user to grant write-settings access. OK opens the
	 * system screen for this package. The result returns to onActivityResult under code 50, which
	 * then continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
	{
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int buttonId)
			{
				switch (buttonId)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
						// Must match the code checked in onActivityResult.
						int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(final DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, listener, onCancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by button id; back or an outside
	 * touch goes to onCancelListener.
	 */
	private void showPermissionDialog(final String msg,
			final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * After the write-settings screen, access is checked again. If granted with a request still
	 * pending, the chain continues to the storage permission; otherwise the pending request is
	 * dropped. Every result is also passed to super.
	 */
	@Override protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
		if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type, 1 to 3. A denial, or an empty result array, does
	 * nothing. The pending fields are reset afterwards in every case, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream. A ringtone additionally needs phone service. Passing all checks starts
	 * SetRingtoneService with the item, the asset folder and the type; each failure shows its own
	 * toast. On a device without phone service, TYPE_NOTIFICATION proceeds while TYPE_RINGTONE
	 * shows the wifi message.
	 */
	private void setAsRingtoneType(final int index, final int type)
	{
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String ringtoneTypeLabel = getRingtoneTypeLabel(type);
						String s = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel);
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone can't be set without phone service
						if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String s = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 no special permission exists, so it returns true; from API 23 it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		hasPhoneService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A context item's id carries the list position and its group carries the action, as set up in
	 * onCreateItemContextMenu. Groups 1 to 3 go through write-settings access first and then the
	 * storage permission. For example, group 1 at position 7 with write access calls
	 * requestStoragePermission(1, 7). An id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							// The share text comes from buildTrackDescription, or the default app
							// name when that is empty.
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String title = buildTrackDescription(audioItem);
								if (title.length() == 0)
								{
									title = getString(R.string.listening_to,
											DefaultName.getName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							track.type.isLiveStream();
							// The item is stored first, because onPrepareDialog for dialog 3 reads
							// it to start the lookup.
							pendingTrackInfoItem = track;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads the track with autoplay on. Group 12 below does the same with autoplay
				// off, and both skip tracks that are not cacheable and live streams.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", track.uri);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", track.uri);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; with none, nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the row is the service's current track in this
					// playlist.
					boolean thisPlaylist = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (thisPlaylist)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio211113.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					boolean thisPlaylist = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (thisPlaylist)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								Audio211113.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						// For the playing row the service seeks to 0 and the cached progress is
						// reset. For any other row only the cached progress is reset, which needs
						// the cache service. Rows are redrawn when anything changed.
						boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (thisPlaylist)
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteAudio(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Handles the control bar buttons. Play hands this playlist to the service and plays its
	 * current index, or index 0 without a playlist.
	 */
	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio211113.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio211113.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio211113.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves tracks. Otherwise only the list's
				// current index moves and the rows are redrawn, without playing anything.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio211113.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio211113.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio211113.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio211113.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. Any mode other than
				// SEQUENTIAL turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch (repeatMode)
				{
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
	 * Inflates the music controls and wires their buttons, sets up the list, and restores saved
	 * state. It then picks the playlist source: a manager already busy means waiting for its
	 * broadcast; an expandable list is loaded from its saved file; otherwise the list is built
	 * straight from the resource arrays.
	 */
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio211113_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from the music_controls
			// layout. onToolbarSwatchReady looks them up by that id.
			stub.setInflatedId(View.NO_ID);
			// When inflation returns nothing, the stub is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the next lines dereference it without a check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = DefaultName.getNameResId(this);
		}

		boolean autoFetchInfo = false;

		// Restores the track info fields and flags. A saved pending lookup item sets
		// autoFetchInfo, which later forces a fresh playlist load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				autoFetchInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start, not a recreation, triggers the automatic first play.
		needsInitialLoad = (savedInstanceState == null);

		if (!Audio211113_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio211113_track_types, R.array.Audio211113_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 while info is showing or a lookup is pending; otherwise one
				// day.
				long maxAgeMillis =
						(showingTrackInfo || autoFetchInfo) ? 0L
								: DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAgeMillis);
			}
			else
			{
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio211113/playlist_688102_611519_211113";
				expander = expander.loadFromResources(this, R.array.Audio211113_track_files,
					R.array.Audio211113_track_titles,
					R.array.Audio211113_track_descriptions,
					R.array.Audio211113_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleModePref();
				expander.repeatMode = getRepeatModePref();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh start computes these flags here; a recreation keeps the values restored
			// above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio211113_track_types,
						R.array.Audio211113_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio211113_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setup(this, contentLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Id 2 is the track info dialog. Its view is inflated here and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Id 3 is
	 * an indeterminate progress dialog whose cancel aborts the lookup.
	 */
	@Override protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener onCancelListener;
		AlertDialog.Builder dialogBuilder = null;
		ProgressDialog progressDialog = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				dialogBuilder =
						new AlertDialog.Builder(this).setView(trackInfoView);
				listener =
						new DialogInterface.OnClickListener()
						{
							@Override public final void onClick(final DialogInterface dialog, final int which)
							{
								showingTrackInfo = false;
							}
						};
				onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, listener).setOnCancelListener(onCancelListener);
				dialog = dialogBuilder.create();
				break;
			}
			case 3:
			{
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(
									final DialogInterface dialog)
							{
								// Only a running lookup is cancelled. The dialog is removed so the
								// next request builds a new one.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Forces the share item into the action bar with its icon, or removes it. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner deferred by showRefreshAction starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The repeat items act only when a playlist exists. Both shuffle items report unhandled, so
	 * they also reach super. Refresh saves the scroll position before expanding again.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio211113.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// With a current service track, the text is its now-playing text, skipped when it
			// equals no-track, plus the item's URI when shareable. Otherwise it is the list's
			// current item through buildTrackDescription. An empty result becomes the default app
			// name.
			case R.id.share:
			{
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						title = buildTrackDescription(audioItem);
					}
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to,
							DefaultName.getName(this, appNameResId));
				}
				Intent intent =
						new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels any lookup and drops the item and service references.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Saves the scroll row, play state and current index every time the screen leaves the
	 * foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePreferences();
		configChanging = false;
	}

	/**
	 * On return, an expandable list is expanded again when the manager last reported EXPANDED, or
	 * reloaded if older than a day when it reported SAVED.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status =
					Audio211113_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAgeMillis);
			}
		}
	}

	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is captured only while the dialog shows. Otherwise no offset is
	 * written, and a restore reads the default 0.
	 */
	@Override public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState
				.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves the list if the manager is idle, cancels the cache pass, releases the binding and the
	 * three receivers, and drops cached views so they are looked up again after a restart.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio211113_PlaylistManager.isBusy(this))
		{
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Binds to AudioService with the START action and registers the three receivers. Each step is
	 * guarded so that repeated starts do not bind or register twice. With no service yet,
	 * updateSeekBar only disables the seek bar; onServiceConnected calls it again.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START", null,
					Audio211113.this, AudioService.class);
			intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211113.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedMenuItem = shuffleSubMenu.findItem(itemId);
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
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
				MenuItem selectedMenuItem = repeatSubMenu.findItem(itemId);
				if (selectedMenuItem != null)
				{
					selectedMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2, every section hides its heading,
	 * line and text together when its string is empty. For dialog 3, the lookup for
	 * pendingTrackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the text has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				// Live streams are read through HtmlLoadTask, assets through AssetLoadTask with a
				// descriptor opened from the app's assets, and all other tracks through
				// StreamInfoTask.
				if (audioItem.type.isLiveStream())
				{
					String htmlUrl = audioItem.uri;
					// A live stream is queried only when its URL differs from lastBadHtml.
					// Otherwise the dialog opens with empty metadata.
					if (isHtmlChanged(htmlUrl))
					{
						pendingTrackInfoItem = audioItem;
						HtmlLoadTask.ResultListener listener = new Audio211113_HtmlListener(this, audioItem);
						HtmlLoadTask streamTask = new HtmlLoadTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { htmlUrl });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback listener = new Audio211113_TrackInfoLoadedCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetLoadTask assetTask = new AssetLoadTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = audioItem.uri;
							// A screen made again from its saved state has no playlist until its
							// manager has loaded it; the uri is then opened as is.
							String folder = playlist != null ? playlist.assetFolder : null;
							// A folder "audio" and the uri "a.mp3" open "audio/a.mp3"; an empty or
							// missing folder opens the uri as it is.
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = Audio211113.this.getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the request and posts a
							// fallback in place of the lookup.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio211113_TrackInfoFallback(this, audioItem));
							}
						}
					}
					else
					{
						StreamInfoTask remoteTask = new StreamInfoTask(listener);
						trackInfoTask = remoteTask;
						String audioUrl = audioItem.uri;
						remoteTask.execute(new String[] { audioUrl });
					}
				}
			}
			else
			{
				// With no item pending (for example after a restore), the progress dialog is
				// dismissed and the user is told.
				if (handler != null)
				{
					handler.post(new Audio211113_TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Plays the clicked row; a negative position is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		// The TrackListAdapter.OnItemClickListener implementation

		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as its item id and an action code as its group, which
	 * onContextItemSelected switches on. The info entry needs a track at that position, and the
	 * ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The TrackListAdapter.OnItemContextMenuListener implementation

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				int infoGroupId = 6;
				menu.add(infoGroupId, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A background of -1 leaves the controls bar as it is. The text color goes to
	 * applyToolbarColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211113_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
