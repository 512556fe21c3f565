package com.evraro.laguqosidahlengkapoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads the request's FROM_URI over HTTP into its TO_PATH, one request at a time, and broadcasts DOWNLOADING when
 * the transfer starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.evraro.laguqosidahlengkapoffline.FileDownloader.action.CANCEL";
    /** Appended to TO_PATH for the file being written, which is renamed to TO_PATH once complete. */
    static final String TEMP_SUFFIX = ".part";
    private static final int TIMEOUT_MILLIS = 15000;

    /** The URIs that a CANCEL named, from its arrival until it comes up in the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL reaches the download that is running or queued now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Each download queued before this CANCEL has seen it; later ones run.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File temp = new File(toPath + TEMP_SUFFIX);
        try {
            if (download(intent, fromUri, toPath, temp)) {
                if (!temp.renameTo(new File(toPath)))
                    throw new IOException("Can't move the download to " + toPath);
                sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
            } else {
                temp.delete();
                sendBroadcast(reply("CANCELLED", fromUri));
            }
        } catch (IOException e) {
            temp.delete();
            sendBroadcast(reply("ERROR", fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * Writes the answer's body into temp; false when a CANCEL stopped it. Throws for an answer other than 2xx and
     * for a refused content type, such as the HTML of an error page.
     */
    private boolean download(Intent intent, String fromUri, String toPath, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_REQUEST_ACCEPT));
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " for " + fromUri);
            String type = connection.getContentType();
            if (type != null && intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES)
                    .contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Refused content type " + type + " for " + fromUri);
            temp.getParentFile().mkdirs();
            sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    if (cancelled.contains(fromUri)) return false;
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static Intent reply(String name, String fromUri) {
        Intent broadcast = new Intent("com.evraro.laguqosidahlengkapoffline.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }
}
