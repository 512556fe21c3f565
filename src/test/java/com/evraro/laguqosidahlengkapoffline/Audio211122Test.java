/*
 * Opens the screen on one saved track and asks for its track info.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What only Audio211122 does; the jobs it shares with the other full screens are in {@link ScreenJobsTest}. */
@RunWith(RobolectricTestRunner.class)
public class Audio211122Test extends ScreenTestBase<Audio211122> {

    public Audio211122Test() {
        super(Audio211122.class, "Audio211122/playlist_688102_611519_211122", "Signals");
    }

    @Test
    public void aRestoreWithNoTrackPendingClosesTheProgressAndSaysSo() throws Exception {
        openOnSavedTrack("asset", "Lost", "");
        contextItem(0, "Track info");
        // Recreating before anything settles leaves no track pending. The restored screen must
        // drop the progress dialog and show the error toast.
        screen = host.recreate();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }
}
