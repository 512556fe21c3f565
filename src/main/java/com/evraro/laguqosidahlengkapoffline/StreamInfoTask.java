package com.evraro.laguqosidahlengkapoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track that is a file (executed with its path) or a remote file (with its URL). */
final class StreamInfoTask extends TagLoadTask<String> {

    StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String track) {
        if (track.contains("://")) {
            retriever.setDataSource(track, new HashMap<String, String>());
        } else {
            retriever.setDataSource(track);
        }
    }
}
