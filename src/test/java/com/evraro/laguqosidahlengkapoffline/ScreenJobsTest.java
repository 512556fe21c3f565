/*
 * Runs every test once for each screen listed by screens(). The runner hands each row's name,
 * class and status reader to the constructor, which looks up that screen's title, track titles and
 * descriptions in the app's resources by names built from the screen name. Each test opens the
 * screen through the host and acts on it as a user through the base class's helpers. Those helpers
 * call settle, so started intents, background tasks and the main looper have run before the test
 * checks views, the player service, toasts, dialogs, preferences and default sounds. Some tests
 * open a saved one-track playlist instead of the screen's own tracks, with a local HTTP server
 * standing in for a stream.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Each job that the six full screens share, run on each screen from its launcher entry and driven through its own
 * views, menus and dialogs. A screen's tracks are its arrays in res/values/playlists.xml.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestBase<Activity> {

    /** A screen's playlist manager's static status reader. */
    interface StatusReader {
        /**
         * Each screen's manager names its static status method differently (readStatus,
         * loadStatus, getStatus), so the method references in screens() adapt them all to this one
         * type.
         */
        PlaylistStatus read(ContextWrapper screen);
    }

    /**
     * The name pattern {0} makes each run's name the row's first element, so a failure shows which
     * screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the constructor's arguments in order: the screen name, its activity class
        // and its status reader.
        return Arrays.asList(new Object[][] {
            { "Audio211113", Audio211113.class, (StatusReader) Audio211113_PlaylistManager::readStatus },
            { "Audio211115", Audio211115.class, (StatusReader) Audio211115_PlaylistManager::loadStatus },
            { "Audio211120", Audio211120.class, (StatusReader) Audio211120_PlaylistManager::readStatus },
            { "Audio211121", Audio211121.class, (StatusReader) Audio211121_PlaylistManager::readStatus },
            { "Audio211122", Audio211122.class, (StatusReader) Audio211122_PlaylistManager::getStatus },
            { "Audio211125", Audio211125.class, (StatusReader) Audio211125_PlaylistManager::readStatus },
        });
    }

    /**
     * Called after the first open to check that the manager reports the playlist as SAVED.
     */
    private final StatusReader status;
    /** The screen's track titles and descriptions, and the index of its last row. */
    private final String[] titles, descriptions;
    /**
     * The index of the last track: five titles give 4. Tests use it to reach the row farthest from
     * the one that plays first.
     */
    private final int last;

    /**
     * The runner passes Class<? extends Activity>, while the base class needs Class<Activity>, so
     * the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    public ScreenJobsTest(String name, Class<? extends Activity> type, StatusReader status) {
        // substring(5) drops the first five characters of the name, so "Audio211113" gives the id
        // "Audio211113/playlist_688102_611519_211113". The title comes from the string resource
        // named name + "_activity_title".
        super((Class<Activity>) type, name + "/playlist_688102_611519_" + name.substring(5),
                resources().getString(id(name + "_activity_title", "string")));
        this.status = status;
        // getIdentifier gives 0 for a missing name, and getStringArray then throws, so a screen
        // without its arrays fails while it is being built.
        titles = resources().getStringArray(id(name + "_track_titles", "array"));
        descriptions = resources().getStringArray(id(name + "_track_descriptions", "array"));
        last = titles.length - 1;
    }

    /**
     * Static, because the constructor calls it inside the super(...) arguments, before the
     * instance exists.
     */
    private static Resources resources() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    /**
     * Looks the name up in the app's own package and gives 0 when no resource of that name and
     * type exists.
     */
    private static int id(String name, String type) {
        return resources().getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void firstStartExpandsThePlaylistNextStartLoadsTheSavedFileRefreshExpandsAgain() throws Exception {
        // With nothing saved yet, the list shows every resource title in order.
        open();
        assertEquals(Arrays.asList(titles), titles());
        assertEquals(PlaylistStatus.SAVED, status.read(screen));
        // Finishing pauses, stops and destroys the screen and then settles, so the next open makes
        // a new screen that reads the file.
        host.finish();

        File saved = screen.getFileStreamPath(playlistFile);
        // Only the quoted JSON value is replaced, so the title is matched as a whole string and
        // not as part of another one.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("\"" + titles[1] + "\"", "\"Saved tone\""));
        open();
        // The expected list is the resource titles with index 1 swapped. Seeing it proves that the
        // second start loaded the file and did not expand the resources again.
        String[] edited = titles.clone();
        edited[1] = "Saved tone";
        assertEquals(Arrays.asList(edited), titles());

        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The action view stays expanded while the refresh work is pending. It collapses only
        // after settle lets that work end, and the list is then back to the resource titles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(titles), titles());
    }

    @Test
    public void firstLaunchPlaysTrackZeroAndATappedRowPlaysThatRow() {
        open();
        // Without any tap, the first start plays track 0, shows its title and marks its row.
        assertTrue(player.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(row(0).findViewById(R.id.row_status).isActivated());

        // The click starts an intent to the player. settle delivers it, after which row 0's marker
        // is hidden and the last row's marker is active.
        row(last).performClick();
        host.settle();
        assertEquals(titles[last], player.getNowPlayingText());
        assertEquals(titles[last], text(R.id.track_title));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_status).getVisibility());
        assertTrue(row(last).findViewById(R.id.row_status).isActivated());
    }

    @Test
    public void theControlsAndTheSeekBarDriveThePlayer() {
        open();
        // click settles, so the player has already handled the intent that pause sends.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        SeekBar seekBar = view(R.id.seekbar);
        // The host gives every track a duration of 1000 ms, so the seek bar's maximum is 1000.
        assertEquals(1000, seekBar.getMax());
        // A right key press moves the bar by its key step. After settle, the player's position
        // equals the bar's progress and is above 0, and the current-time text is that progress
        // formatted.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        assertEquals(seekBar.getProgress(), player.getCurrentPosition());
        assertTrue(player.getCurrentPosition() > 0);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        // Stop clears the title and puts the bar back at 0.
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreToldAndSaved() {
        open();
        // The indicator toggles the mode, shows a toast and saves it, so three places must agree:
        // the toast, the preference and the player.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // From the menu, shuffle off is saved as SEQUENTIAL and repeat all as ALL_TRACKS, under
        // the same keys the indicators use.
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The menu is prepared by hand, as it would be before it is shown, so the check marks
        // reflect the saved repeat mode.
        screen.onPrepareOptionsMenu(((Toolbar) view(R.id.toolbar)).getMenu());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        select(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlays() {
        open();
        // Track 0 is what plays after the first start, so the share names it.
        select(R.id.share);
        assertSent("Listening to " + titles[0]);
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfAnAsset() {
        open();
        // Dialog id 3 is a progress dialog while the tags load. After settle it is gone, and the
        // info dialog shows the title, the host's ARTIST, ALBUM and YEAR tags, and the
        // description; the stream section is hidden and therefore left out.
        contextItem(1, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(Arrays.asList(titles[1], ScreenHost.ARTIST, ScreenHost.ALBUM, ScreenHost.YEAR, descriptions[1]),
                shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoShowsTheStatusOfAStreamFromTheSavedPlaylist() throws Exception {
        // Traced through the expected text: 12 is the listener count, 40 the peak, 100 the limit,
        // 9 the unique count and 128 the bitrate. The last field, the song, is added to the title
        // after a blank line.
        openOnSavedTrack("stream", "Radio", "<html><body>12,1,40,100,9,128,Singer - Song</body></html>");
        assertEquals(Arrays.asList("Radio\n\nSinger - Song", "The stream is online.\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMost listeners allowed: 100\nBitrate: 128 kbit/s", "On air."), trackInfo(0));
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSoundThroughThePermissionDialogs() {
        // Settings writing is off, storage is denied and a rationale is wanted, so the screen must
        // lead the user through both dialogs.
        host.allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        contextItem(last, "Set as ringtone");
        // Yes on the first dialog starts the system's write-settings screen for a result.
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The switch is turned on before the result comes back, as a user would do on that screen.
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Yes on the rationale dialog makes the screen request the storage permission.
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The test grants the permission itself and then hands the grant to the screen.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertEquals(titles[last] + " is now the ringtone.", ShadowToast.getTextOfLatestToast());

        // With both permissions already held, the next two picks go straight to the service
        // without any dialog.
        contextItem(last, "Set as notification sound");
        contextItem(last, "Set as alarm sound");
        host.settle();
        // Each of the three default sounds now has a URI, and the latest toast comes from the last
        // pick, the alarm.
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals(titles[last] + " is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackSendsTheRowsTrack() {
        open();
        contextItem(1, "Share track");
        assertSent("Listening to " + titles[1]);
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialog() {
        open();
        // The track's details are recorded before recreation so they can be compared with what the
        // new dialog shows.
        List<String> shown = trackInfo(1);
        Dialog before = ShadowDialog.getLatestDialog();
        host.recreate();
        Dialog after = ShadowDialog.getLatestDialog();
        // The host reshows each dialog id that was showing, so the new screen owns a new dialog
        // object with the same content.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals(shown, shown(after));
    }

    @Test
    public void recreationWhileTrackInfoLoadsShowsItOnceTheListIsBack() {
        open();
        contextItem(1, "Track info");
        // recreate settles, so the loading that was started before it finishes and its result
        // appears in the new screen's dialog.
        host.recreate();
        assertEquals(Arrays.asList(titles[1], ScreenHost.ARTIST, ScreenHost.ALBUM, ScreenHost.YEAR, descriptions[1]),
                shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aStreamPageWithoutStatusShowsTheTrackAndIsNotFetchedAgain() throws Exception {
        // With no status in the page, only the title and description sections are visible.
        openOnSavedTrack("stream", "Radio", "<html><body>Server busy</body></html>");
        // Track info is opened twice, dismissing the dialog each time. pageFetches stays at 1, so
        // the second time reuses the first answer instead of fetching again.
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("Radio", "On air."), trackInfo(0));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, pageFetches);
    }

    @Test
    public void anAssetThatCantBeOpenedShowsItsTitleAndDescription() throws Exception {
        // The page is unused here. The asset URI is missing.wav, and its dialog falls back to the
        // saved title and description.
        openOnSavedTrack("asset", "Lost", "");
        assertEquals(Arrays.asList("Lost", "On air."), trackInfo(0));
    }

    @Test
    public void aLiveStreamIsNoSound() throws Exception {
        // The server runs, but the stream is refused as an alarm sound. A toast explains this and
        // no alarm URI is set.
        openOnSavedTrack("stream", "Radio", "");
        contextItem(0, "Set as alarm sound");
        host.settle();
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
