package com.welvaren.lagurepvblikoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track behind a URL or path.
 */
public class ContentLoadTask extends TagLoadTask<String> {

    public ContentLoadTask(final DetailsCallback found, final Runnable noDetails, final Runnable failure) {
        super(found, noDetails, failure);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
