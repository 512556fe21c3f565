/*
 * Checks HtmlLoadTask against a local HTTP server that serves a status page at /7.html. Checks
 * AssetLoadTask and StreamInfoTask against metadata registered on Robolectric's shadow
 * MediaMetadataRetriever. Each task is driven to completion by finish, and the shared listener
 * appends every result and error to calls in arrival order. The server is kept in a field so the
 * @After method can stop it.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Holds TrackMetadata results and "url status" strings in one list, so a test can assert both
     * what the listener received and the order of onError and onResult.
     */
    private final List<Object> calls = new ArrayList<>();
    private final HtmlLoadTask.ResultListener listener = new HtmlLoadTask.ResultListener() {
        @Override
        public void onResult(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int status) {
            calls.add(url + " " + status);
        }
    };
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that start no server leave the field null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task and the main looper until the task has told its listener. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // After 10 seconds the loop gives up without failing, and the test's own assertions then
        // report the missing calls.
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // The task's completion is delivered through the main looper, so idling it here lets
            // its status reach FINISHED and its listener run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A stream URL on a SHOUTcast v1 stand-in that gives browsers {@code page} as its 7.html. */
    private String streamServing(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a request whose User-Agent contains "Mozilla" gets the page; any other client
            // gets the line "ICY 200 OK". The parsing test therefore passes only if the task sends
            // such an agent.
            byte[] body = (agent != null && agent.contains("Mozilla") ? page : "ICY 200 OK")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served, so the tests expect the task to derive that page from this
        // stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void htmlLoadTaskReadsTheStreamStatusPage() throws Exception {
        // After the six numbers, the rest of the body is the title, including its comma. The
        // assertions map the numbers in order: current listeners, status, peak, max, unique
        // listeners and bitrate. They also expect "&amp;" to be decoded to "&".
        finish(new HtmlLoadTask(listener).execute(streamServing("<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>12,1,40,100,9,128,Band &amp; Singer - Song, Live</body></html>")));

        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Singer - Song, Live", metadata.getStreamTitle());
    }

    @Test
    public void htmlLoadTaskReportsAPageWithoutStatusLineThenGivesEmpty() throws Exception {
        String url = streamServing("<html><body>Server busy</body></html>");
        finish(new HtmlLoadTask(listener).execute(url));

        // A page with no comma-separated status line is expected to give error -1, followed by
        // TrackMetadata.empty().
        assertEquals(Arrays.asList(url + " -1", TrackMetadata.empty()), calls);
    }

    @Test
    public void htmlLoadTaskReportsAnUnreachableServerThenGivesEmpty() throws Exception {
        int port;
        // Binding and at once closing a socket yields a free port with nothing listening, so the
        // connection is refused. The test expects error -3, then the empty result.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        finish(new HtmlLoadTask(listener).execute(url));

        assertEquals(Arrays.asList(url + " -3", TrackMetadata.empty()), calls);
    }

    /** A descriptor for a file of its own, as the assets give one. */
    private static AssetFileDescriptor descriptor(String name) throws Exception {
        // Each name gets its own cache file, and so its own descriptor. Metadata registered for
        // one descriptor does not apply to another.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    @Test
    public void tagTasksGiveTheTagsTheDecoderReads() throws Exception {
        AssetFileDescriptor tagged = descriptor("tagged.mp3");
        // The shadow looks metadata up by data source, so this key is built from the same
        // descriptor, offset 0 and length 64 that the task is handed.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://127.0.0.1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        AssetFileDescriptor unreadable = descriptor("unreadable.mp3");
        // Setting this source throws IllegalArgumentException, and the test expects the task to
        // report null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(unreadable.getFileDescriptor(), 0, 64), new IllegalArgumentException());
        List<TrackInfo> infos = new ArrayList<>();

        // The tasks run one after another, so the order of infos follows the order of these calls.
        finish(new AssetLoadTask(infos::add).execute(tagged));
        finish(new AssetLoadTask(infos::add).execute(descriptor("untagged.mp3")));
        finish(new StreamInfoTask(infos::add).execute(remote));
        finish(new AssetLoadTask(infos::add).execute(unreadable));

        assertEquals(4, infos.size());
        TrackInfo info = infos.get(0);
        assertEquals(Arrays.asList("Song", "Singer", "Album", "1999"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        info = infos.get(1);
        // A file with no tags still gives a TrackInfo whose fields are all null, unlike the
        // unreadable file, which gives null itself.
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(info.title, info.artist, info.album, info.year));
        assertEquals("Remote", infos.get(2).artist);
        assertNull(infos.get(3));
    }
}
