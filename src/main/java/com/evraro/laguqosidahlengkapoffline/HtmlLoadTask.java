package com.evraro.laguqosidahlengkapoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: executed with the stream's URL, it fetches the status page
 * {@code http://host:port/7.html} of the stream's SHOUTcast v1 server and reads it.
 */
final class HtmlLoadTask extends LoadTask<String, TrackMetadata> {

    /** Told on the main thread, unless the task is cancelled. */
    interface ResultListener {

        /** The stream's status; {@link TrackMetadata#empty()} after {@link #onError}. */
        void onResult(TrackMetadata metadata);

        /**
         * The lookup for {@code url} (the stream URL the task was executed with) failed: status -1 when the page came
         * but holds no status line, -3 when no page came (a connection or HTTP error).
         */
        void onError(String url, int status);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is far shorter; this stops a server that answers with its stream instead. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final ResultListener listener;
    private String url;
    private int status;

    HtmlLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        status = -3;
        try {
            String page = fetchStatusPage(new URL(url));
            status = -1;
            return TrackMetadata.parse(page);
        } catch (IOException e) {
            return null;
        }
    }

    private static String fetchStatusPage(URL stream) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        // The server gives its pages to browsers only; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            for (int count; length < page.length && (count = reader.read(page, length, page.length - length)) > 0; ) {
                length += count;
            }
            return new String(page, 0, length);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, status);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
