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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The "Beeps" screen: its playlist, loaded and saved through Audio211118_PlaylistManager, played through AudioService
 * with the music controls, and each track's info through the helpers HtmlResultListener, TrackInfoLoadedCallback,
 * TrackInfoFallback and TrackInfoErrorToast.
 */
public class Audio211118 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
	/**
	 * Dialog ids for showDialog and removeDialog; the helpers use the same numbers.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The context menu's track info entry carries this group id and the track index as its item id.
	 */
	private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;

	private static final String PLAYLIST_ID = "Audio211118/playlist_688102_611519_211118";
	private static final String PLAYLIST_FILE = "Audio211118_playlist.json";
	/**
	 * Prefixes of the playlist manager's actions and broadcasts, of its extras, and of the player's broadcasts and
	 * extras.
	 */
	private static final String MANAGER = "com.evraro.laguqosidahlengkapoffline.Audio211118.PlaylistManager.";
	private static final String MANAGER_EXTRA = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.";
	private static final String PLAYER = "com.evraro.laguqosidahlengkapoffline.";
	/**
	 * Each section of the track info dialog after the title: its heading, line and text, in the order artist,
	 * album, year, shoutcast, description.
	 */
	private static final int[][] TRACK_INFO_SECTIONS = {
			{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
			{R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text},
			{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text}};

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private TrackListAdapter adapter;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * What the track info dialog shows. The helpers fill these before they show it.
	 */
	String title;
	String artist;
	String album;
	String year;
	String shoutcast;
	String description;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	LoadTask trackInfoTask;
	/**
	 * A live stream whose status page failed; its page is not fetched again. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			showPlaylist(playlist);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Blinks the elapsed time while the player is paused.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	});

	/**
	 * Moves the seek bar every second while the player plays this playlist; it ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (isPlaylistPlaying() && audioService.isPlaying()) {
				showPosition(audioService.getCurrentPosition());
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * maxAgeMillis is how old the saved file may be: 86400000 is one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio211118_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager is handed an empty playlist with this screen's id before it expands the track arrays into it;
	 * it saves the result itself.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = PLAYLIST_ID;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.activityClassName = getClass().getName();
		Audio211118_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio211118_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio211118_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio211118_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio211118_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio211118_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Audio211118_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio211118_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		startService(intent);
	}

	/**
	 * Lists newPlaylist. When the player holds another copy of this playlist, the new one takes over its current
	 * track and state and the player is handed it, so that both go on with the same list.
	 */
	private void showPlaylist(Playlist newPlaylist) {
		Playlist playing = (audioService != null) ? audioService.getPlaylist() : null;
		if (playing != null && playing != newPlaylist && playing.isSamePlaylist(newPlaylist)) {
			AudioItem item = audioService.getCurrentItem();
			int index = (item != null) ? newPlaylist.indexOfUri(item.uri) : -1;
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getPlaybackState();
			audioService.setPlaylist(newPlaylist);
		}
		playlist = newPlaylist;
		adapter.setPlaylist(playlist);
		updateControls();
	}

	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrackAt(int index) {
		if (audioService != null && playlist != null && playlist.isValidIndex(index)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(PLAYER + "extra.TRACK_INDEX", index));
		}
	}

	private void sendToPlayer(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * Shows what the player does with this playlist: the track's title, play or pause, the time and the seek bar.
	 * While the player holds another playlist, or none, the seek bar is off.
	 */
	private void updateControls() {
		boolean ours = isPlaylistPlaying();
		seekBar.setEnabled(ours);
		seekBar.removeCallbacks(progressUpdater);
		if (ours) {
			boolean playing = audioService.isPlaying();
			((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
			findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
			findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
			// The duration and position are -1 while no track is loaded; both then show as 0:00.
			seekBar.setMax(Math.max(audioService.getDuration(), 0));
			((TextView) findViewById(R.id.time_total)).setText(TimeFormat.format(audioService.getDuration()));
			showPosition(audioService.getCurrentPosition());
			if (playing) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
			if (audioService.isPaused()) {
				timeBlinker.start();
			}
			else {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showPosition(int position) {
		seekBar.setProgress(Math.max(position, 0));
		currentTimeView.setText(TimeFormat.format(position));
	}

	/**
	 * Shows the refresh item's spinner while the playlist expands; before the options menu exists,
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Stops the refresh spinner: when the playlist has expanded, and when a track's info is shown (the helpers call
	 * it then, as every screen's track info does).
	 */
	void removeTimeoutCallback() {
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	/**
	 * New track info is about to be shown: the dialog's view, kept from its last showing, goes back to its top.
	 */
	void refreshTrackInfo() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * The lookup has answered, so no task runs and no item waits for its info.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A live stream's info: its title with the song now on air, and the status of its server. This may be called
	 * from a task's callback, so the dialog work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		clearTrackInfoRequest();
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// Both null and TrackMetadata.empty() mean no status: the title alone is shown.
				String separator = System.getProperty("line.separator");
				title = item.title;
				shoutcast = "";
				if (metadata != null && metadata != TrackMetadata.empty()) {
					if (metadata.getStreamTitle().length() > 0) {
						title += separator + separator + metadata.getStreamTitle();
					}
					shoutcast = TextUtils.join(separator, new String[] {
							getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners),
							getString(R.string.metadata_peak_listeners, metadata.peakListeners),
							getString(R.string.metadata_max_listeners, metadata.maxListeners),
							getString(R.string.metadata_bitrate, metadata.bitrate)});
				}
				artist = "";
				album = "";
				year = "";
				description = item.description;
				refreshTrackInfo();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	public final void onItemClick(int trackIndex) {
		playTrackAt(trackIndex);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			menu.setHeaderTitle(playlist.getItem(trackIndex).title);
			menu.add(MENU_GROUP_VIEW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio211118_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * No screen is a parent screen (the array is empty), so the toolbar shows no Up.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return new AndromoActivity.ReachabilityChecker().isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * The stop button reaches this through its android:onClick. Previous and next move the player while it holds
	 * this playlist, and otherwise only the playlist's current track.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (playlist != null) {
				playTrackAt(playlist.getCurrentIndex());
			}
		}
		else if (id == R.id.pause || id == R.id.stop) {
			if (audioService != null) {
				sendToPlayer(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
			}
		}
		else if (isPlaylistPlaying()) {
			sendToPlayer(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
		}
		else if (playlist != null) {
			if (id == R.id.prev) {
				playlist.previous();
			}
			else {
				playlist.next(Playlist.AdvanceReason.MANUAL);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		if (menuitem.getGroupId() != MENU_GROUP_VIEW_TRACK_INFO || playlist == null) {
			return super.onContextItemSelected(menuitem);
		}
		pendingTrackItem = playlist.getItem(menuitem.getItemId());
		// Showing this dialog prepares it, which starts the lookup for pendingTrackItem.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio211118_activity_title);
		ViewStub musicControlsView = findViewById(R.id.music_controls);
		musicControlsView.setLayoutResource(R.layout.music_controls);
		musicControlsView.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			findViewById(id).setOnClickListener(this);
		}
		// This screen has no shuffle or repeat.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		currentTimeView = findViewById(R.id.time_current);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setEnabled(false);
		// Only the user's drags seek, and only while the player holds this playlist.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && isPlaylistPlaying()) {
					audioService.seekTo(progress);
					showPosition(progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio211118);
		recyclerView.setAdapter(adapter);

		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String[] trackInfo = savedInstanceState.getStringArray("TrackInfo");
			title = trackInfo[0];
			artist = trackInfo[1];
			album = trackInfo[2];
			year = trackInfo[3];
			shoutcast = trackInfo[4];
			description = trackInfo[5];
		}

		// While the manager still loads or expands for an earlier instance, its broadcast answers this one too.
		if (!Audio211118_PlaylistManager.isLoadingOrExpanding(this)) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
		else if (Audio211118_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is kept so that onPrepareDialog can fill it. Its OK button, or a cancel, closes it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog trackInfoDialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return trackInfoDialog;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling it cancels the lookup too, so that no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearTrackInfoRequest();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Refresh is this screen's one option: it expands the playlist again from the track arrays.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
			menu.removeItem(id);
		}
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running would call back into a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearTrackInfoRequest();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		if (menuitem.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					(title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
			// A section with nothing to say is hidden.
			String[] texts = {artist, album, year, shoutcast, description};
			for (int i = 0; i < texts.length; i++) {
				boolean shown = texts[i] != null && texts[i].length() > 0;
				for (int viewId : TRACK_INFO_SECTIONS[i]) {
					trackInfoView.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
				}
				((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(texts[i]);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup: a live stream's status page (unless it failed
			// before), an asset's tags, or a remote track's tags. Each helper answers on the main thread.
			AudioItem item = pendingTrackItem;
			if (item == null) {
				// Nothing is pending, as after a restart that dropped the lookup: the helper removes this dialog
				// and says so once this call has returned.
				handler.post(new TrackInfoErrorToast(this));
			}
			else if (item.type.isLiveStream()) {
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					HtmlLoadTask htmlLoadTask = new HtmlLoadTask(new HtmlResultListener(this, item));
					trackInfoTask = htmlLoadTask;
					htmlLoadTask.execute(item.uri);
				}
				else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			}
			else if (item.isAsset()) {
				AssetLoadTask assetLoadTask = new AssetLoadTask(new TrackInfoLoadedCallback(this, item));
				String folder = playlist.assetFolder;
				try {
					assetLoadTask.execute(getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri));
					trackInfoTask = assetLoadTask;
				}
				catch (IOException e) {
					// The helper shows the item's own title and description.
					clearTrackInfoRequest();
					handler.post(new TrackInfoFallback(this, item));
				}
			}
			else {
				StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoLoadedCallback(this, item));
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(item.uri);
			}
		}
	}

	/**
	 * Back on this screen: a playlist left expanded but unsaved is expanded again, and a saved one is loaded if
	 * it is still fresh.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus playlistStatus = Audio211118_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		}
		else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putStringArray("TrackInfo", new String[] {title, artist, album, year, shoutcast, description});
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(PLAYER + "audio.action.START", null, this, AudioService.class),
				audioServiceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter intentFilter = new IntentFilter(PLAYER + "broadcast.STATE_CHANGED");
		intentFilter.addAction(PLAYER + "broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		registerReceiver(audioServiceReceiver, intentFilter);

		intentFilter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction(MANAGER + "broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		registerReceiver(playlistManagerReceiver, intentFilter);
	}

	/**
	 * The playlist is saved, unless the manager is saving or expanding already.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlist != null && !Audio211118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		unbindService(audioServiceConnection);
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistManagerReceiver);
		seekBar.removeCallbacks(progressUpdater);
		timeBlinker.stop();
		removeTimeoutCallback();
	}

	/**
	 * The base picks no toolbar colours; the controls keep the toolbar theme's.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) { }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean expanded = (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action);
			if (expanded || (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				Playlist loadedList = Audio211118_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					showPlaylist(loadedList);
				}
				if (expanded) {
					removeTimeoutCallback();
				}
			}
			else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved file, or a stale or unreadable one: the playlist is expanded again.
				expandPlaylist();
			}
			else if ((MANAGER + "broadcast.ERROR").equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
				removeTimeoutCallback();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the player's news about this playlist is shown.
			if (isPlaylistPlaying()) {
				if ((PLAYER + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
					updateControls();
					adapter.notifyDataSetChanged();
				}
				else {
					// The player stopped on an error: the title says which track failed.
					((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(PLAYER + "extra.ERROR_MESSAGE"));
				}
			}
		}
	}
}
