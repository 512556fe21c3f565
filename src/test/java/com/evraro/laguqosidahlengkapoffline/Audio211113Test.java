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
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each job of the screen Audio211113, started from its launcher entry and driven through its own views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio211113Test extends ScreenTestBase<Audio211113> {

    public Audio211113Test() {
        super(Audio211113.class, "Audio211113/playlist_688102_611519_211113", "Tones");
    }

    @Test
    public void firstStartExpandsThePlaylistNextStartLoadsTheSavedFileRefreshExpandsAgain() throws Exception {
        open();
        assertEquals(Arrays.asList("Low tone", "High tone", "Silence"), titles());
        assertEquals(PlaylistStatus.SAVED, Audio211113_PlaylistManager.readStatus(screen));
        host.finish();

        File saved = screen.getFileStreamPath(playlistFile);
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("\"High tone\"", "\"Saved tone\""));
        open();
        assertEquals(Arrays.asList("Low tone", "Saved tone", "Silence"), titles());

        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Low tone", "High tone", "Silence"), titles());
    }

    @Test
    public void firstLaunchPlaysTrackZeroAndATappedRowPlaysThatRow() {
        open();
        assertTrue(player.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertTrue(row(0).findViewById(R.id.row_status).isActivated());

        row(2).performClick();
        host.settle();
        assertEquals("Silence", player.getNowPlayingText());
        assertEquals("Silence", text(R.id.track_title));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_status).getVisibility());
        assertTrue(row(2).findViewById(R.id.row_status).isActivated());
    }

    @Test
    public void theControlsAndTheSeekBarDriveThePlayer() {
        open();
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        assertEquals(seekBar.getProgress(), player.getCurrentPosition());
        assertTrue(player.getCurrentPosition() > 0);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreToldAndSaved() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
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
        select(R.id.share);
        assertSent("Listening to Low tone");
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfAnAsset() {
        open();
        contextItem(1, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(Arrays.asList("High tone", ScreenHost.ARTIST, ScreenHost.ALBUM, ScreenHost.YEAR,
                "One second of a 660 Hz tone."), shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoShowsTheStatusOfAStreamFromTheSavedPlaylist() throws Exception {
        openOnSavedTrack("stream", "Radio", "<html><body>12,1,40,100,9,128,Singer - Song</body></html>");
        assertEquals(Arrays.asList("Radio\n\nSinger - Song", "The stream is online.\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMost listeners allowed: 100\nBitrate: 128 kbit/s", "On air."), trackInfo(0));
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSoundThroughThePermissionDialogs() {
        host.allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        contextItem(2, "Set as ringtone");
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        host.allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertEquals("Silence is now the ringtone.", ShadowToast.getTextOfLatestToast());

        contextItem(2, "Set as notification sound");
        contextItem(2, "Set as alarm sound");
        host.settle();
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals("Silence is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackSendsTheRowsTrack() {
        open();
        contextItem(1, "Share track");
        assertSent("Listening to High tone");
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialog() {
        open();
        List<String> shown = trackInfo(1);
        Dialog before = ShadowDialog.getLatestDialog();
        host.recreate();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals(shown, shown(after));
    }

    @Test
    public void aStreamWhosePageHasNoStatusShowsItsTrackIsNotFetchedAgainAndIsNoSound() throws Exception {
        openOnSavedTrack("stream", "Radio", "<html><body>Server busy</body></html>");
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("Radio", "On air."), trackInfo(0));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, pageFetches);

        contextItem(0, "Set as alarm sound");
        host.settle();
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsItsTitleAndDescription() throws Exception {
        openOnSavedTrack("asset", "Lost", "");
        assertEquals(Arrays.asList("Lost", "On air."), trackInfo(0));
    }
}
