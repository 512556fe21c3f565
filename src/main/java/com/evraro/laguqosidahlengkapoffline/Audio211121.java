/*
 * Shows a fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService by sending it action intents. The
 * playlist is built straight from resource arrays or, when it can be expanded, comes from a
 * playlist manager service that loads, expands and saves a JSON file; PlaylistManagerReceiver
 * handles that service's broadcasts. Playback state comes back through AudioServiceReceiver
 * broadcasts and a once-per-second seek bar poll. Shuffle and repeat modes live in shared
 * preferences and are copied onto both this playlist and the service's. A per-row context menu
 * offers track info, sharing, cache actions and setting a track as a ringtone, notification or
 * alarm sound once the needed permissions are granted. onStart binds the service and registers the
 * receivers, and onStop must undo both.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so TrackListAdapter rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio211121 extends AndromoActivity implements View.OnClickListener,
	TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio211121_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackgroundColor,
                                      int toolbarTitleColor) {
    // -1 means no background color was supplied, so the controls panel keeps its current color
    // while the title color is still applied below.
    if (toolbarBackgroundColor != -1) {
      toolbarColor = toolbarBackgroundColor;

      // Set background color for music controls panel, it might not be available yet
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    // A real color here makes applyColorTheme use it as the tint instead of reading the text color
    // from the toolbar theme.
    applyColorTheme(toolbarTitleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio211121_activity_title);
    // After inflate() with NO_ID the inflated panel keeps the music_controls id, which is why
    // onToolbarSwatchReady can later find the panel under that same id as a LinearLayout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID); // Leave controls ID unchanged
      if (controlsStub.inflate() == null) {
        // No controls inflated, hide the stub
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause buttons are looked up once and kept in fields; updatePlayPauseButtons uses
    // the same lazy lookup, so either place may run first.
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

    // The other controls need only their listener, because onClick tells them apart by view id.
    ImageButton imageButton;
    imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // layoutManager is kept in a field so savePlaybackPosition can read the first visible row and
    // refreshPlaylistView can scroll back to it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the fallback name as not yet chosen; the share actions use this id when a track has
    // neither a title nor a URL.
    if (fallbackTitleResId == -1) {
      fallbackTitleResId = DefaultName.getNameResId(this);
    }

    // Track info counts as pending when a lookup was running (a saved pendingTrackItem) or the
    // info dialog was open; either makes the cached playlist load below accept a file of any age.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys must match the ones written in onSaveInstanceState exactly, including "LastBad7Html";
      // a missing key gives null, false or 0.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = pendingTrackItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring the status text rewrites the title view at once, before the service connection
      // brings a fresh title.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // These three flags describe the refresh action; restoring them lets onCreateOptionsMenu
      // rebuild the same menu state after a rotation.
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh launch may start track 0 on its own; refreshPlaylistView or onServiceConnected,
    // whichever first runs with both a playlist and a service, clears this flag.
    startupPending = savedInstanceState == null;

    // Three cases: the manager is idle and the playlist is expandable (load the cached file), the
    // manager is idle and it is not (build from the resource arrays now), or the manager is still
    // loading (wait for its broadcast).
    if (!Audio211121_PlaylistManager.isLoading(this)) {
      // Playlist is not loading, see if it needs expanding
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio211121_track_types, R.array.Audio211121_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // The max age is 0 when track info is showing or pending and otherwise one day, 86,400,000
        // ms; loadPlaylistFromFile passes it to the manager as MAX_AGE_MILLISECS.
        loadPlaylistFromFile(showingTrackInfo || trackInfoPending? 0L
          : DateUtils.DAY_IN_MILLIS);
      }
      else {
        // Initialize playlist from hard-coded items
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id that expandPlaylist assembles from two concatenated parts.
        playlistExpander.playlistId = "Audio211121/playlist_688102_611519_211121";
        final Playlist.PlaylistExpander trackExpander = playlistExpander.loadFromResources(this,
            R.array.Audio211121_track_files,
            R.array.Audio211121_track_titles,
            R.array.Audio211121_track_descriptions,
            R.array.Audio211121_track_types);
        // Modes come from shared preferences, so a rebuilt list keeps the user's last shuffle and
        // repeat choice.
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.activityClassName = getClass().getName();
        // playlist must be set before refreshPlaylistView, which hands it to a new or existing
        // adapter.
        playlist = trackExpander.build();
        refreshPlaylistView();
      }
    }
    else {
      // Playlist is loading, show refresh action widget
      if (savedInstanceState == null) {
        // Only on a fresh launch; after a rotation both flags were already restored from the
        // bundle.
        needRefreshAction = playlistExpandable
          = Playlist.isExpandable(this,
          R.array.Audio211121_track_types, R.array.Audio211121_track_files);
      }

      // The menu does not exist yet during onCreate, so showRefreshAction only sets
      // progressWhenReady and onCreateOptionsMenu expands the refresh item later.
      if (Audio211121_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show ads
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.setup(this, layout);

    // displayRotation stays -1 when no display is returned.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColorTheme take the tint from the toolbar theme; a later onToolbarSwatchReady
    // may recolor the controls with a real value.
    applyColorTheme(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is off the item is removed, so it never shows.
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // Make sure the 'Share' menu item is always shown as an
        //   action in the action bar
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only while a refresh action is needed; when it is null,
    // showRefreshAction and hideRefreshAction only update progressWhenReady.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a showRefreshAction call that ran before the menu existed.
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    SubMenu subMenu;

    // Runs each time the menu opens and checks the radio entry that matches the stored modes, so
    // the menu follows changes made with the panel buttons.
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int checkedResId;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedResId = R.id.shuffle_mode_off;
        } else {
          checkedResId = R.id.shuffle_mode_on;
        }

        menuItem = subMenu.findItem(checkedResId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int checkedResId;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // default shares the OFF branch, so checkedResId is always assigned.
        switch (repeatMode) {
          default:
          case OFF:
            checkedResId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedResId = R.id.repeat_mode_all;
            break;
        }

        menuItem = subMenu.findItem(checkedResId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // The visible row is saved first so refreshPlaylistView can scroll back to it once the
      // expanded list arrives.
      case R.id.refresh:
        // Refresh playlist
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Repeat entries act only when a playlist exists; otherwise handled stays false and the item
      // goes on to the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Stop goes through the service's own stop action; with no bound service nothing happens,
      // but the item still counts as handled.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // Text comes from the service when it has a current track, otherwise from this playlist's
      // current item through describeItem.
      case R.id.share:
        String shareText = "";
        if (audioService == null || !audioService.hasCurrentTrack()) {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            shareText = describeItem(currentItem);
          }
        } else {
          // The no_track placeholder is never shared as a title. With title T and a shareable URI
          // U the text is the listening_to string for T, a space, then U; a URI with no title is
          // shared bare.
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null && (serviceItem.hasShareableUri())) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += serviceItem.uri;
          }
        }

        // Supply default text if track has no title and no URL
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
            DefaultName.getName(this, fallbackTitleResId));
        }

        // Share playing track
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);

        handled = true;
        break;
    }

    return handled? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        // Start playback on background service
        if (audioService != null) {
          // The service gets this playlist before the play action, so TRACK_INDEX refers to this
          // list's rows; resumePosition is zeroed as in every other place that hands over a
          // playlist.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
          // With no playlist the index sent is 0.
          intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX",
            playlist != null? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        // Pause playback on background service
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        // Stop playback on background service
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Go to previous track
        if (isPlaylistPlaying()) {
          // This playlist is the service's, so the service itself moves to the previous track.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
          startService(intent);
        } else {
          // Otherwise only the local current index moves and the rows are redrawn so the highlight
          // follows; nothing starts playing.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        // Go to next track
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggle shuffle mode
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          // The toast names the new state, e.g. SEQUENTIAL goes to SHUFFLE with
          // audio_shuffle_is_on.
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Toggle repeat mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
        // matching toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
    // Each entry carries the row index as its item id and the action as its group id (6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        AudioItem item = playlist.getItem(itemIndex);
        // A null item gets no info entry and a generic header, but the sound and share entries are
        // still offered.
        if (item != null) {
          contextMenu.setHeaderTitle(item.title);
          contextMenu.add(6, itemIndex, 0,
            R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio; see hasPhone.
        if (ringtoneEnabled && hasPhone()) {
          contextMenu.add(1, itemIndex, 0,
            R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
          contextMenu.add(2, itemIndex, 0,
            R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
          contextMenu.add(3, itemIndex, 0,
            R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          contextMenu.add(4, itemIndex, 0,
            R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    // The item id is the playlist index set in onCreateItemContextMenu. -1 goes to the superclass.
    final int itemIndex = item.getItemId();
    // Besides groups 1 to 6 added in onCreateItemContextMenu, groups 11 to 19 cover cache,
    // playback and delete actions.
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        // Sound entries first need the system write-settings grant, which is always present before
        // Marshmallow, and then storage permission; requestWriteSettingsPermission continues
        // through onActivityResult.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, itemIndex);
            }
            else {
              requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemIndex);
            }
          }
          handled = true;
          break;

        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, itemIndex);
            }
            else {
              requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemIndex);
            }
          }
          handled = true;
          break;

        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, itemIndex);
            }
            else {
              requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemIndex);
            }
          }
          handled = true;
          break;

        case 4:   // Share
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem sharedItem = playlist.getItem(itemIndex);
              if (sharedItem != null) {
                // An empty describeItem result falls back to the default name, the same as the
                // toolbar share.
                String shareText = describeItem(sharedItem);

                // Supply default text if track has no title and no URL
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                    DefaultName.getName(this, fallbackTitleResId));
                }

                // Share track
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;

        // The item is stored in pendingTrackItem before showDialog(3) because onPrepareDialog
        // reads it from there to start the lookup.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // Get track info
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          handled = true;
          break;

        // Group 11 downloads and then plays (last argument true); group 12 only downloads. Live
        // streams and items that are not cacheable are skipped. Without a bound cache service the
        // same request goes as a DOWNLOAD intent carrying FROM_URI and AUTOPLAY.
        case 11:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isCacheable()
                && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                // Cache and play audio file in the background
                cacheService.downloadAudio(audioItem.uri, false, true);
              } else {
                // Cache and play audio file in background
                Intent cacheServiceIntent = new Intent(
                  "com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI",
                  audioItem.uri);
                cacheServiceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
                startService(cacheServiceIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;

        case 12:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isCacheable()
                && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                // Cache in the background
                cacheService.downloadAudio(audioItem.uri, false, false);
              } else {
                // Cache in the background
                Intent cacheServiceIntent = new Intent(
                  "com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI",
                  audioItem.uri);
                cacheServiceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
                startService(cacheServiceIntent);
              }
            }
          }
          handled = true;
          break;

        // Cancelling needs the bound cache service; there is no intent route for it.
        case 13:
          if (playlist != null && cacheService != null) {
            // Cancel caching in the service
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          handled = true;
          break;

        // Play and play locally take the same path through playTrackAt.
        case 14:        // Play
          playTrackAt(itemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 15:        // Play locally
          playTrackAt(itemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 16:        // Pause
          if (audioService != null && playlist != null) {
            boolean toPause;
            // Pause acts only when this playlist is the service's and itemIndex is its current
            // track, per isCurrentIndex.
            if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
              toPause = false;
            } else {
              // Playlists are similar, pause if track at itemIndex
              // is currently playing
              toPause = playlist.isCurrentIndex(itemIndex);
            }

            // resumePosition and auto-resume are reset before the pause, as in playTrackAt.
            if (toPause) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        case 17:        // Stop
          if (audioService != null && playlist != null) {
            boolean toStop;
            if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
              toStop = false;
            } else {
              // Playlists are similar, stop if track at itemIndex
              //   is currently playing
              toStop = playlist.isCurrentIndex(itemIndex);
            }

            if (toStop) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;

        // Restart rewinds the service only when this row is its current track; otherwise only the
        // cached progress for the row's URI is zeroed. With no match and no cache service nothing
        // changes and the rows are not redrawn.
        case 18:        // Restart
          if (audioService != null && playlist != null) {
            boolean updateAdapter;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemIndex)) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              // Seek current service track to beginning
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemIndex), 0);
              }
              updateAdapter = true;
            } else if (cacheService != null) {
              // Track at itemIndex is not playing
              cacheService.setProgress(playlist.getUri(itemIndex), 0);
              updateAdapter = true;
            } else {
              updateAdapter = false;
            }

            if (updateAdapter) {
              // Update adapter items
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        // Deletion uses the bound cache service when present, else a DELETE intent carrying the
        // URI.
        case 19:        // Delete from storage
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                // Delete audio file
                cacheService.deleteAudio(audioItem.uri);
              } else {
                // Delete audio file
                Intent cacheServiceIntent = new Intent(
                  "com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI",
                  audioItem.uri);
                startService(cacheServiceIntent);
              }
            }
          }
          handled = true;
          break;

        // Unknown groups go straight to the superclass, bypassing the handled flag.
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    final LayoutInflater inflater;
    // Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it
    // loads; onPrepareDialog fills 2 and starts the lookup for 3.
    switch(id) {
      case 2:   // Track info
        inflater = LayoutInflater.from(this);
        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
        // its text fields and its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              // Clearing the flag stops onSaveInstanceState from recording the dialog as open and
              // onCreate from treating track info as pending.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:   // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the background lookup, forgets its item and removes
        // the dialog so the next request builds it afresh; with no task running the dialog is only
        // dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; each
    // optional field hides its heading, separator line and text when empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A null or empty title shows the track_has_no_title text instead of hiding the row.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        // The same show-or-hide pattern repeats for artist, album, year, the stream status text
        // and the description.
        View labelView = trackInfoView.findViewById(R.id.artist_heading);
        View separatorView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        labelView = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (labelView != null) {
            labelView.setVisibility(View.VISIBLE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout, restoring the trackInfoScrollY saved
            // across a rotation.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (labelView != null) {
            labelView.setVisibility(View.GONE);
          }
          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Get metadata or track info in the background
      final AudioItem trackItem = pendingTrackItem;
      // With no pending item the request is answered by an error toast posted to the UI thread.
      if (trackItem != null) {
        // Live streams: a URL other than lastBadHtml is fetched as HTML; the last failing URL
        // skips the fetch and opens the dialog with empty metadata.
        if (trackItem.type.isLiveStream()) {
          if (hasChangedHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            HtmlLoadTask.ResultListener listener = new Audio211121_HtmlListener(this, trackItem);

            HtmlLoadTask htmlLoadTask = new HtmlLoadTask(listener);
            trackInfoTask = htmlLoadTask;
            htmlLoadTask.execute(new String[]{trackItem.uri});
          } else {
            showTrackInfoDialog(trackItem, TrackMetadata.empty());
          }
        } else {
          // Files: assets are opened through the asset manager and any other URI goes to
          // StreamInfoTask; either way trackInfoTask holds the task so the progress dialog's
          // cancel can stop it.
          pendingTrackItem = trackItem;
          TrackInfoCallback listener = new Audio211121_TrackInfoLoadedCallback(this, trackItem);

          if (trackItem.isAsset()) {
            AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
            trackInfoTask = assetLoadTask;
            try {
              String url = trackItem.uri;
              // A screen made again from its saved state has no playlist until its manager
              // has loaded it; the url is then opened as is.
              final String folder = playlist != null ? playlist.assetFolder : null;
              // E.g. folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
              // opens "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Audio211121_TrackInfoFallback(this, trackItem));
              }
            }
          } else {
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{trackItem.uri});
          }
        }
      } else {
        // Notify UI thread
        if (handler != null) {
          handler.post(new Audio211121_TrackInfoErrorToast(this));
        }
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarted marks a bind already requested, so a second onStart before the connection
    // arrives does not bind twice.
    if (!serviceBound && !serviceStarted) {
      // Bind to audio service
      serviceStarted = true;
      Intent serviceIntent =
        new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; playerConnection then sets audioService
      // and serviceBound.
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are null after onStop, so each start registers each of them once.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // updateSeekBar also looks the seek bar up again, since onStop cleared the field.
    updateSeekBar();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The visible row and player state are stored on every pause.
    savePlaybackPosition();

    // Reset on each pause; onRetainCustomNonConfigurationInstance sets it true during a
    // configuration change.
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item goes in as a Parcelable, so onCreate can tell that a lookup was running.
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog shows; otherwise no offset is saved and
    // onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are re-synced on return: an EXPANDED status expands again, a SAVED
    // one reloads the file with a one-day age limit, and any other status leaves the list as it
    // is.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio211121_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is already saving, so no second save request is sent.
    if (playlistExpandable && !Audio211121_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // A running cache pass is cancelled; CacheUpdateTask checks isCancelled between rows and in
    // onPostExecute.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both flags reset so onStart binds again. A bind still waiting for its connection is
    // released too.
    if (serviceBound || serviceStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped so updateSeekBar and setTrackTitle look them up again after a
    // restart.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears progressWhenReady.
    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stops any lookup still running and forgets its item; the service reference is dropped with
    // the screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // REQUEST_WRITE_SETTINGS returns from the system write-settings screen. The result code is
    // ignored and canWriteSettings is checked instead; if the grant was given, the stored request
    // continues with the storage permission step.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
          requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
        }
      } else {
        // User didn't allow system settings changes, forget the pending operation
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 were sent as pendingPermissionType, so each maps back to its RingtoneManager
    // type, and the row comes from pendingPermissionIndex, which was set before the request.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_REQUEST:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionIndex, ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Forget pending changes
    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
  }

  /**
   * Asks the playlist manager to read Audio211121_playlist.json, limited by maxAgeMillis;
   * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylistFromFile(long maxAgeMillis) {
    Intent loadIntent = new Intent(
      "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.LOAD",
      null, this, Audio211121_PlaylistManager.class);

    String fileName = "Audio211121" + "_playlist.json";
    loadIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
      fileName);
    loadIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis);

    startService(loadIntent);
  }

  /**
   * Stores the request first so a later permission result can find the type and the row. With
   * storage permission already granted, the sound is set at once and the pending state is cleared;
   * otherwise it stays until onRequestPermissionsResult or a refusal in the dialog clears it.
   */
  private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
    pendingPermissionType = requestCode;
    pendingPermissionIndex = itemIndex;

    // Check if we have permission to write external storage
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show a rationale for needing the permission to write to external storage?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // A rationale dialog comes first when the platform says one is due; the request then uses
        // pendingPermissionType as its code.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request write external storage access permission
                  //   when user clicks the positive dialog button
                  ActivityCompat.requestPermissions(Audio211121.this,
                    new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    pendingPermissionType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Forget pending changes
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Forget pending changes
              pendingPermissionType = -1;
              pendingPermissionIndex = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission directly
        ActivityCompat.requestPermissions(this,
          new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          },
          requestCode);
      }
    } else {
      // We have external storage write permission, set ringtone or sound
      switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST:
          setAsRingtoneOrSound(itemIndex, RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_REQUEST:
          setAsRingtoneOrSound(itemIndex, NOTIFICATION);
          break;
        case ALARM_PERMISSION_REQUEST:
          setAsRingtoneOrSound(itemIndex, ALARM);
          break;
      }

      // Forget pending changes
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
  }

  /**
   * Only the explanation dialog is shown here; its positive button opens the system screen for
   * this package, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    pendingPermissionType = requestCode;
    pendingPermissionIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Request write system settings permission
              //   when user clicks the positive dialog button
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Forget pending changes
              pendingPermissionType = -1;
              pendingPermissionIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Forget pending changes
          pendingPermissionType = -1;
          pendingPermissionIndex = -1;
        }
      });
  }

  /**
   * statusText mirrors the last title set even when the view is missing, so it can be saved and
   * compared with no_track later.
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

  private void setTotalTimeText(String seekText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(seekText);
    }
  }

  private void setCurrentTimeText(String seekText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(seekText);
    }
  }

  /**
   * Looks the seek bar up on every call. While this playlist is the service's, it sets range,
   * position and time texts from the service, starts the one-second poll if audio is playing,
   * attaches the drag listener and updates play and pause; otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        // Enable Seekbar and set its progress and duration
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          // trackTitleView is null after playTrackAt or onStop, which is the cue to pull the title
          // from the service.
          if (trackTitleView == null) {
            String currentTitle = audioService.getNowPlayingText();
            setTrackTitle(currentTitle);
          }

          int position = audioService.getCurrentPosition();
          // -1 from the service means no position and is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          // Each call made while playing posts a poll; seekUpdater then reposts itself only while
          // audio keeps playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekbar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekbar) {

          }

          @Override
          public void onProgressChanged(SeekBar seekbar,
                                        int progress, boolean byUser) {
            // Programmatic updates from the poll and from broadcasts are ignored, so only user
            // drags seek.
            if (!byUser) {
              return;
            }
            if (audioService != null) {
              // Seeks only while the service plays this playlist; the time text still follows the
              // drag.
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }
        });

        // audioService was checked non-null at the top of this branch.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Disable Seekbar if no playback is in progress
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Polls the service position once per second while playing and stops rescheduling once playback
   * stops or the service or bar is gone.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        // Get playback position
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          // Set seek bar progress and seek time text view
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          // No position available
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000L);
        }
      }
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's current
   * playlist with the user's modes, sync the service and redraw the list; NOT_LOADED starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(intentAction)) {
        // Detect if the service is bound and has no other playlist
        boolean serviceUsingPlaylist = true;
        // Computed before playlist is replaced: true only when the service is bound and holds
        // either no playlist or the same list as the old one.
        if (audioService == null ||
            audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)) {
          serviceUsingPlaylist = false;
        }

        // Modes are read before the swap so the new list takes the stored preferences, whatever
        // modes it came with.
        final Playlist.RepeatMode formerRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode formerShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio211121_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          // Set repeat and shuffle modes to their former values
          playlist.repeatMode = formerRepeatMode;
          playlist.shuffleMode = formerShuffleMode;

          updateServicePlaylist(playlist);

          // Force the list view to refresh its adapter's content
          refreshPlaylistView();

          // Update repeat and shuffle buttons
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // A loaded list is saved straight back to the file as the manager's current playlist.
          savePlaylist();

          if (serviceUsingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updateSeekBar();

          // A paused service on this list makes the time text blink.
          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        // Loader reported there's no playlist file available, start expansion
        expandPlaylist();
      } else if ("com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        // Detect if the service is bound and has no other playlist
        boolean serviceUsingPlaylist = true;
        if (audioService == null ||
            audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)) {
          serviceUsingPlaylist = false;
        }

        final Playlist.RepeatMode formerRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode formerShuffleMode = getShuffleMode();

        // Replace this object's playlist with the newly expanded playlist
        Playlist expandedPlaylist = Audio211121_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;

          // Set repeat and shuffle modes to their former values
          playlist.repeatMode = formerRepeatMode;
          playlist.shuffleMode = formerShuffleMode;

          updateServicePlaylist(playlist);

          // Force the list view to refresh its adapter's content
          refreshPlaylistView();

          // Update repeat and shuffle buttons
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (serviceUsingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        hideRefreshAction();
      } else if (!"com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)
          && "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.broadcast.ERROR"
          .equals(intentAction)) {
        // Only the ERROR action reaches here. The STATUS extra names a PlaylistStatus constant,
        // and only ERROR_EXPANDING has an effect: collapsing the spinner.
        String playlistStatus = intent.getStringExtra(
          "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

          switch (status) {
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

  /**
   * Applies the audio service's broadcasts to the controls, but only while the service holds this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      if (!isPlaylistPlaying()) {
        // Another playlist is playing, ignore service broadcasts
        return;
      }

      if ("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateType = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
        intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant exactly.
        switch (AudioService.PlaybackState.valueOf(stateType)) {
          case Playing:
            // Display pause button and play time
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused makes the time text blink; Playing, Preparing and Stopped stop the blink and
          // show it steadily.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // seekBar may be null after onStop, so it is looked up again before being reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if ((blinker != null) && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked unless it already shows no_track.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          default:
            break;
        }

        // Update current track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
        // Position updates are dropped while no seek bar is held.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra(
            "com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      }
      else if ("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        // Update play status text view
        String trackTitle = intent.getStringExtra(
          "com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");
        // Example: in the Stopped state with statusText "Song", a new text is replaced by ""; if
        // statusText equals no_track, the new text is shown.
        if (trackTitle != null && trackTitle.length() != 0) {
          if (audioService != null &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              // Don't display title for cleared tracks in stopped state
              trackTitle = "";
            }
          }
        } else {
          // No track, display "No track"
          trackTitle = getString(R.string.no_track);
        }

        // Update track title
        setTrackTitle(trackTitle);
      }
      else if (!"com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(intentAction)
          && "com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(intentAction)) {
        // Get error message from service and show it to the user
        String errorMessage = intent.getStringExtra(
          "com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");
        // Only a non-null message replaces the title, and it stays until the next title change.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (!"com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        "com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(intentAction);
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the files on disk and the
   * playback state, one playlist row at a time, and redraws the list if anything changed. It
   * reaches the screen through its activity field, which must be set before execute.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio211121 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a playlist or a cache service nothing is checked and false is returned.
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CachePreferences.isCachingEnabled();
        boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When another playlist plays, rows are matched against the empty item rather than the
          // service's current item.
          boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playlistPlaying
            ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A record marked cached is cleared when caching is off or the file at
                // getPath no longer exists.
                if (cacheItem.downloaded && !(cachingEnabled && activity.isFileCached(url))) {
                  // Cached file is no longer usable
                  activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded when auto-download is on; otherwise a PLAYING or
                // STREAMING record that is not the current track of this playlist is set to
                // STOPPED.
                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadAudio(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playlistPlaying || !isCurrent)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playlistPlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no bound audio service only the stale downloaded flags are cleared.
          int itemCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.contains(url)
                  && activity.cacheService.getItem(url).downloaded
                  && !(cachingEnabled && activity.isFileCached(url))) {
                activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      // Boxed result that onPostExecute reads back.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled pass never redraws.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True only for a non-empty URL whose cache path names a file that exists.
   */
  private boolean isFileCached(String url) {
    return cacheService != null && url != null && url.length() > 0
      && new File(cacheService.getPath(url)).exists();
  }

  /**
   * Gives newPlaylist to the service, carrying the current track over when the service already
   * holds a list with the same identity. Example: the service holds another instance at index 3
   * and that row still matches its current item, so newPlaylist.setCurrentIndex(3). On a mismatch
   * the item is searched in newPlaylist by item, then by URI; -1 leaves the index unchanged.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isSameInstance(playlist)) {
          // The service holds a different playlist, so it is left untouched and keeps its own
          // list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
              audioService.getCurrentItem())) {
            // Find the service's current item in the new playlist
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              currentIndex = newPlaylist.indexOf(serviceCurrentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copied so savePlaybackPosition, which stores playlist.playerState, records the service's
        // state.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * The list is registered as the manager's current playlist before the SAVE request, which names
   * only the file.
   */
  private void savePlaylist() {
    // Save new or expanded playlist
    Intent saveIntent = new Intent(
      "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.SAVE",
      null, this, Audio211121_PlaylistManager.class);

    String fileName = "Audio211121" + "_playlist.json";
    saveIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
      fileName);

    Audio211121_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * Registers a fresh list with the same id and modes as the one built in onCreate, then asks the
   * manager to expand it from the four resource arrays and write it to the file afterwards; the
   * result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    // Start expanding playlist
    Intent expandIntent = new Intent(
      "com.evraro.laguqosidahlengkapoffline.Audio211121.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio211121_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Audio211121" + "/playlist_688102_611519_211121";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio211121_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio211121_track_files);
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio211121_track_titles);
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio211121_track_descriptions);
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio211121_track_types);

    String fileName = "Audio211121" + "_playlist.json";
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
      fileName);

    // Write playlist to file
    expandIntent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(expandIntent);

    // Shows the spinner now, or defers it until the menu exists.
    showRefreshAction();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, so the list keeps one adapter
   * across reloads.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        TrackListAdapter adapter =
          new TrackListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio211121);
        recyclerView.setAdapter(adapter);
      } else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore scroll position
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        // The first fully visible row saved by savePlaybackPosition, or 0 when none is stored.
        int listIndex = sharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Runs at most once per fresh launch and only once both the playlist and the service exist;
      // onServiceConnected makes the same check when the service arrives later.
      if (startupPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          // Audio service is either stopped, or paused with another playlist,
          //   play track 0 of the new playlist
          playTrackAt(0);
        }

        startupPending = false;
      }
    }
  }

  /**
   * Whether the service holds this playlist, by isSamePlaylist, playing or not; many controls act
   * only locally when it is false.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null &&
           playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Sets the current row, then, if the adapter has an item there and the service is bound, hands
   * over the list and sends the play action with TRACK_INDEX.
   */
  private void playTrackAt(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
    if (item != null && audioService != null) {
      // Play new track
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Nulling the title view makes the next updateSeekBar fetch the new title from the service.
      trackTitleView = null;

      // If not yet bound, the play intent itself is used to bind, and onServiceConnected later
      // runs updateSeekBar.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Example: playing true while the service holds another playlist still shows play, not pause, so
   * the buttons reflect only this list.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // The audio is actually playing if this playlist is the service's playlist
    boolean playingAudio = (playing && isPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingAudio) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingAudio) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * On connect, takes the service from the binder's reference and adopts the service's playlist
   * when it is the same list, since that one holds the live state; a service with no playlist is
   * given this one. It may then start track 0 and refreshes the mode icons.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      // Initialize controls since we have the AudioService interface
      updateSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding a different non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's playlist, it holds the current state
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Refresh the Adapter's playlist
            TrackListAdapter tracklistAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (tracklistAdapter != null) {
              tracklistAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Service has no playlist, give it this activity's playlist
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }

        if (startupPending) {
          // Play track 0 of the new playlist, unless the service plays, or is paused on this
          // playlist, as in refreshPlaylistView
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          startupPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect, sets cacheService and loads this screen's cache file, Audio211121_cache.dat; on
   * disconnect, clears the bound flag and pendingLoader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      cacheService.loadCache("Audio211121_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Each run flips currentTimeView between visible and invisible; the first run hides it because
   * blinkOn starts false.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Toggle visibility of the current time view
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private boolean canWriteSettings() {
    // Can write system settings in devices prior to Marshmallow
    // In Marshmallow and above, check the Settings flag
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || Settings.System.canWrite(this);
  }

  /**
   * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
   * so a device without a phone radio gives false.
   */
  private boolean hasPhone() {
    final TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
           (TelephonyManager.PHONE_TYPE_NONE !=
             telephonyManager.getPhoneType());
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady keeps
   * the request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Writes listIndex, playerState and currentTrack to this activity's private preferences; commit
   * writes synchronously, so the values are stored before the method returns.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        // Nothing visible, select first item
        listIndex = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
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
   * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and for
   * RINGTONE a phone radio, each failure with its own toast. When all pass, SetRingtoneService
   * receives the item, the asset folder and the type.
   */
  private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Can access external storage, try to create the ringtone
      if (playlist != null) {
        final AudioItem item =
          playlist.isValidIndex(itemIndex) ?
            playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Notify the user that we can't save a stream in external storage
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && ringtoneType == RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            // Create ringtone on background service
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_FOLDER",
              playlist.assetFolder);
            intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    } else {
      // Failed creating ringtone because user cannot access external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display string for the toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int ringtoneTypeResId;
    switch (ringtoneType) {
      case RINGTONE:
        ringtoneTypeResId = R.string.ringtone;
        break;
      case NOTIFICATION:
        ringtoneTypeResId = R.string.notification_sound;
        break;
      case ALARM:
        ringtoneTypeResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(ringtoneTypeResId);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * One listener serves both buttons, so it must switch on which: positive goes ahead and negative
   * forgets the pending request.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * -1 takes the text color of the toolbar theme when one is set; any other value becomes the
   * tint. The icon color is a dimmed form of the tint from getInactiveColor, used for the shuffle
   * and repeat indicators, while the other controls get the full tint.
   */
  private void applyColorTheme(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      // Use the toolbar theme's color
      int toolbarThemeId =
        ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        toolbarTintColor = ThemeUtils.getTextColor(
          ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      toolbarTintColor = toolbarTextColor;
    }

    // Without a toolbar theme attribute the icon color equals the tint.
    toolbarIconColor = toolbarTintColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      toolbarIconColor = ThemeUtils.getInactiveColor(
        ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarTintColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(toolbarTintColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarTintColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(toolbarTintColor);
    }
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
   * Finishes a lookup: the request is cleared at once, then on the UI thread the progress dialog
   * is closed, the info strings are built and dialog 2 is shown.
   */
  void showTrackInfoDialog(final AudioItem trackItem,
                                   final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;

    // Notify UI thread
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          String linefeed = System.getProperty("line.separator");

          // TrackMetadata.empty() is compared by reference, so only that shared empty object
          // counts as no metadata.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            // E.g. title "T" with stream title "S" gives "T", two line breaks, then "S".
            if (metadata.getStreamTitle().length() > 0) {
              trackInfoTitle = trackItem.title +
                linefeed + linefeed + metadata.getStreamTitle();
            } else {
              trackInfoTitle = trackItem.title;
            }
            // Online for any non-zero status, then the current and unique, peak and max listener
            // counts and the bitrate, each on its own line.
            trackInfoShoutcast =
              (metadata.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) +
                linefeed +
                getString(R.string.metadata_current_listeners,
                  Integer.valueOf(metadata.currentListeners),
                  Integer.valueOf(metadata.uniqueListeners)) + linefeed +
                getString(R.string.metadata_peak_listeners,
                  Integer.valueOf(metadata.peakListeners)) + linefeed +
                getString(R.string.metadata_max_listeners,
                  Integer.valueOf(metadata.maxListeners)) + linefeed +
                getString(R.string.metadata_bitrate,
                  Integer.valueOf(metadata.bitrate));
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared here, so dialog 2 hides those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          // Show dialog
          showingTrackInfo = true;
          showDialog(2);

          hasChangedHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * Reads REPEAT_MODE from the shared "AudioActivity" preferences, with OFF as the default; the
   * live playlist or the service is consulted only when getSharedPreferences returns null. valueOf
   * throws if the stored text is not a constant name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Get mode setting from SharedPreferences
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences(
      "com.evraro.laguqosidahlengkapoffline.AudioActivity",
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // Get mode from live playlist
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Applies the mode to the service and to this playlist, redraws the icon, and stores it so
   * getRepeatMode and newly built playlists pick it up.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Update repeat indicator
    updateRepeatIcon(repeatMode);

    // Save new repeat mode for new playlists
    SharedPreferences sharedPreferences = getSharedPreferences(
      "com.evraro.laguqosidahlengkapoffline.AudioActivity",
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain icon in the dim icon color, ONE_TRACK the repeat-one icon in the tint, and
   * ALL_TRACKS the plain icon in the tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of queuing new toasts.
   */
  private void showToast(String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * The local list is shuffled when SHUFFLE is chosen; the service's list is shuffled too only
   * when it is a different instance, so a shared instance is shuffled once. The mode is stored
   * under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
          // Service playlist has a different list of tracks
          servicePlaylist.shuffle();
        }
      }
    }

    // Update shuffle indicator
    updateShuffleIcon(shuffleMode);

    // Save new shuffle mode for new playlists
    SharedPreferences sharedPreferences = getSharedPreferences(
      "com.evraro.laguqosidahlengkapoffline.AudioActivity",
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the fallbacks apply only when no
   * preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Get mode setting from SharedPreferences
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences(
      "com.evraro.laguqosidahlengkapoffline.AudioActivity",
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      String storedMode = sharedPreferences.getString(
        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
    }

    // Get mode from live playlist
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * SHUFFLE only tints the current drawable; SEQUENTIAL and any other value reset the shuffle icon
   * and dim it.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imageButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private boolean hasChangedHtml(String url) {
    // True if the URL differs from the last one known to fail
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * E.g. title "Song", artist "A" and album "B" give "Song (A, B)". With hasShareableUri the URL follows
   * after a space, and untitled items use the URL. The result goes through
   * R.string.listening_to; with neither title nor URL it is "", for the default name.
   */
  private String describeItem(AudioItem item) {
    String shareText = "";
    if (item != null) {
      String artist;
      String album;
      String year;
      boolean hasArtist;
      boolean hasAlbum;
      boolean hasYear;

      if (item.title != null && item.title.length() > 0) {
        artist = item.artist;
        album = item.album;
        year = item.year;

        hasArtist = artist != null && artist.length() > 0;
        hasAlbum = album != null && album.length() > 0;
        hasYear = year != null && year.length() > 0;

        // Examples: album "B" and year "Y" with no artist give "Song (B, Y)"; only a year gives
        // "Song (Y)"; artist "A" and year "Y" give "Song (A, Y)".
        if (hasArtist || hasAlbum || hasYear) {
          shareText = item.title + " (";
          if (hasArtist) {
            // Artist is first
            shareText += artist;
            if (hasAlbum) {
              shareText += ", " + album;
            }
            if (hasYear) {
              shareText += ", " + year;
            }
          } else {
            // No artist
            if (hasAlbum) {
              // Album first
              shareText += album;
              if (hasYear) {
                // Then year
                shareText += ", " + year;
              }
            } else {
              // No album either
              if (hasYear) {
                // Just year
                shareText += year;
              }
            }
          }
          shareText += ")";
        } else {
          // Just a title
          shareText = item.title;
        }
        if (item.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        // Track has no title but a URL
        shareText = item.uri;
      }
    }

    // Wrapping happens here, so callers compare with "" to apply the default name.
    return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
  }

  /**
   * Created while the activity is constructed on the UI thread, so runnables posted to it run
   * there.
   */
  private final Handler handler = new Handler();
  /**
   * Set from the display in onCreate; -1 until then or when no display is returned.
   */
  private int displayRotation = -1;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set in onServiceConnected and cleared in onDestroy; null means the service is not reachable
   * yet.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * The list on screen; replaced by the manager's or the service's instance as they arrive.
   */
  private Playlist playlist;
  private CacheLoadTask pendingLoader;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheUpdateTask cacheTask;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Cleared in onStop and looked up again by updateSeekBar.
   */
  private SeekBar seekBar;

  private View trackInfoView;
  /**
   * True while dialog 2 is open; saved across a rotation.
   */
  boolean showingTrackInfo;

  /**
   * Vertical offset of the info dialog's scroll view, restored by a posted scroll.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched; null when no lookup runs.
   */
  AudioItem pendingTrackItem;

  /**
   * -1 means no pending sound request; otherwise request code 1, 2 or 3 and the row that waits for
   * a permission result.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionIndex = -1;

  /**
   * Compared by hasChangedHtml, so a fetch is skipped for this URL.
   */
  volatile String lastBadHtml;
  /**
   * The running lookup, cancelled from the progress dialog or in onDestroy.
   */
  LoadTask trackInfoTask;
  private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
  private static boolean sFirstRun = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private Toast toast = null;
  private boolean alarmSoundEnabled = true;
  private int toolbarTintColor = -536870913;
  private int toolbarIconColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until disconnect or onStop; serviceStarted is
   * true from the bind call, so the pair also covers a bind still waiting.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean blinkOn = false;
  private int toolbarColor;
  private String statusText;
  /**
   * True only on a fresh launch until track 0 has been considered.
   */
  private boolean startupPending;
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction ran before the menu existed; saved across a rotation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the menu keeps its refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Request code for the system write-settings screen, kept apart from the permission codes 1 to 3
   * below.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  /**
   * Each permission code pairs with a RingtoneManager type in onRequestPermissionsResult and
   * requestStoragePermissionAndSet.
   */
  private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  private static final int ALARM_PERMISSION_REQUEST = 3;
  private static final int ALARM = RingtoneManager.TYPE_ALARM;
  /**
   * Resource id of the fallback name for share text; -1 until onCreate fills it.
   */
  int fallbackTitleResId = -1;
}
