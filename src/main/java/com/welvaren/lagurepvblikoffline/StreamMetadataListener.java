/*
 * A metadata listener bound to one stream item. Loaded metadata is passed to showTrackInfo for
 * that item.
 */
package com.welvaren.lagurepvblikoffline;

	final class StreamMetadataListener implements MetadataLoadTask.Listener
	{
		final Audio546448 audio;
		final AudioItem item;
		
		StreamMetadataListener(final Audio546448 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackMetadataLoaded(final TrackMetadata metadata)
		{
			audio.showTrackInfo(item, metadata);
		}

		@Override
		public final void onMetadataError(final String metaDataHtml, final int errorCode)
		{
			// Only error codes -3 and -1 keep the returned HTML; any other code is dropped.
			if (errorCode != -3 && errorCode != -1)
				return;
			audio.lastMetadataHtml = metaDataHtml;
		}
	}
