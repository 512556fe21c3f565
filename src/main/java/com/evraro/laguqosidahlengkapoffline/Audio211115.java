/*
 * Runs a track-list screen with a row of playback controls. Playback goes through a bound
 * AudioService, downloads and cache state go through an AudioCacheService, and the playlist comes
 * from resource arrays or from Audio211115_PlaylistManager. The manager is a started service that
 * reports back through broadcasts, which receivers registered in onStart and removed in onStop
 * handle. Once the service connects, the activity reconciles its playlist with the service's and
 * may autoplay the first track on a fresh launch. Shuffle and repeat modes live in shared
 * preferences and are copied into both playlists and the icons. Context menu entries carry the
 * list position as item id and the action as group id, and ringtone actions pass through
 * write-settings and storage permission steps that hold their target in two pending fields.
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
import android.content.res.Resources;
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

public class Audio211115 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
    private static boolean sIsInForeground = true;
    /**
     * A static checker shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ReachabilityChecker sParentChecker = new AndromoActivity.ReachabilityChecker();
    private int toolbarColor;
    private String mStatusText;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType mActivePlayer = PlayerType.STREAM;
	/**
	 * Set true here and not reassigned in this class; it gates the alarm entry in the context menu
	 * and its handler.
	 */
	private boolean mAlarmSoundEnabled = true;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    /**
     * -1 means the default name resource has not been looked up yet. onCreate fills it once from
     * DefaultName, and the share actions use it when a track gives no label.
     */
    int mDefaultLabelId = -1;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * Set true here and not reassigned in this class; it gates the notification-sound menu entry
     * and its handler.
     */
    private boolean mNotificationSoundEnabled = true;
    private PlaybackCacheSyncTask mPlaybackCacheSyncTask;
	/**
	 * Set true here and not reassigned in this class; combined with hasPhoneService to offer the
	 * ringtone entry.
	 */
	private boolean mRingtoneEnabled = true;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; mAudioService is only
	 * assigned from the connection callback.
	 */
	private boolean mServiceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * playTrack do not bind twice; onStop clears it together with mServiceBound.
	 */
	private boolean mServiceBindRequested = false;
	/**
	 * True while the track info dialog is on screen. onPrepareDialog fills the dialog's views only
	 * when this is set, and it is saved so a recreated screen shows the dialog again.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Set true here and not reassigned in this class; gates the share entry in the track context
	 * menu.
	 */
	private boolean mShareContextEnabled = true;
	/**
	 * Set true here and not reassigned in this class; when false the share item is removed from
	 * the options menu.
	 */
	private boolean mShareMenuEnabled = true;
    private Toast mToast = null;
    private View mTrackInfoView;
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int mDisplayRotation = -1;

    // Icon colors for active and inactive playback modes
    private int mActiveColor = -536870913;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar's text color.
     */
    private int mInactiveColor = -536870913;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads through the manager or builds the list itself, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean mPlaylistExpandable;
	/**
	 * True only on a launch without saved state. Whichever of refreshAdapter or onServiceConnected
	 * first sees both a playlist and the service applies the autoplay rule and clears it, so
	 * autoplay happens at most once per launch.
	 */
	private boolean mRefreshPending;
	/**
	 * Set when the activity hands over state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean mConfigChanging;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	/**
	 * The refresh item from the options menu, or null when the menu is not built yet or has no
	 * refresh item; its expanded action view marks work in progress.
	 */
	private MenuItem mRefreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that came before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean mStartProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean mNeedRefresh;

	/**
	 * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int mTrackInfoScrollY;
	/**
	 * The track info texts are filled by showTrackInfo, saved in onSaveInstanceState and restored
	 * in onCreate; an empty or null value hides that section of the dialog.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * The item whose info is being looked up; it is saved so a recreated screen can restart the
	 * lookup when the progress dialog is prepared again.
	 */
	AudioItem mPendingItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	LoadTask mPendingTask;
	/**
	 * isNewHtml refuses a live-stream lookup whose uri equals this value; it is kept across
	 * recreation under the "LastBad7Html" key.
	 */
	volatile String mLastBadHtml;
	private Playlist mPlaylist;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 50;

	/**
	 * These values serve both as the pending type and as the request code given to
	 * requestPermissions, so onRequestPermissionsResult can switch on the request code to pick the
	 * ringtone type.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_TYPE_ALARM_SOUND = 3;

	// Context menu group ids
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_VIEW_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PREVIEW = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Yields "audio_event": the lowercase of the fixed prefix plus a suffix.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Refreshes the seek bar and time label once, then reposts itself one second later on the seek
	 * bar's queue while the service is playing. Pausing or stopping ends the loop because no
	 * repost happens. A position of -1 shows "0:00".
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if(mAudioService != null) {
	  			if(mSeekBar != null) {
	  				int n = mAudioService.getCurrentPosition();
	  				if(n != -1) {
	  					mSeekBar.setProgress(n);
	  					setCurrentTime(TimeFormat.format(n));
	  				}
	  				else {
	  	  				mSeekBar.setProgress(n);
	      				setCurrentTime("0:00");
	  				}

	  				if(mAudioService.isPlaying())
	  	  				mSeekBar.postDelayed(mProgressUpdater, 1000);
	  			}
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. The Paused paths start it; the Preparing, Stopped and Playing
	 * cases stop it and force the label visible.
	 */
	private BlinkController mBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(mCurrentTimeView != null) {
				if(mBlinkVisible)
					mCurrentTimeView.setVisibility(View.VISIBLE);
				else
					mCurrentTimeView.setVisibility(View.INVISIBLE);

                // Flipped after applying, so the next run shows the opposite state.
                mBlinkVisible = (!mBlinkVisible);
			}
		}
	});

	private ImageButton mPauseButton;

	private ImageButton mPlayButton;

	private SeekBar mSeekBar;
    private boolean mBlinkVisible = false;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private CacheLoadTask mPendingLoad;
    private int mPendingPermissionType = -1;
    private int mPendingPermissionTarget = -1;

    /**
     * Connection to AudioService. On connect it stores the service, updates the controls, makes
     * the activity and the service share one playlist, and applies the first-launch autoplay if
     * the playlist was ready first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, which is unwrapped here; mAudioService
			// is then used throughout the activity.
			mAudioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			mServiceBound = true;

			updateSeekBar();

			// A paused service means the time label should flash, matching the Paused broadcast
			// case.
			if(mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(mBlinker != null)
					mBlinker.start();
			}

			if(mPlaylist != null && mAudioService != null) {
				Playlist servicePlaylist = mAudioService.getPlaylist();

                // Three outcomes. The service holds a non-empty playlist equal to ours, so we
                // adopt the service's instance so that its current index and state show in the
                // list. The service has none or an empty one, so it is given ours. It holds a
                // different non-empty playlist, which is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(mPlaylist.isSamePlaylist(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        // Every hand-off between the activity and the service in this class resets
                        // resumePosition to 0 and turns auto-resume off in the same way.
                        mAudioService.resumePosition = 0;
                        mAudioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter)mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
				else {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.resumePosition = 0;
					mAudioService.setAutoResume(false);
                }

				// The playlist was ready before the service connected, so the first-launch
				// autoplay happens here instead of in refreshAdapter, with the same rule: it never
				// interrupts playback.
				if(mRefreshPending) {
					// Start playing the first track
					if(mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist())))
						playTrack(0);

					mRefreshPending = false;
				}
			}

			// The icons are refreshed from the stored preferences, because the service may have
			// supplied the playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mAudioService keeps its last reference until onDestroy.
			mServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it keeps the reference and asks the service to
	 * save to the named file; on disconnect it also drops any pending cache load.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			mCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			mCacheBound = true;

			mCacheService.requestSave("Audio211115_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			mCacheBound = false;

			mPendingLoad = null;
		}
	};

	private boolean canWriteSettings() {
        // WRITE_SETTINGS has to be granted at runtime only from API 23 on
        return((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)". A shareable uri is
     * appended after a space. Without a title the uri is used instead. The result is wrapped in
     * the listening_to string; with neither title nor uri it is "", for the default name.
     */
    private String trackLabel(AudioItem item) {
		// Examples for missing parts: title "Song" with only year "1999" gives "Song (1999)", and
		// with artist "A" and year "1999" but no album it gives "Song (A, 1999)".
		String label = "";

		if(item != null) {
			String title = item.title;

			// Append extra artist/album/year if specified
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";

					if(hasArtist) {
                        title += artist;

                        if(hasAlbum)
                            title += ", " + album;
                        if(hasYear)
                            title += ", " + year;
                    } else if(hasAlbum) {
						title += album;

						if(hasYear)
							title += ", " + year;
					} else if(hasYear)
                        title += year;

                    title += ")";
				}

				if(item.hasShareableUri()) {
					if(title.length() > 0)
						title += " ";

					title += item.uri;
				}
			}
			// Else no title so use the uri instead if it exists
			else if(item.uri != null && item.uri.length() > 0)
				title = item.uri;
			else
				title = "";

			label = title;
		}

		// Returning "" rather than a wrapped empty label lets both share handlers notice the empty
		// result and fall back to the default name.
		return(label.length() == 0 ? "" : getString(R.string.listening_to, label));
	}

    /**
     * A missing telephony manager counts as phone capable; only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone. The result hides the ringtone menu
     * entry and makes setAsRingtone refuse the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean canSetRingtone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return(canSetRingtone);
    }

    /**
     * The pending pair is stored first because the dialog buttons and the permission result arrive
     * later and read these fields. Permission is already granted, so the sound is set at once and
     * the pair is cleared. A rationale is needed, so a confirm dialog asks first. Otherwise the
     * system is asked directly, with the type as request code.
     */
    private void requestStoragePermission(final int pendingType, final int pendingTarget) {
        mPendingPermissionType = pendingType;
        mPendingPermissionTarget = pendingTarget;

        final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                String alert = getString(R.string.file_save_permission_request);

                // showConfirmDialog attaches one listener to both buttons, so this switch tells OK
                // from Cancel; a cancel by back or outside touch goes to the cancel listener and
                // also clears the pair.
                showConfirmDialog(alert,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPendingPermissionType = -1;
                                        mPendingPermissionTarget = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type, not the argument, is used as request
                                        // code, so onRequestPermissionsResult picks the matching
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio211115.this, new String[] {perm}, mPendingPermissionType);
                                        break;
                                    default:
                                        mPendingPermissionType = -1;
                                        mPendingPermissionTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPendingPermissionType = -1;
                                mPendingPermissionTarget = -1;
                            }
                        });
            } else
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{perm}, pendingType);
        } else {
            // Already have the required permission
            switch(pendingType) {
                case PERMISSION_TYPE_RINGTONE:
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION_SOUND:
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM_SOUND:
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            mPendingPermissionType = -1;
            mPendingPermissionTarget = -1;
        }
    }

    /**
     * Used when the app may not write system settings. OK opens this package's write-settings
     * screen with SET_RINGTONE_REQUEST_CODE, and onActivityResult resumes with the storage
     * permission. Cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingTarget) {
        mPendingPermissionType = pendingType;
        mPendingPermissionTarget = pendingTarget;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingPermissionType = -1;
                                mPendingPermissionTarget = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evraro.laguqosidahlengkapoffline"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                                break;
                            }
                            default:
                                mPendingPermissionType = -1;
                                mPendingPermissionTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingPermissionType = -1;
                        mPendingPermissionTarget = -1;
                    }
                });
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Audio211115_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	/**
	 * The parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return(res.getStringArray(R.array.activity_000_classes));
    }

	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	protected boolean isParentReachable() {
		return(sParentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	/**
	 * Checks only that the service's playlist is the same as this screen's, not whether anything
	 * is playing; the buttons, seek bar and service broadcasts all depend on this test.
	 */
	private boolean isPlaylistPlaying() {
		return(mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist if it is younger than the
	 * given age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver. onCreate and onRestart pass 86,400,000 ms, and onCreate passes 0
	 * while track info is being restored.
	 */
	private void loadPlaylist(long oldThresholdMillisecs) {
	    Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.action.LOAD",
                null, this, Audio211115_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211115_playlist.json");
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", oldThresholdMillisecs);
        startService(intent);
    }

    /**
     * OK and Cancel share the button listener, and back or an outside touch calls the cancel
     * listener instead.
     */
    private void showConfirmDialog(final String msg, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * One toast is reused and its text replaced, so quick successive messages replace each other
	 * instead of queueing; a null or empty message shows nothing.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(mToast == null)
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(mToast != null) {
				mToast.setText(msg);
				mToast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label text; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three RingtoneManager types.
	 */
	private String getTypeLabel(int type) {
		String label = "";

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return(label);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for the ringtone type, a phone-capable device. Only then does
	 * SetRingtoneService get the item, the playlist's asset folder and the type. For example, n =
	 * 7 on a five-track playlist fails isValidIndex and shows the could-not-get-item toast.
	 */
	private void setAsRingtone(int n, final int type) {
		String storageState = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(mPlaylist != null) {
				AudioItem item = mPlaylist.isValidIndex(n) ? mPlaylist.getItem(n) : null;
				if(item != null) {
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.AUDIO_FOLDER", mPlaylist.assetFolder);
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
		else {
			String typeLabel = getTypeLabel(type);

			String alert = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * so the SAVE action finds it there; reversing the two steps could let the service run without
	 * it.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.action.SAVE",
                null, this, Audio211115_PlaylistManager.class);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio211115_playlist.json");
        Audio211115_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
	}

	/**
	 * Gives the manager an empty expander playlist carrying the id and the current modes, plus the
	 * resource arrays to expand from; the manager saves after expanding and reports
	 * PLAYLIST_EXPANDED. showRefreshAction then displays progress until hideRefreshAction runs.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio211115_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio211115/playlist_688102_611519_211115";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio211115_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211115_track_files);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211115_track_titles);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211115_track_descriptions);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211115_track_types);
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.FILENAME", "Audio211115_playlist.json");
        intent.putExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
     * progress once the item exists.
     */
    private void showRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu built later does not show stale progress.
     */
    void hideRefreshAction() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The list then
	 * scrolls to the "listIndex" position written by savePosition, 0 by default. Finally the
	 * first-launch autoplay runs if the service is already connected.
	 */
	private void refreshAdapter() {
	    if(mRecyclerView != null) {
	        if (mRecyclerView.getAdapter() == null) {
	            TrackListAdapter adapter = new TrackListAdapter(this, this, this, mPlaylist,
                    R.layout.audio_list_row_audio211115);
	            mRecyclerView.setAdapter(adapter);
            } else {
	            TrackListAdapter adapter = (TrackListAdapter)mRecyclerView.getAdapter();
	            if (adapter != null)
	                adapter.setPlaylist(mPlaylist);
            }

	        // Scroll to saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if(mLayoutManager != null)
                    mLayoutManager.scrollToPosition(position);
            }

            if(mRefreshPending && mPlaylist != null && mAudioService != null) {
                boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());

                // Starts track 0 when the service is stopped, or paused on another playlist; a
                // paused track from this same playlist is left to resume, and a playing service is
                // never interrupted.
                if(mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
                    // Start playing the first track
                    playTrack(0);
                }

                mRefreshPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor even without a service. Playback needs both an adapter item at n
     * and a connected service: the service gets this playlist and a play intent carrying the
     * index, and is bound if it is not yet. An index with no adapter item sends nothing.
     */
    private void playTrack(int n) {
        if(mPlaylist != null)
            mPlaylist.setCurrentIndex(n);

        // mRecyclerView is set in onCreate, so this must not run before it.
        TrackListAdapter adapter = (TrackListAdapter)mRecyclerView.getAdapter();

        AudioItem item = null;

        if(adapter != null)
            item = adapter.getItem(n);

        if(item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.resumePosition = 0;
            mAudioService.setAutoResume(false);

			Intent intent = new Intent(mAudioService.getPlayAction(), null, this,
				mAudioService.getClass());

			intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", n);

			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar rewrite the title from
			// the service's now-playing text.
			mTitleView = null;

			// mServiceBindRequested blocks onStart from issuing a second bind while this one is still
			// connecting.
			if(!mServiceBound) {
				mServiceBindRequested = true;
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
        }
    }

	private void setTrackTitle(String title) {
		mStatusText = title;  // Save so we can show it in the Track Info dialog

		// The view is looked up lazily and cached; onStop clears the cache so a rebuilt layout is
		// found again.
		if(mTitleView == null)
			mTitleView = (TextView)findViewById(R.id.track_title);
		if(mTitleView != null)
			mTitleView.setText(title);
	}

    /**
     * Both time labels use the same lazy lookup; the cached current-time view is also what the
     * blinker toggles.
     */
    private void setCurrentTime(String currentTime) {
		if(mCurrentTimeView == null)
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		if(mCurrentTimeView != null)
			mCurrentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
		if(mTotalTimeView == null)
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		if(mTotalTimeView != null)
			mTotalTimeView.setText(totalTime);
    }

	/**
	 * The pause button shows only when the service is playing this screen's playlist; in every
	 * other case the play button shows instead, so exactly one of them is visible.
	 */
	private void updateControls(boolean isPlaying) {
		boolean isPlaylist = (isPlaying && isPlaylistPlaying());

		if(mPlayButton == null)
			mPlayButton = (ImageButton)findViewById(R.id.play);
		if(mPlayButton != null) {
		    if(isPlaylist)
		        mPlayButton.setVisibility(View.GONE);
		    else
		        mPlayButton.setVisibility(View.VISIBLE);
		}

		if(mPauseButton == null)
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		if(mPauseButton != null) {
			if(isPlaylist)
                mPauseButton.setVisibility(View.VISIBLE);
            else
		        mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The mode goes to this playlist, which is reshuffled for SHUFFLE, and to the service's
	 * playlist. The service's copy is shuffled only when it is a different instance, so one shared
	 * object is not shuffled twice. The mode is then stored under "PLAYLIST_MODE" with a
	 * synchronous commit, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if(mPlaylist != null) {
			mPlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}
		Playlist audioServicePlaylist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			boolean doShuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
			boolean same = (mPlaylist != null ? audioServicePlaylist.isSameInstance(mPlaylist) : false);

			if(doShuffle && !same)
				audioServicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences pref = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				String key = "PLAYLIST_MODE";

				editor.putString(key, mode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0)
			showToast(msg);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and
     * anything else restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable and differ only in tint, inactive or active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			switch(mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                repeat.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

    // A color of -1 takes the active color from the toolbar theme
    private void applyThemeColors(int color) {
        if(color == -1) {
            // Without a toolbar theme attribute (id 0), mActiveColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                mActiveColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            mActiveColor = color;

        // The inactive color starts equal to the active one and is derived from it only when a
        // toolbar theme exists.
        mInactiveColor = mActiveColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), mActiveColor);

        // The transport buttons and the texts take the active color, while shuffle and repeat
        // start inactive; updateShuffleIcon and updateRepeatIcon later retint them for the actual
        // mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(mActiveColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(mActiveColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(mActiveColor);
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon and stores the mode
     * under "REPEAT_MODE" with a synchronous commit for getRepeatMode; a toast shows only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if(mAudioService != null)
			mAudioService.setRepeatMode(mode);
		if(mPlaylist != null)
			mPlaylist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences pref = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				String key = "REPEAT_MODE";

				editor.putString(key, mode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0)
			showToast(msg);
    }

	/**
	 * The view is looked up fresh on each call. The bar is enabled only when the service plays
	 * this screen's playlist. With a current track, max becomes the duration and progress the
	 * position, with -1 shown as "0:00". The one-second updater is scheduled while playing. The
	 * change listener is installed again on each call.
	 */
	private void updateSeekBar() {
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if(mSeekBar != null) {
			if(mAudioService != null && isPlaylistPlaying()) {
				mSeekBar.setEnabled(true);

				if(mAudioService.hasCurrentTrack()) {
					int n = mAudioService.getDuration();
					mSeekBar.setMax(n);

					// The title is written only after the cached view was cleared, by playTrack or
					// onStop.
					if(mTitleView == null)
						setTrackTitle(mAudioService.getNowPlayingText());

					n = mAudioService.getCurrentPosition();
					if(n != -1) {
						mSeekBar.setProgress(n);
	      				setCurrentTime(TimeFormat.format(n));
	      			}
	      			else {
						mSeekBar.setProgress(0);
	      				setCurrentTime("0:00");
	      			}

					n = mAudioService.getDuration();
					if(n != -1)
						setTotalTime(TimeFormat.format(n));
					else
						setTotalTime("0:00");

		  			if(mAudioService.isPlaying())
		  	  			mSeekBar.postDelayed(mProgressUpdater, 1000);
				}
				else
					mSeekBar.setProgress(0);

				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				    	// Only seek on user changes, otherwise setting the progress here would loop
				    	if(fromUser && mAudioService != null) {
				    		// A drag seeks the service only while it plays this playlist, but the
				    		// time label follows the thumb in either case.
				    		if(isPlaylistPlaying())
				    			mAudioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
				    	}
					}

				    @Override
				    public final void onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public final void onStopTrackingTouch(SeekBar seekBar) {
				    }
				});

				updateControls(mAudioService.isPlaying());
			}
			else
				mSeekBar.setEnabled(false);
		}
	}

	/**
	 * A null url counts as not new, so no HTML lookup starts for it.
	 */
	private boolean isNewHtml(String url) {
		return(url != null && !url.equals(mLastBadHtml));
	}

	/**
	 * Needs a connected cache service, a non-empty uri and an existing file at the path the
	 * service gives for that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return(mCacheService != null && uri != null && uri.length() > 0
				&& new File(mCacheService.getPath(uri)).exists());
	}

	/**
	 * The track info dialog's views are filled when it is shown; it opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		mTrackInfoScrollY = 0;
	}

	/**
	 * The lookup has answered, so no task runs and no item waits for its info.
	 */
	void clearTrackInfoRequest() {
		mPendingTask = null;
		mPendingItem = null;
	}

	/**
	 * Clears the pending lookup at once; the dialog work is posted to the main thread's handler.
	 * With metadata other than the empty instance, the title gains the stream title after a blank
	 * line and a status block is built. Artist, album and year are always blanked, so those
	 * sections stay hidden. Scroll resets to 0 and mShowingTrackInfo lets onPrepareDialog fill the
	 * views.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		mPendingTask = null;
		mPendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compared by reference with the shared TrackMetadata.empty() instance; that
					// instance, or null, takes the plain branch.
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");

						// Example: item title "Radio" and stream title "Live Set" give "Radio",
						// two line separators, then "Live Set".
						if(metadata.getStreamTitle().length() > 0)
							mTrackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
						else
							mTrackInfoTitle = item.title;

						mTrackInfoArtist = "";
						mTrackInfoAlbum = "";
						mTrackInfoYear = "";

						// Five lines: online when status is non-zero, otherwise offline; then
						// current and unique listeners, peak, maximum and bitrate.
						mTrackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						mTrackInfoTitle = item.title;

						mTrackInfoArtist = "";
						mTrackInfoAlbum = "";
						mTrackInfoYear = "";

						mTrackInfoShoutcast = "";
					}

					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Gives the service the new playlist while keeping its playing track selected. If the service
	 * holds another playlist instance that is not the same playlist, the method returns and
	 * nothing changes. An empty service just receives the playlist.
	 */
	private void attachPlaylistToService(Playlist playlist) {
		if(mAudioService != null && playlist != null) {
			Playlist current = mAudioService.getPlaylist();
			if(current != null) {
				Playlist.ensureInitialized();

				// When the service already holds this exact instance the index search is skipped
				// and only the playback state is copied.
				if(!current.isSameInstance(mPlaylist)) {
					if(!current.isSamePlaylist(playlist))
						return;

					// Keep the playing track selected in the new playlist
					int index = current.getCurrentIndex();
					// The service's own index is trusted only if its item matches the service's
					// current item; otherwise the new playlist is searched by item, then by uri.
					// Example: the service plays item X at its index 3 and X sits at 5 in the new
					// list, so index 5 is selected.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem item = mAudioService.getCurrentItem();
						if(item != null) {
							index = playlist.indexOf(item);
							if(index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// A failed search leaves -1, which isValidIndex rejects, so the new playlist
					// keeps its own current index.
					if(playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				playlist.playerState = mAudioService.getPlaybackState();
			}

			mAudioService.setPlaylist(playlist);
			mAudioService.resumePosition = 0;
		}
	}

	/**
	 * The keys written here must match those read in onCreate. They hold the pending lookup item,
	 * the last bad HTML uri, the dialog flag and texts, the refresh and expandable flags, and the
	 * status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(mPendingItem != null)
			outState.putParcelable("GettingTrackInfo", mPendingItem);

		outState.putString("LastBad7Html", mLastBadHtml);

		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// Scroll is read from the live dialog only while it shows; otherwise the key is absent and
		// onCreate falls back to 0.
		if(mShowingTrackInfo && mTrackInfoView != null) {
			View scrollview = mTrackInfoView.findViewById(R.id.scrollview);

			if(scrollview != null) {
				mTrackInfoScrollY = scrollview.getScrollY();

				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);

		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefresh);

		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters: the control stub is inflated before any button lookup, the recycler is set up
	 * before a playlist can reach refreshAdapter, and saved state is read before choosing how to
	 * obtain the playlist.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setToolbarTitle(R.string.Audio211115_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID as the inflated id lets the inflated layout keep its own id; if inflation gives no
        // view, the stub is hidden.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

		if(mPlayButton == null)
			mPlayButton = (ImageButton)findViewById(R.id.play);
		if(mPlayButton != null)
			mPlayButton.setOnClickListener(this);

		if(mPauseButton == null)
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		if(mPauseButton != null)
			mPauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler; it is used without a null check here and in many
		// handlers.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if(mDefaultLabelId == -1)
			mDefaultLabelId = DefaultName.getNameResId(this);

		boolean gettingTrackInfo;

		if(bundle != null) {
			boolean showingTrackInfo = mShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			mLastBadHtml = bundle.getString("LastBad7Html");

			mPendingItem = bundle.getParcelable("GettingTrackInfo");
			// A pending item means a lookup was interrupted, and a showing dialog also counts, so
			// both keep the saved playlist from expiring.
			gettingTrackInfo = (mPendingItem != null) ? true : showingTrackInfo;

			mTrackInfoTitle = bundle.getString("TrackInfoTitle");
			mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
			mTrackInfoArtist = bundle.getString("TrackInfoArtist");
			mTrackInfoYear = bundle.getString("TrackInfoYear");

			mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			mTrackInfoDescription = bundle.getString("TrackInfoDescription");

			mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			mStatusText = bundle.getString("StatusText");
			if(mStatusText != null)
				setTrackTitle(mStatusText);

            mStartProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			mNeedRefresh = bundle.getBoolean("NeedRefreshAction");

			mPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		mRefreshPending = (bundle == null);   // default to true if no saved instance state

		// Load the playlist from its stored location if necessary
		if(!Audio211115_PlaylistManager.isLoading(this)) {
			// Expandable track resources go through the manager's asynchronous load; otherwise the
			// playlist is built here from the resource arrays and shown at once.
			mPlaylistExpandable = Playlist.isExpandable(this,
				R.array.Audio211115_track_types, R.array.Audio211115_track_files);

			if(mPlaylistExpandable) {
				mNeedRefresh = true;

				// Expire the saved playlist in 24 hours unless track info is being shown
				long oldThresholdMillisecs = ((!mShowingTrackInfo && !gettingTrackInfo) ?
					(24L * 60L * 60L * 1000L) : 0L);

				// The full age is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed while track
				// info is being restored.
				loadPlaylist(oldThresholdMillisecs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio211115/playlist_688102_611519_211115";
				expander = expander.loadFromResources(this, R.array.Audio211115_track_files, R.array.Audio211115_track_titles,
					R.array.Audio211115_track_descriptions, R.array.Audio211115_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();

				mPlaylist = expander.build();

				refreshAdapter();
			}
		}
		else {
			// The manager is already loading, so its broadcast will deliver the playlist. A fresh
			// launch still needs the expandable flags, which a restore has taken from the bundle.
			// During an expansion the refresh progress is shown.
			if(bundle == null) {
				mNeedRefresh = mPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Audio211115_track_types, R.array.Audio211115_track_files);
			}

			if(Audio211115_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme; the toolbar
        // swatch may later replace it.
        applyThemeColors(-1);
    }

	/**
	 * Managed dialogs are created once per id and then reused, and onPrepareDialog refills them on
	 * each show. The track info view is kept in a field because onPrepareDialog and
	 * onSaveInstanceState read it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialogInterface, int which) {
										// Clearing the flag on OK, as on cancel, stops a later
										// recreation from showing the dialog again.
										mShowingTrackInfo = false;
									}
								}
				)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialogInterface) {
										// Set false to prevent onPrepareDialog() from reloading the dialog's textviews
										mShowingTrackInfo = false;
									}
								}
				)
						.create();

				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
				        // Cancelling the progress dialog stops the lookup and removes the managed
				        // dialog; with no task running the dialog simply closes.
				        if(mPendingTask != null) {
				        	mPendingTask.cancel(true);
				        	mPendingTask = null;
					        mPendingItem = null;
					        removeDialog(DIALOG_GETTING_TRACK_INFO);
					    }
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return(dialog);
	}

	/**
	 * The share item is forced into the action bar or removed. The refresh item is kept only while
	 * mNeedRefresh, and stored so progress can be shown or hidden; a deferred progress request is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(mShareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if(mNeedRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
			if(mStartProgressWhenReady)
				showRefreshAction();
		}
		else {
			mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * The pending lookup is cancelled and the service reference dropped so no late callback uses
	 * it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mPendingTask != null) {
			mPendingTask.cancel(true);
			mPendingTask = null;
		}

		mPendingItem = null;

		mAudioService = null;
	}

	/**
	 * The repeat items count as handled only with a playlist. The shuffle items apply their mode
	 * but are not marked handled, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list;
				// refreshAdapter restores it.
				savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
				break;
			case R.id.repeat_mode_all:
				if(mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;
			case R.id.share: {
					String title = "";

					// Share text comes from the service's now-playing text unless that is the
					// no-track string, followed by the current item's shareable uri. Without a
					// service track it comes from the playlist's current item, and failing both
					// from the default name. Example: "Song" with shareable uri u gives
					// listening_to("Song") + " " + u.
					if(mAudioService != null && mAudioService.hasCurrentTrack()) {
						String track = mAudioService.getNowPlayingText();
						if(track != null && track.length() > 0 &&
							!track.equals(getString(R.string.no_track)))
							title = getString(R.string.listening_to, track);
						AudioItem audioItem = mAudioService.getCurrentItem();
						if(audioItem != null && audioItem.hasShareableUri()) {
							if(title.length() > 0)
								title += " ";
							title += audioItem.uri;
						}
					}
					else if(mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
						title = trackLabel(mPlaylist.getCurrentItem());
					}
					if(title.length() == 0)
						title = getString(R.string.listening_to, DefaultName.getName(this, mDefaultLabelId));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(intent);

	                handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if(mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

		return(handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the list position whenever the screen leaves the foreground.
		savePosition();

		mConfigChanging = false;
	}

	/**
	 * Runs on each showDialog. For track info, each section shows only when its text is non-empty,
	 * and the scroll is restored after layout via post. For the progress dialog, the lookup type
	 * follows the pending item: live streams fetch HTML unless the uri failed before, assets are
	 * read from an asset file descriptor, and anything else goes through StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO) {
			if(mShowingTrackInfo && mTrackInfoView != null) {
				TextView title = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					if(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
                        title.setText(mTrackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if(mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artist != null) {
						artist.setText(mTrackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artist != null)
						artist.setVisibility(View.GONE);
				}

				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if(mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(album != null) {
						album.setText(mTrackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if(mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(year != null) {
						year.setText(mTrackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if(mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcast != null) {
						shoutcast.setText(mTrackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if(mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(description != null) {
						description.setText(mTrackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
			                scrollview.post(new Runnable() {
			                    @Override
			                    public final void run() {
									scrollview.scrollTo(0, mTrackInfoScrollY);
			                    }
			                });
						}
					}
				}
				else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem pendingItem = mPendingItem;

			if(pendingItem != null) {
				if(pendingItem.type.isLiveStream()) {
					// Skip urls whose html previously failed to give valid results
					if(isNewHtml(pendingItem.uri)) {
						mPendingItem = pendingItem;

						HtmlLoadTask.ResultListener listener = new Audio211115_HtmlListener(this, pendingItem);

						HtmlLoadTask task = new HtmlLoadTask(listener);
						mPendingTask = task;
						task.execute(new String[] {pendingItem.uri});
					}
					else {
						// A uri that failed before goes straight to the dialog with empty
						// metadata, so no network fetch happens.
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				}
	            else {
					mPendingItem = pendingItem;

					TrackInfoCallback listener = new Audio211115_TrackInfoLoadedCallback(this, pendingItem);

					if(pendingItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						mPendingTask = task;

						try {
							String uri = pendingItem.uri;
							// A screen made again from its saved state has no playlist until its
							// manager has loaded it; the uri is then opened as is.
							String folder = mPlaylist != null ? mPlaylist.assetFolder : null;

							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch(IOException e) {
							e.printStackTrace();

							mPendingTask = null;
							mPendingItem = null;

							if(handler != null) {
								handler.post(new Audio211115_TrackInfoFallback(this, pendingItem));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						mPendingTask = task;
						task.execute(new String[] {pendingItem.uri});
					}
	            }
			}
			else if(handler != null) {
				// Nothing to look up: the progress dialog is dismissed next loop pass, with a toast.
				handler.post(new Audio211115_TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * The checked sub-items mirror the stored modes on each menu preparation; an unexpected repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if(subMenu != null) {
				int checkedId;
				switch(getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * The request code is the pending permission type. A grant sets the sound for the stored
	 * target; a denial does nothing. The pending pair is cleared for every code, including those
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_TYPE_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(mPendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_TYPE_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(mPendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_TYPE_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(mPendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		mPendingPermissionType = -1;
		mPendingPermissionTarget = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The write-settings screen returns no usable result code, so the permission is checked
	    // again here; a grant continues with the storage permission for the stored pair.
	    if(requestCode == SET_RINGTONE_REQUEST_CODE) {
			if(canWriteSettings()) {
				// We've returned from the Settings>Write Settings screen
                if(mPendingPermissionType != -1 && mPendingPermissionTarget != -1)
                    requestStoragePermission(mPendingPermissionType, mPendingPermissionTarget);
			}
			else {
				// The toggle wasn't flipped so clear the pending properties
				mPendingPermissionType = -1;
				mPendingPermissionTarget = -1;
			}
	    }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
	 * Prev and next use the service while it plays this playlist; otherwise they only move this
	 * playlist's cursor and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
				if(mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.resumePosition = 0;

					Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this,
							mAudioService.getClass());

					// Player type 0 matches the type the onStart bind sends.
					int n = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
					playIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.TRACK_INDEX", n);
					playIntent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(mAudioService != null) {
					Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());

					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop) {
				if(mAudioService != null) {
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
						mAudioService.getClass());

					startService(stopIntent);
				}
			}
			else if(id == R.id.prev) {
				if(isPlaylistPlaying()) {
					Intent prevIntent = new Intent(mAudioService.getPreviousAction(), null, this,
							mAudioService.getClass());

					startService(prevIntent);
				}
				else if(mPlaylist != null) {
					mPlaylist.previous();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if(adapter != null)
                    	adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this,
							mAudioService.getClass());

					startService(nextIntent);
				}
				else if(mPlaylist != null) {
			        mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if(adapter != null)
                    	adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean handled;
	    // Context items are added with the list position as their item id and the action as their
	    // group id (see onCreateItemContextMenu). So the id here is a track index, not a menu resource.
	    final int position = item.getItemId();
	    // A position of -1 is not a track entry, so super handles it.
	    if(position != -1) {
	        switch(item.getGroupId()) {
	            case GROUP_SET_RINGTONE:
	                // Each sound action needs write-settings access before the storage permission;
	                // without it the settings dialog runs first and onActivityResult resumes the
	                // chain.
	                if(mRingtoneEnabled) {
	                    if(canWriteSettings())
	                        requestStoragePermission(PERMISSION_TYPE_RINGTONE, position);
	                    else
	                        requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, position);
	                }
	                break;
	            case GROUP_SET_NOTIFICATION_SOUND:
	                if(mNotificationSoundEnabled) {
	                    if(canWriteSettings())
	                        requestStoragePermission(PERMISSION_TYPE_NOTIFICATION_SOUND, position);
	                    else
	                        requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION_SOUND, position);
	                }
	                break;
				case GROUP_SET_ALARM_SOUND:
                    if(mAlarmSoundEnabled) {
                        if(canWriteSettings())
                            requestStoragePermission(PERMISSION_TYPE_ALARM_SOUND, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM_SOUND, position);
                    }
                    break;
	            case GROUP_SHARE_TRACK:
	                if(mShareContextEnabled) {
	                    Intent sharingIntent = null;

	                    if(mPlaylist != null) {
							AudioItem audioItem = mPlaylist.getItem(position);
		                    if(audioItem != null) {
		                        String title = trackLabel(audioItem);

		                        if(title.length() == 0)
		                            title = getString(R.string.listening_to, DefaultName.getName(this, mDefaultLabelId));

								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
		                    }
		                    else
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

	                    if(sharingIntent != null)
	                        startActivity(sharingIntent);
	                }
	                break;
	            // Only the pending item is set here; showing the progress dialog runs
	            // onPrepareDialog, which starts the lookup.
	            case GROUP_VIEW_TRACK_INFO:
					if(mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);
	                    if(audioItem != null) {
	                        audioItem.type.isLiveStream();
	                        mPendingItem = audioItem;
	                        showDialog(DIALOG_GETTING_TRACK_INFO);
	                    }
					}
	                break;
                case GROUP_DOWNLOAD_AND_PLAY:
					if(mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);

                        // Only cacheable items that are not live streams are downloaded. With a
                        // connected cache service the call is direct, with the third argument true
                        // like the AUTOPLAY extra; otherwise a DOWNLOAD intent starts the service.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(mCacheService != null)
                                mCacheService.downloadAudio(audioItem.uri, false, true);
                            else {
    			                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
    			                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
					}
                    break;
                case GROUP_DOWNLOAD_TO_CACHE:
					if(mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);

                        // Same as download-and-play but with autoplay false in both routes.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(mCacheService != null)
                                mCacheService.downloadAudio(audioItem.uri, false, false);
                            else {
    			                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
    			                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
					}
                    break;
                case GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the connected cache service; there is no intent fallback as
					// for download and delete.
					if(mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);

                        if(audioItem != null)
                            mCacheService.cancelDownload(audioItem.uri);
					}
                    break;
                case GROUP_PLAY:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PREVIEW:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
				    // Pause and stop act only on the row the service is playing from this
				    // playlist; any other row is ignored.
				    if(mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.resumePosition = 0;
                        mAudioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this,
                                mAudioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                case GROUP_STOP:
				    if(mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.resumePosition = 0;
                        mAudioService.setAutoResume(false);

                        Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
                                mAudioService.getClass());

                        startService(stopIntent);
                    }
                    break;
				case GROUP_REWIND:
					if(mAudioService != null && mPlaylist != null) {
                        boolean doUpdate;

                        // The playing row is sought to 0 in the service and its cached progress
                        // reset. Another row only has its cached progress reset, which needs the
                        // cache service. The list is redrawn when something changed.
                        if(mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                            mAudioService.resumePosition = 0;
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);

                            if(mCacheService != null)
                                mCacheService.setProgress(mPlaylist.getUri(position), 0);

                            doUpdate = true;
                        }
                        else if(mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(position), 0);

                            doUpdate = true;
                        }
                        else
                            doUpdate = false;

                        if(doUpdate) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
					}
					break;
                case GROUP_DELETE_FROM_CACHE:
					if(mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(position);

                        if(audioItem != null) {
                            if(mCacheService != null)
                                mCacheService.deleteAudio(audioItem.uri);
                            else {
    			                Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
    			                intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
					}
                    break;
				default:
					// Unknown groups return here so handled is not set true for them.
					return(super.onContextItemSelected(item));
	        }

	        handled = true;
	    }
	    else
	        handled = super.onContextItemSelected(item);

		return(handled);
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, start nothing.
        if(position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	    // Each entry uses the position as item id and the action as group id, which
	    // onContextItemSelected relies on. Only the info entry depends on a non-null item; the
	    // ringtone entry also needs a phone-capable device.
	    if(mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);

			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(mRingtoneEnabled && hasPhoneService())
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if(mNotificationSoundEnabled)
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if(mAlarmSoundEnabled)
				menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if(mShareContextEnabled)
				menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
	    }
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. The manager's stored status decides: EXPANDED
		// asks for a fresh expansion, SAVED reloads with the 24-hour age, and any other status
		// does nothing.
		if(mPlaylistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio211115_PlaylistManager.loadStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				long oldThresholdMillisecs = 24L * 60L * 60L * 1000L;
				loadPlaylist(oldThresholdMillisecs);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		mActivePlayer = PodcastPreferences.getPlayerType(this);

		// The bind starts the service if needed and carries the START action with player type 0;
		// the flag blocks a second bind until onStop.
		if(!mServiceBound && !mServiceBindRequested) {
			mServiceBindRequested = true;

			Intent intent = new Intent("com.evraro.laguqosidahlengkapoffline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so a stop-start pair never registers twice.
		if(mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.evraro.laguqosidahlengkapoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if(mAudioServiceReceiver != null)
				registerReceiver(mAudioServiceReceiver, filter);
		}
        if(mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if(mSetRingtoneReceiver != null)
                registerReceiver(mSetRingtoneReceiver, filter);
        }
        if(mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if(mPlaylistReceiver != null)
                registerReceiver(mPlaylistReceiver, filter);
        }

		// Redraws the seek bar with what the service already knows; if the service is not bound
		// yet, onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if(mPlaylistExpandable && !Audio211115_PlaylistManager.isSaving(this))
			savePlaylist();

        if(mPlaybackCacheSyncTask != null) {
            mPlaybackCacheSyncTask.cancel(true);
            mPlaybackCacheSyncTask = null;
        }

		// A bind still waiting for its connection is released too.
		if(mServiceBound || mServiceBindRequested) {
			unbindService(mConnection);

			mServiceBound = false;
			mServiceBindRequested = false;
		}

		if(mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
        if(mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if(mPlaylistReceiver != null) {
            unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

		// Cleared so the next updateSeekBar and setTrackTitle look the views up again.
		mTitleView = null;
		mSeekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls' background alone; the text color goes to
		// applyThemeColors, where -1 means the theme color.
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
		    	layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
 	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the stop that follows as part of a configuration change; onPause resets the flag.
		mConfigChanging = true;

		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Registered in onStart for the two SetRingtoneService actions and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.evraro.laguqosidahlengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evraro.laguqosidahlengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Walks the playlist in the background and brings cache entries in line with playback. Missing
	 * or disabled cached files lose their downloaded flag, queued items start downloading when
	 * auto-download is on, stale playing states are stopped, and the current track is marked. The
	 * activity field must be set before execute. onPostExecute redraws the list only if something
	 * changed.
	 */
	final class PlaybackCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio211115 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
		    boolean updateScreen;

            if(activity.mPlaylist != null && activity.mCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean preloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if(activity.mAudioService != null) {
                    boolean samePlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());

                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no row of this list counts as current.
                    AudioItem current = (samePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.mPlaylist.size();
                    updateScreen = false;

                    // Update now playing and preloading states
                    for(int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.mPlaylist.getItem(index);

                        if(item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.isSameTrack(current);

                            if(activity.mCacheService.contains(uri)) {
                                CacheItem entry = activity.mCacheService.getItem(uri);

                                // Clear the downloaded flag if the cached file is gone
                                if(entry.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.mCacheService.setDownloaded(uri, false);
                                    updateScreen = true;
                                }

                                CacheItem.CacheState state = entry.state;

                                if(preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.mCacheService.downloadAudio(item.uri, false, false);
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrent)) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateScreen = true;
                                }
                            }

                            // The current track's status is written after the stale-state check,
                            // so its PLAYING, STREAMING or PAUSED mark is the one that stands.
                            if(samePlaylist && isCurrent) {
                                if(activity.mAudioService.isPlaying()) {
                                    if(activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        updateScreen = true;
                                    } else {
                                        activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        updateScreen = true;
                                    }
                                } else if(activity.mAudioService.isPaused()) {
                                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    updateScreen = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are corrected; playback states
                    // are left as they are.
                    int size = activity.mPlaylist.size();
                    updateScreen = false;

                    for(int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = activity.mPlaylist.getItem(index);

                        if(item != null) {
                            String uri = item.uri;

                            if(activity.mCacheService.contains(uri) && activity.mCacheService.getItem(uri).downloaded &&
                                    !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.mCacheService.setDownloaded(uri, false);
                                updateScreen = true;
                            }
                        }
                    }
                }
            }
            else {
                updateScreen = false;
            }

			return(new Boolean(updateScreen));
		}

		@Override
		protected final void onPostExecute(Boolean updateScreen) {
			// A cancelled task or a missing recycler skips the redraw.
			if(!isCancelled() && updateScreen && activity.mRecyclerView != null) {
            	RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if(adapter != null)
                	adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the manager's answers. A loaded playlist is adopted, given the stored modes,
	 * attached to the service, shown and saved again. NOT_LOADED falls back to an expansion. An
	 * expanded playlist is adopted the same way without the save and ends the refresh progress. An
	 * ERROR with status ERROR_EXPANDING also ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before mPlaylist is replaced: the service counts as using the playlist
                // if it has none or holds the old one, and only then is it handed the new one
                // below.
                boolean serviceUsingPlaylist = (mAudioService != null &&
                        (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio211115_PlaylistManager.getPlaylist();

                if(loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffle;

                    attachPlaylistToService(mPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again with the modes it was just given.
                    savePlaylist();

					if(serviceUsingPlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.resumePosition = 0;
					}

					updateSeekBar();

					// A paused track of this playlist flashes its time, as after
					// onServiceConnected.
					if(mAudioService != null && isPlaylistPlaying() &&
						(mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if(mBlinker != null)
							mBlinker.start();
					}
            	}
            }
            else if("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Let service expand playlist
                expandPlaylist();
            }
            else if("com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsingPlaylist = (mAudioService != null &&
                    (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio211115_PlaylistManager.getPlaylist();

    			if(expandedPlaylist != null) {
                    mPlaylist = expandedPlaylist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffle;

    	            attachPlaylistToService(mPlaylist);

					refreshAdapter();
    	            updateShuffleIcon(getShuffleMode());
    	            updateRepeatIcon(getRepeatMode());

					if(serviceUsingPlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.resumePosition = 0;
					}
				}

                hideRefreshAction();
            }
            else if(!"com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.evraro.laguqosidahlengkapoffline.Audio211115.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.STATUS");

				if(statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with this playlist's player
	 * state and current index, using a synchronous commit; without a layout manager nothing is
	 * written.
	 */
	private void savePosition() {
	    if(mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * The stored "PLAYLIST_MODE" wins, defaulting to SEQUENTIAL; the playlist and service
     * fallbacks apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences pref = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			String value = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		if(mode == null) {
			if(mPlaylist != null)
				mode = mPlaylist.shuffleMode;
			else if(mAudioService != null)
				mode = mAudioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return(mode);
	}

    /**
     * Same lookup under "REPEAT_MODE" with OFF as the default; an unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;

		SharedPreferences pref = getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			String value = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}

    	if(mode == null) {
			if(mPlaylist != null)
				mode = mPlaylist.repeatMode;
			else if(mAudioService != null)
				mode = mAudioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
    	}

		return(mode);
	}

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. A state change
     * updates the controls, seek bar, blinker and title, then redraws the list. A position change
     * moves the bar, a text change sets the title, and an error shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlaylistPlaying()) {
				if("com.evraro.laguqosidahlengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.STATE");
					intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.PLAYER_TYPE", 0);

					switch(AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if(mAudioService != null)
								setTrackTitle(mAudioService.getNowPlayingText());
							// Preparing counts as playing for the buttons, so pause shows while
							// the track loads.
							updateControls(true);

							if(mBlinker != null && mCurrentTimeView != null) {
								mBlinker.stop();

								mCurrentTimeView.setVisibility(View.VISIBLE);
							}

							if(mSeekBar != null)
								mSeekBar.setProgress(0);

							setCurrentTime("0:00");
							break;
						case Stopped:
							// The seek bar may have been cleared by onStop, so it is looked up
							// again before being reset.
							if(mSeekBar == null)
								mSeekBar = (SeekBar)findViewById(R.id.seekbar);
							if(mSeekBar != null)
								mSeekBar.setProgress(0);

							setCurrentTime("0:00");

							updateControls(false);

							if(mBlinker != null && mCurrentTimeView != null) {
								mBlinker.stop();

								mCurrentTimeView.setVisibility(View.VISIBLE);
							}

							// On stop the title is blanked unless it already shows the no-track
							// text.
							if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							updateSeekBar();
							updateControls(true);

							if(mBlinker != null && mCurrentTimeView != null) {
								mBlinker.stop();

								mCurrentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						case Paused:
							updateControls(false);

							if(mBlinker != null)
								mBlinker.start();
							break;
						default:
							break;
					}

	        		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	                if(adapter != null)
	                    adapter.notifyDataSetChanged();
				}
				else if("com.evraro.laguqosidahlengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if(mSeekBar != null) {
						int position = intent.getIntExtra("com.evraro.laguqosidahlengkapoffline.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if("com.evraro.laguqosidahlengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string. A real text arriving while the
					// service is stopped, with a title other than no-track, is blanked instead, so
					// a stopped screen shows no stale title.
					if(text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if((mAudioService != null) && (mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
						text = "";
					setTrackTitle(text);
				}
				else if(!"com.evraro.laguqosidahlengkapoffline.broadcast.TRACK_CHANGED".equals(action) &&
						"com.evraro.laguqosidahlengkapoffline.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.evraro.laguqosidahlengkapoffline.extra.ERROR_MESSAGE");
					if(msg != null)
						setTrackTitle(msg);
				}
			}
		}
	}
}
