/*
 * Steps that start background work are followed by host.settle before their results are asserted.
 * Its tests cover the first expansion of the playlist, the save and reload, a tapped row, the
 * transport controls and seek bar, and the track-info dialog. The tests use the fields and helpers
 * of ScreenTestBase: screen, host, player, row, text and contextItem.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each job of Audio211118, started from its launcher entry and driven through its own views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio211118Test extends ScreenTestBase<Audio211118> {

    public Audio211118Test() {
        super(Audio211118.class, "Audio211118/playlist_688102_611519_211118", "Beeps");
    }

    @Test
    public void firstStartExpandsThePlaylistNextStartLoadsTheSavedFileRefreshExpandsAgain() throws Exception {
        open();
        assertEquals(Arrays.asList("Silence", "Low tone"), titles());
        // With no saved file yet, the first open expands the playlist and ends on SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio211118_PlaylistManager.readStatus(screen));
        host.finish();

        File saved = screen.getFileStreamPath(playlistFile);
        // Renaming a title in the saved file proves that the second open reads that file instead
        // of expanding again.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("\"Low tone\"", "\"Saved tone\""));
        open();
        assertEquals(Arrays.asList("Silence", "Saved tone"), titles());

        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its action view while the expansion runs and collapses once
        // settled. The titles then come from the fresh expansion, not the edited file.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Silence", "Low tone"), titles());
    }

    @Test
    public void aTappedRowPlays() {
        open();
        assertFalse(player.isPlaying());
        // Tapping row 1 plays the second track. Only that row shows its status icon, lit because
        // the track plays.
        row(1).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals("Low tone", player.getNowPlayingText());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_status).getVisibility());
        assertTrue(row(1).findViewById(R.id.row_status).isActivated());
    }

    @Test
    public void theControlsAndTheSeekBarDriveThePlayer() {
        open();
        click(R.id.play);
        assertEquals("Silence", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // One D-pad press moves the bar. After settling, the player's position must equal the
        // bar's progress, so the two share units.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.settle();
        assertEquals(seekBar.getProgress(), player.getCurrentPosition());
        assertTrue(player.getCurrentPosition() > 0);
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Play is GONE while the track plays and VISIBLE once it is paused.
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Low tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Silence", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Stop clears the title and returns the bar to 0.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfAnAssetAndKeepsThemOnRecreation() {
        open();
        contextItem(1, "Track info");
        // Dialog id 3 is the progress shown while the tags load; settling removes it.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        List<String> shown = shown(ShadowDialog.getLatestDialog());
        // In order: the title, then the artist, album and year that ScreenHost provides, then the
        // track's description.
        assertEquals(Arrays.asList("Low tone", ScreenHost.ARTIST, ScreenHost.ALBUM, ScreenHost.YEAR,
                "One second of a 330 Hz tone."), shown);
        // After recreation the same dialog must be showing with the same texts, so the loaded tags
        // survive it.
        host.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(shown, shown(ShadowDialog.getLatestDialog()));
    }
}
