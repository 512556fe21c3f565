/*
 * Exercises Playlist and AudioItem directly, with no service involved: track type parsing, moving
 * through tracks under each repeat and shuffle mode, bounds, identity, file round trips and
 * parcelling. Most tests start from threeTracks, a playlist of an asset, a URL and a stream whose
 * types are written in mixed case.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks(String playlistId, Playlist.RepeatMode repeatMode) {
        // Callers vary only the id and the repeat mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlistId, "Tones");
        expander.repeatMode = repeatMode;
        // The four arrays give one entry per track; the types are spelled asset, URL and Stream,
        // so matching must ignore case.
        return expander.expand(new String[] { "a.wav", "http://example.com/b.mp3", "http://example.com:8000/c" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "asset", "URL", "Stream" }).build();
    }

    @Test
    public void trackTypesAreReadInAnyCase() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.OFF);
        assertTrue(p.getItem(0).isAsset());
        // The URL track is cacheable and shareable, while the stream is not cacheable and the
        // asset has no shareable URI.
        assertTrue(p.getItem(1).isCacheable() && p.getItem(1).hasShareableUri());
        assertTrue(p.getItem(2).type.isLiveStream());
        assertFalse(p.getItem(2).isCacheable() || p.getItem(0).hasShareableUri());
    }

    @Test
    public void withoutRepeatNextAndPreviousStopAtTheEnds() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.OFF);
        // From 0, two manual steps reach 2; a completed step at the last track returns false and
        // stays put, as previous does at 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAtBothEnds() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous from 0 wraps to the last index 2, and a completion there
        // wraps back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyWhenATrackEnds() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 0 when a track completes, but a manual next still moves to 1.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndKeepsTheDisplayedOrder() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Track 1 is current when shuffling starts, so it counts as played, and the loop collects
        // each index next reaches until next returns false.
        p.shuffle();
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(1));
        while (p.next(Playlist.AdvanceReason.MANUAL))
            played.add(p.getCurrentIndex());
        // The set and the size together show that all three indices were visited exactly once.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(played));
        assertEquals(3, played.size());
        // getItem still returns tracks in their listed order, so shuffling changes only the play
        // order.
        assertEquals("A", p.getItem(0).title);
        assertEquals("C", p.getItem(2).title);
        // Each successful previous undoes one step, which brings the list back to the starting
        // track 1.
        while (p.previous())
            played.remove(played.size() - 1);
        assertEquals(Arrays.asList(1), played);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void outOfRangePositionsHaveNoItem() {
        Playlist p = threeTracks("id", Playlist.RepeatMode.OFF);
        // Indices below 0 or at the size give null instead of throwing.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertNull(p.getUri(3));
    }

    @Test
    public void samePlaylistMeansTheSameId() {
        Playlist p = threeTracks("Audio211113/playlist", Playlist.RepeatMode.OFF);
        assertTrue(p.isSamePlaylist(threeTracks("Audio211113/playlist", Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(p.isSamePlaylist(threeTracks("Audio211115/playlist", Playlist.RepeatMode.OFF)));
        assertFalse(p.isSamePlaylist(null));
    }

    @Test
    public void fileKeepsThePlaylist() throws Exception {
        Playlist p = threeTracks("id", Playlist.RepeatMode.ONE_TRACK);
        // Each public String field gets its own name plus " value", so a field the file drops or
        // mixes up fails the comparison below.
        for (Field f : Playlist.class.getFields())
            if (f.getType() == String.class)
                f.set(p, f.getName() + " value");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.expandMode = Playlist.ExpandMode.AUTOMATIC;
        new Playlist.PlaylistFile(p).write(context, "test.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "test.json");
        Playlist read = file.toPlaylist(context);
        // The file records when it was written; a minute's tolerance allows for a slow test run.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        for (Field f : Playlist.class.getFields())
            assertEquals(f.getName(), f.get(p), f.get(read));
        assertEquals(p.size(), read.size());
        for (int i = 0; i < p.size(); i++)
            assertTrue(read.getItem(i).isSameTrack(p.getItem(i)));
    }

    @Test
    public void aFileThatIsNoPlaylistFails() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Valid JSON, but with a number under tracks.
            out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "bad.json");
        assertTrue(file.hasFailed());
        // A failed read gives no playlist.
        assertNull(file.toPlaylist(context));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = threeTracks("id", Playlist.RepeatMode.OFF).getItem(2);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position is reset to 0 so the read starts at what was just written, and the class's
        // own loader lets the AudioItem be recreated.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals(item.description, copy.description);
    }
}
