package com.evraro.laguqosidahlengkapoffline;

import android.media.MediaMetadataRetriever;

/** The tags of a track; each is null when the track has none. */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** The tags of the track that the retriever has open. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
