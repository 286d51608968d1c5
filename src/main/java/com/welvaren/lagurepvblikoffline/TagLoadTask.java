package com.welvaren.lagurepvblikoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year tags, then ends the track info lookup: with the details
 * when the file carries any of them, without them when it carries none, or as a failure when the
 * source can't be opened.
 */
abstract class TagLoadTask<P> extends BackgroundTask<P, TrackDetails> {

    TagLoadTask(final DetailsCallback found, final Runnable noDetails, final Runnable failure) {
        super(new Listener<TrackDetails>() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadCompleted(final TrackDetails details) {
                if (details == null) {
                    failure.run();
                } else if ((details.artist == null) && (details.album == null) && (details.year == null)) {
                    noDetails.run();
                } else {
                    found.onDetails(details);
                }
            }
        });
    }

    /** Points the retriever at the source; throws when the source can't be opened. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected TrackDetails doInBackground(final P... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                setDataSource(retriever, params[0]);
                final TrackDetails details = new TrackDetails();
                details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return details;
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
