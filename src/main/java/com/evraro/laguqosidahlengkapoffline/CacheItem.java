package com.evraro.laguqosidahlengkapoffline;

import org.json.JSONException;
import org.json.JSONObject;

/** What the audio cache knows of one track, keyed by the track's URI in an AudioCacheMap. */
public class CacheItem {

    /** A cached track's state. It travels in broadcasts and the index file by its name. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The cached file's path, "" until a download is started. */
    public String path = "";
    /** True once the file has been downloaded, until it is deleted. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The stored playback position. */
    public int progress;

    /** A new item that nothing is known of: not downloaded, NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("path", path).put("downloaded", downloaded)
                .put("state", state.name()).put("progress", progress);
    }

    /** Throws for a missing field and for an unknown state. */
    static CacheItem fromJson(JSONObject json) throws JSONException {
        CacheItem item = new CacheItem();
        item.path = json.getString("path");
        item.downloaded = json.getBoolean("downloaded");
        item.state = CacheState.valueOf(json.getString("state"));
        item.progress = json.getInt("progress");
        return item;
    }
}
