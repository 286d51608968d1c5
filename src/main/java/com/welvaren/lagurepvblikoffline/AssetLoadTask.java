package com.welvaren.lagurepvblikoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, through its file descriptor, which it
 * closes.
 */
public class AssetLoadTask extends TagLoadTask<AssetFileDescriptor> {

    public AssetLoadTask(final DetailsCallback found, final Runnable noDetails, final Runnable failure) {
        super(found, noDetails, failure);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor asset)
            throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
