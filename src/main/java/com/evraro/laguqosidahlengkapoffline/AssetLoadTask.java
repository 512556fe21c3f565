package com.evraro.laguqosidahlengkapoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset: executed with the descriptor the caller opened, which it closes. */
final class AssetLoadTask extends TagLoadTask<AssetFileDescriptor> {

    AssetLoadTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
