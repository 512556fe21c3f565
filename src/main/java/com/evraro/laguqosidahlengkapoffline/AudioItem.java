package com.evraro.laguqosidahlengkapoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: a file in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached, named in the track-types arrays as asset, url or stream (any case).
     */
    public enum TrackType {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The names of the fields, in the order of fields(), as the playlist file stores them. */
    private static final String[] KEYS = { "uri", "title", "description", "type", "album", "artist", "year", "genre" };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.createStringArray());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The asset's file name or the URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String album;
    public final String artist;
    public final String year;
    public final String genre;

    AudioItem(String uri, String title, String description, TrackType type) {
        this(new String[] { uri, title, description, type.name(), null, null, null, null });
    }

    private AudioItem(String[] fields) {
        uri = fields[0];
        title = fields[1];
        description = fields[2];
        type = TrackType.parse(fields[3]);
        album = fields[4];
        artist = fields[5];
        year = fields[6];
        genre = fields[7];
    }

    private String[] fields() {
        return new String[] { uri, title, description, type.name(), album, artist, year, genre };
    }

    /** A placeholder that is the same track as no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return (other != null) && (type == other.type)
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded to the cache; a live stream never ends. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** A remote track's URL can go into the share text; an asset's name means nothing elsewhere. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        String[] fields = fields();
        for (int i = 0; i < KEYS.length; i++)
            json.put(KEYS[i], fields[i]);
        return json;
    }

    /** Throws for a missing uri, title, description or type, and for an unknown type. */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        String[] fields = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            fields[i] = (i < 4) ? json.getString(KEYS[i]) : json.optString(KEYS[i], null);
        return new AudioItem(fields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(fields());
    }
}
