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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the screen Audio211115, started from its launcher entry and driven through its own views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio211115Test {

    private static final String PLAYLIST = "Audio211115_playlist.json";
    private static final int[] INFO = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text };

    private ScreenHost<Audio211115> host;
    private Audio211115 screen;
    private AudioService player;
    private HttpServer server;
    private int pageFetches;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost<>(Audio211115.class);
        player = host.service(AudioService.class);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private Audio211115 open() {
        return screen = host.start();
    }

    private <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        return ((ViewGroup) view(R.id.recycler)).getChildAt(position);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view(R.id.recycler)).getChildCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int menuItemId) {
        screen.onOptionsItemSelected(menuItem(menuItemId));
        host.settle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextItem(int position, String title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (entries.getItemAtPosition(i).toString().equals(title))
                shadowOf(menu).clickOnItem(i);
    }

    /** What the track info dialog shows, section by section. */
    private static List<String> shown(Dialog info) {
        List<String> texts = new ArrayList<>();
        for (int id : INFO)
            if (info.findViewById(id).getVisibility() == View.VISIBLE)
                texts.add(((TextView) info.findViewById(id)).getText().toString());
        return texts;
    }

    /** Answers yes to the dialog that asks. */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.evraro.laguqosidahlengkapoffline.AudioActivity", 0);
    }

    /** The screen sent text, as a share does. */
    private void assertSent(String text) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Starts the screen on a saved playlist file of one track; a SHOUTcast v1 server on this machine gives page as its
     * 7.html.
     */
    private void openOnSavedTrack(String type, String title, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageFetches++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = type.equals("stream") ? "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" : "missing.wav";
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Audio211115/playlist_688102_611519_211115", "Sounds")
                .expand(new String[] { uri }, new String[] { title }, new String[] { "On air." }, new String[] { type })
                .build()).write(host.app, PLAYLIST);
        open();
    }

    /** Picks Track info in a row's context menu and gives what the dialog then shows. */
    private List<String> trackInfo(int position) {
        contextItem(position, "Track info");
        host.settle();
        return shown(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstStartExpandsThePlaylistNextStartLoadsTheSavedFileRefreshExpandsAgain() throws Exception {
        open();
        assertEquals(Arrays.asList("High tone", "Low tone"), titles());
        assertEquals(PlaylistStatus.SAVED, Audio211115_PlaylistManager.loadStatus(screen));
        host.finish();

        File saved = screen.getFileStreamPath(PLAYLIST);
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("\"High tone\"", "\"Saved tone\""));
        open();
        assertEquals(Arrays.asList("Saved tone", "Low tone"), titles());

        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("High tone", "Low tone"), titles());
    }

    @Test
    public void firstLaunchPlaysTrackZeroAndATappedRowPlaysThatRow() {
        open();
        assertTrue(player.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        assertTrue(row(0).findViewById(R.id.row_status).isActivated());

        row(1).performClick();
        host.settle();
        assertEquals("Low tone", player.getNowPlayingText());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_status).getVisibility());
        assertTrue(row(1).findViewById(R.id.row_status).isActivated());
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
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Low tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High tone", text(R.id.track_title));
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
        assertSent("Listening to High tone");
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfAnAsset() {
        open();
        contextItem(1, "Track info");
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(Arrays.asList("Low tone", ScreenHost.ARTIST, ScreenHost.ALBUM, ScreenHost.YEAR,
                "One second of a 330 Hz tone."), shown(ShadowDialog.getLatestDialog()));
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
        contextItem(1, "Set as ringtone");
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
        assertEquals("Low tone is now the ringtone.", ShadowToast.getTextOfLatestToast());

        contextItem(1, "Set as notification sound");
        contextItem(1, "Set as alarm sound");
        host.settle();
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        assertEquals("Low tone is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackSendsTheRowsTrack() {
        open();
        contextItem(1, "Share track");
        assertSent("Listening to Low tone");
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
    public void aStreamPageWithoutStatusShowsTheTrackAndIsNotFetchedAgain() throws Exception {
        openOnSavedTrack("stream", "Radio", "<html><body>Server busy</body></html>");
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList("Radio", "On air."), trackInfo(0));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, pageFetches);
    }

    @Test
    public void anAssetThatCantBeOpenedShowsItsTitleAndDescription() throws Exception {
        openOnSavedTrack("asset", "Lost", "");
        assertEquals(Arrays.asList("Lost", "On air."), trackInfo(0));
    }

    @Test
    public void aLiveStreamIsNoSound() throws Exception {
        openOnSavedTrack("stream", "Radio", "");
        contextItem(0, "Set as alarm sound");
        host.settle();
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
