package com.evraro.laguqosidahlengkapoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index held in memory. Each setter creates the track's item when it is missing, and no getter
 * answers null. The service changes it on the main thread while screens read it from background tasks, so every
 * method is synchronized. It travels to and from the index file's saver and loader as a Parcelable.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /** Neither parceled nor saved: whoever holds the map sets it. */
    private CacheListener listener;

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The listener hears of the new state when it differs from the old one. */
    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        if (item.state == status) return;
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean isDownloaded) {
        itemFor(uri).downloaded = isDownloaded;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** Where FileDownloader writes the file before it is complete. */
    @Override
    public synchronized String getTempPath(String uri) {
        String path = getPath(uri);
        return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    /** The same file for the same URI: a name made from the URI's hash, with the URI's file extension. */
    @Override
    public String createPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** The folder audio_cache in the app's files on external storage. */
    @Override
    public String getCacheDirPath() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The index file's form: an object with each item under its URI. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            json.put(entry.getKey(), entry.getValue().toJson());
        return json;
    }

    /** Throws for an item that CacheItem.fromJson refuses. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext();) {
            String uri = uris.next();
            map.items.put(uri, CacheItem.fromJson(json.getJSONObject(uri)));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
