package com.evraro.laguqosidahlengkapoffline;

import android.text.Html;

/**
 * A live stream's status, as its SHOUTcast v1 server's status page (7.html) gives it in one line:
 * {@code cur,status,peak,max,unique,bitrate,title}.
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero when a source feeds the stream (it is online). */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    private TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** "No status": callers compare with this one instance. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the status line of a 7.html page (its text without the tags and entities; the title may hold commas).
     * Null when the page holds no status line.
     */
    static TrackMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
