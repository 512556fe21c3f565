/*
 * Runs the same checks against each screen's playlist manager, with one parameter row per screen
 * giving its number, its manager class and the static setter and getter of its playlist. Each test
 * instance creates its manager, collects the screen's manager broadcasts into received, and calls
 * onHandleIntent directly through reflection, idling the main looper afterwards. expand seeds an
 * empty playlist and sends EXPAND with the screen's resource arrays and saving turned on, and load
 * sends LOAD with a maximum age. The tests compare the broadcast names, the STATUS extra, and the
 * STATUS kept in the manager's shared preferences.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each job of each screen's playlist manager, sent the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra keys share one prefix across all managers; only action and broadcast names carry
     * the screen number.
     */
    private static final String EXTRA = "com.evraro.laguqosidahlengkapoffline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // Some managers name their accessors setPlaylist/getPlaylist and others
        // setCurrentPlaylist/getCurrentPlaylist; the method references let every row be used the
        // same way.
        return Arrays.asList(new Object[][] {
            { "211113", Audio211113_PlaylistManager.class, (Consumer<Playlist>) Audio211113_PlaylistManager::setCurrentPlaylist,
                    (Supplier<Playlist>) Audio211113_PlaylistManager::getCurrentPlaylist },
            { "211115", Audio211115_PlaylistManager.class, (Consumer<Playlist>) Audio211115_PlaylistManager::setPlaylist,
                    (Supplier<Playlist>) Audio211115_PlaylistManager::getPlaylist },
            { "211118", Audio211118_PlaylistManager.class, (Consumer<Playlist>) Audio211118_PlaylistManager::setCurrentPlaylist,
                    (Supplier<Playlist>) Audio211118_PlaylistManager::getCurrentPlaylist },
            { "211120", Audio211120_PlaylistManager.class, (Consumer<Playlist>) Audio211120_PlaylistManager::setPlaylist,
                    (Supplier<Playlist>) Audio211120_PlaylistManager::getPlaylist },
            { "211121", Audio211121_PlaylistManager.class, (Consumer<Playlist>) Audio211121_PlaylistManager::setCurrentPlaylist,
                    (Supplier<Playlist>) Audio211121_PlaylistManager::getCurrentPlaylist },
            { "211122", Audio211122_PlaylistManager.class, (Consumer<Playlist>) Audio211122_PlaylistManager::setCurrentPlaylist,
                    (Supplier<Playlist>) Audio211122_PlaylistManager::getCurrentPlaylist },
            { "211125", Audio211125_PlaylistManager.class, (Consumer<Playlist>) Audio211125_PlaylistManager::setCurrentPlaylist,
                    (Supplier<Playlist>) Audio211125_PlaylistManager::getCurrentPlaylist },
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final IntentService manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final String fileName;
    private final List<Intent> received = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.managerClass = managerClass;
        // JUnit builds a new instance for each test, so each test gets its own manager service.
        this.manager = Robolectric.buildService(managerClass).create().get();
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        // expand, load and save all use this one internal file, so a test's later steps read what
        // expand wrote.
        this.fileName = "Audio" + screen + "_playlist.json";
        // The screen's receiver.
        ScreenHost.listen(received::add, "com.evraro.laguqosidahlengkapoffline.Audio" + screen + ".PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    private Intent intent(String action) {
        return new Intent("com.evraro.laguqosidahlengkapoffline.Audio" + screen + ".PlaylistManager.action." + action,
                null, app, managerClass);
    }

    /** What the worker thread does with an intent that onStartCommand queued. */
    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only if the manager class itself declares it.
        // Invoking it runs the job at once on the test thread, with no queue in between.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int trackArrayId(String kind) {
        // Arrays are looked up by the name Audio<screen>_track_<kind>; getIdentifier returns 0
        // when no such array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** As the screen's expandPlaylist: an empty playlist with the screen's id, then EXPAND. */
    private Playlist expand() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id joins the screen's folder with a fixed playlist name, and the check after EXPAND
        // confirms the stored playlist kept it.
        expander.playlistId = "Audio" + screen + "/playlist_688102_611519_" + screen;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist seed = expander.build();
        // The seed is made the screen's current playlist before EXPAND is handled.
        setPlaylist.accept(seed);
        handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", trackArrayId("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrayId("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayId("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayId("types"))
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(seed.playlistId, getPlaylist.get().playlistId);
        return getPlaylist.get();
    }

    private Intent load(long maxAge) throws Exception {
        // maxAge is in milliseconds, and the LOAD result is taken as the latest broadcast.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return lastBroadcast();
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent sent : received)
            names.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private Intent lastBroadcast() {
        return received.get(received.size() - 1);
    }

    private void assertBroadcast(String name, PlaylistStatus status, Intent sent) {
        assertEquals("com.evraro.laguqosidahlengkapoffline.Audio" + screen + ".PlaylistManager.broadcast." + name,
                sent.getAction());
        // A null status requires the broadcast to carry no STATUS extra, as the success broadcasts
        // here do.
        assertEquals((status == null) ? null : status.name(), sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndLoadReadsTheSavedFile() throws Exception {
        Playlist expanded = expand();
        // With saving turned on, EXPAND gives exactly PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // The manager also keeps its last status in shared preferences named after the manager.
        assertEquals("SAVED", app.getSharedPreferences(
                "com.evraro.laguqosidahlengkapoffline.Audio" + screen + ".PlaylistManager", 0).getString("STATUS", null));
        Resources res = app.getResources();
        String[] files = res.getStringArray(trackArrayId("files"));
        String[] titles = res.getStringArray(trackArrayId("titles"));
        String[] descriptions = res.getStringArray(trackArrayId("descriptions"));
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.getItem(i);
            // Item i must match entry i of the files, titles and descriptions arrays; joining the
            // three strings compares them in one assertion.
            assertEquals(files[i] + titles[i] + descriptions[i], item.uri + item.title + item.description);
            assertTrue(item.isAsset());
        }

        // 86400000 ms is one day, so the file just written is fresh enough to load; the loaded
        // playlist is a new object equal by id and by each track.
        assertBroadcast("PLAYLIST_LOADED", null, load(86400000L));
        Playlist loaded = getPlaylist.get();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < expanded.size(); i++)
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
    }

    @Test
    public void loadReportsAMissingAStaleAndABrokenFile() throws Exception {
        // Nothing has been saved yet, so the file is not found.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load(86400000L));
        Playlist expanded = expand();
        // The 5 ms pause makes the saved file older than the 1 ms maximum age below.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(1));
        // A stale file leaves the current playlist as the same object expand produced.
        assertTrue(getPlaylist.get() == expanded);

        // Text that isn't a playlist makes LOAD fail with ERROR_LOADING, which is also written to
        // the preferences.
        Files.writeString(app.getFileStreamPath(fileName).toPath(), "no playlist");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, load(86400000L));
        assertEquals("ERROR_LOADING", app.getSharedPreferences(
                "com.evraro.laguqosidahlengkapoffline.Audio" + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void saveNeedsAFileName() throws Exception {
        expand();
        // The saved file is deleted first, so its return proves the second SAVE wrote it.
        assertTrue(app.deleteFile(fileName));
        // SAVE with no FILENAME extra broadcasts ERROR with ERROR_SAVING and no file name.
        handle(intent("SAVE"));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, lastBroadcast());
        assertFalse(lastBroadcast().hasExtra(EXTRA + "FILENAME"));
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", fileName));
        assertBroadcast("PLAYLIST_SAVED", null, lastBroadcast());
        assertTrue(app.getFileStreamPath(fileName).exists());
    }

    @Test
    public void cancelDropsTheJobsThatFollow() throws Exception {
        expand();
        // CANCEL goes through onStartCommand, as startService would deliver it, not through
        // handle; the jobs handled after it report that they were cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, load(86400000L));
        received.clear();
        expand();
        // EXPAND after the cancel gives only an ERROR with CANCELLED_EXPANDING, and no save
        // follows.
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, lastBroadcast());
    }
}
