/*
 * Drives AudioCacheService directly with the action intents a screen sends, against a local HTTP
 * server, and records every broadcast in order. A send calls onStartCommand and idles the main
 * looper. It then runs each IntentService the cache started, one by one, on a parcelled copy of
 * its intent. Downloads, deletions, saves and loads therefore finish inside the test call. Tests
 * check the file on disk, the cache item's state and the exact broadcast sequence, including
 * errors for a 404 and an HTML page.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The audio cache service sent the intents a screen sends, with its helper services run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for every path without "page"; the cached file is compared with it byte for
     * byte.
     */
    private static final byte[] AUDIO = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, in order. */
    private final List<Intent> heard = new ArrayList<Intent>();
    /** The Accept header of each request the web server had. */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The device: mounted external storage, and a web server whose answers the path names.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask started during a test runs at once on the calling thread, so its work is
        // done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's own thread, so the list it appends to is
            // synchronized.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.contains("page") ? "<html>Not here</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Traced by path: "/audio/missing.mp3" gets a 404 with the audio bytes, and
            // "/audio/page.mp3" gets a 200 HTML page typed text/html. The second argument is the
            // exact body length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A screen's receiver for the cache's broadcasts.
        ScreenHost.listen(heard::add, "com.evraro.laguqosidahlengkapoffline.AudioCache.broadcast.",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR");
        // create() runs onCreate; each test calls onStartCommand and onDestroy itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A screen's intent for the cache service. */
    private Intent action(String name) {
        // "DOWNLOAD" gives the action "…AudioCache.action.DOWNLOAD". The intent also names the
        // service class explicitly.
        return new Intent("com.evraro.laguqosidahlengkapoffline.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /** Hands the service the intent, then runs each helper service it starts, and the broadcasts. */
    private void send(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the queued broadcasts and posted work before any helper service runs.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private void runStartedServices() throws Exception {
        // The loop ends only when no service start remains, so a start queued by a running helper
        // is also picked up.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            // The system hands a service a copy of the intent that went through a Parcel.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Extras thus arrive unparcelled, as a real service start delivers them, not as the
            // objects the sender put in.
            Intent next = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            Class<? extends IntentService> helper = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            // onHandleIntent is protected, so it is called by reflection. Building the service
            // with the intent makes that intent the service's own, and create runs onCreate first.
            helper.getDeclaredMethod("onHandleIntent", Intent.class).invoke(Robolectric.buildService(helper, next).create().get(), next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The broadcast's name, with its file or URI, and status or error message. */
    private List<String> heard() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : heard) {
            // Keeps what follows the last dot, so "…broadcast.DOWNLOADED" becomes "DOWNLOADED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String file = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILE);
            String status = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_STATUS);
            String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // A status change for a URI reads as "STATUS_CHANGE <uri> QUEUED"; a broadcast without
            // these extras is just its name.
            names.add(name + (file != null ? " " + file : "") + (status != null ? " " + status : "") + (message != null ? " " + message : ""));
        }
        // Clearing means each call returns only the broadcasts since the last call; calling it
        // alone drops the earlier ones.
        heard.clear();
        return names;
    }

    private String download(String uri) throws Exception {
        send(action("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        // The cached file's path for the URI, asked whether or not the download worked.
        return service.getPath(uri);
    }

    @Test
    public void downloadWritesTheFileAndEndsDownloaded() throws Exception {
        String uri = url("/audio/track.mp3");
        String path = download(uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getExternalFilesDir(null).getPath()));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(List.of("audio/*"), accepts);
        assertTrue(heard.get(heard.size() - 1).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // Each state change is heard before its plain broadcast: QUEUED, DOWNLOADING, then
        // DOWNLOADED.
        assertEquals(List.of("STATUS_CHANGE " + uri + " QUEUED", "STATUS_CHANGE " + uri + " DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE " + uri + " DOWNLOADED", "DOWNLOADED"), heard());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/audio/track.mp3");
        String path = download(uri);
        heard();

        send(action("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(List.of("STATUS_CHANGE " + uri + " READY", "DELETED"), heard());

        // The service may be destroyed while a deletion is still under way.
        path = download(uri);
        heard();
        service.onStartCommand(action("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        // Destroyed straight after the start, before the looper idles. The file must still go, and
        // DELETED is then the only broadcast.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(List.of("DELETED"), heard());
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInError() throws Exception {
        // Two failures: a 404, and a 200 whose body is an HTML page where audio was asked for.
        for (String uri : new String[] { url("/audio/missing.mp3"), url("/audio/page.mp3") }) {
            String path = download(uri);

            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            List<String> names = heard();
            // The screen hears the URI that failed, and why.
            assertTrue(names.toString(), names.get(names.size() - 1).startsWith("ERROR " + uri + " "));
        }
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        String uri = url("/audio/track.mp3");
        String path = download(uri);
        heard();
        send(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, "Audio211113_cache.dat"));
        assertEquals(List.of("SAVED"), heard());
        service.onDestroy();
        // A new instance starts with an empty index, so the checks after LOAD_CACHE show that the
        // saved file restored the item and its path.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        heard();

        send(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, "Audio211113_cache.dat"));

        assertEquals(List.of("LOADED"), heard());
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(path, service.getPath(uri));
    }

    @Test
    public void aMissingIndexLoadsEmptyAndIsSavedOnDestroy() throws Exception {
        // No such index file exists yet; loading still ends in LOADED, with an empty index.
        send(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, "Audio211115_cache.dat"));
        assertEquals(List.of("LOADED"), heard());
        String uri = url("/audio/track.mp3");
        download(uri);

        service.onDestroy();
        // Runs whatever services onDestroy started, so the index file is written before it is
        // read.
        runStartedServices();

        // The saved index is a JSON object with a key for each cached URI.
        assertTrue(new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("Audio211115_cache.dat").toPath()))).has(uri));
    }
}
