package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with its repeat and shuffle modes and the current track. Positions
 * are always the displayed order; shuffling only changes the order that next and previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's skip; COMPLETED is the player moving on at the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** Names the playlist across rebuilds, loads and the player service; see isSamePlaylist. */
    public String playlistId;
    public String title;
    public String description, author, category, artwork, hostName, source, baseUrl, language, version,
            location, basePath, timeFormat;
    /** The assets folder of the asset tracks; null or empty when they lie at the top. */
    public String assetFolder;
    public String activityClassName;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order while shuffling: positions of items, the current one first when made. */
    private List<Integer> shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Kept for the screens, which call it before comparing with the service's playlist. */
    public static void ensureInitialized() {
    }

    /** True when the screen has tracks, so its playlist goes through its playlist manager. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        return (res.getStringArray(trackTypesResId).length > 0) && (res.getStringArray(trackFilesResId).length > 0);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at a displayed position, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, maybe another copy of it: the ids are equal. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (playlistId != null) && playlistId.equals(other.playlistId);
    }

    /** This very object, so changes made through either reference are seen by both. */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. On a track's completion ONE_TRACK keeps the current
     * one; at the end ALL_TRACKS starts again and OFF stays. Returns false when nothing moved.
     */
    public boolean next(AdvanceReason reason) {
        if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK))
            return isValidIndex(currentIndex);
        return move(1);
    }

    /** Moves to the previous track in play order; only ALL_TRACKS goes from the first to the last. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        if (items.isEmpty())
            return false;
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        if (shuffled && (shuffleOrder == null))
            shuffle();
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
        if ((position < 0) || (position >= items.size())) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = (position < 0) ? items.size() - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A playlist manager runs it on its worker thread, where cancel() may stop it.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String title;
        public String description, author, category, artwork, hostName, source, baseUrl, language, version,
                location, basePath, timeFormat;
        public String activityClassName;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** A screen's expander; the screen sets the id and modes itself. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds track i from entry i of each array. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            finished = true;
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.playlistId = playlistId;
            p.title = title;
            p.description = description; p.author = author; p.category = category; p.artwork = artwork;
            p.hostName = hostName; p.source = source; p.baseUrl = baseUrl; p.language = language;
            p.version = version; p.location = location; p.basePath = basePath; p.timeFormat = timeFormat;
            p.activityClassName = activityClassName;
            p.expandMode = expandMode;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files directory. The file's
     * timestamp is the time it was written.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, READING, WRITING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from the main thread to stop a read. */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        /** For reading. */
        public PlaylistFile() {
        }

        /** For writing p. */
        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * ends in FAILED; a cancel during the read ends in CANCELLED, and nothing is kept.
         */
        public void read(Context context, String fileName) throws IOException {
            if (state != LoaderState.PENDING)
                return;
            state = LoaderState.READING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line).append('\n');
                JSONObject json = new JSONObject(text.toString());
                Playlist p = fromJson(json);
                if (state == LoaderState.READING) {
                    timestamp = json.getLong("timestamp");
                    playlist = p;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (state == LoaderState.READING)
                    state = LoaderState.FAILED;
            }
        }

        /** The playlist that read() found. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.WRITING)
                    state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return (state == LoaderState.READING) || (state == LoaderState.WRITING);
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("playlistId", p.playlistId);
            json.put("title", p.title);
            json.put("description", p.description).put("author", p.author).put("category", p.category)
                    .put("artwork", p.artwork).put("hostName", p.hostName).put("source", p.source)
                    .put("baseUrl", p.baseUrl).put("language", p.language).put("version", p.version)
                    .put("location", p.location).put("basePath", p.basePath).put("timeFormat", p.timeFormat);
            json.put("assetFolder", p.assetFolder);
            json.put("activityClassName", p.activityClassName);
            json.put("expandMode", (p.expandMode == null) ? null : p.expandMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items)
                tracks.put(item.toJson());
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++)
                items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
            Playlist p = new Playlist(items);
            p.playlistId = json.optString("playlistId", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.hostName = json.optString("hostName", null);
            p.source = json.optString("source", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.language = json.optString("language", null);
            p.version = json.optString("version", null);
            p.location = json.optString("location", null);
            p.basePath = json.optString("basePath", null);
            p.timeFormat = json.optString("timeFormat", null);
            p.assetFolder = json.optString("assetFolder", null);
            p.activityClassName = json.optString("activityClassName", null);
            if (json.has("expandMode"))
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            return p;
        }
    }
}
