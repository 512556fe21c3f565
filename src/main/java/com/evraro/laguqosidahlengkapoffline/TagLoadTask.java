package com.evraro.laguqosidahlengkapoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track through the device's decoder (MediaMetadataRetriever) and tells the callback, unless
 * cancelled. What the track is, and how the decoder opens it, is the subclass's part.
 */
abstract class TagLoadTask<P> extends LoadTask<P, TrackInfo> {

    private final TrackInfoCallback callback;

    TagLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void open(MediaMetadataRetriever retriever, P track) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            open(retriever, tracks[0]);
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            // No decoder reads the track.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
