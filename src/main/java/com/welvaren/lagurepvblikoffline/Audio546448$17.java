package com.welvaren.lagurepvblikoffline;

	/**
	 * Fills the track info fields from fetched details and then opens the track info dialog.
	 */
	final class Audio546448$17 implements DetailsCallback
	{
		final Audio546448 audio;
		final AudioItem item;
		
		Audio546448$17(final Audio546448 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDetails(final TrackDetails details)
		{
			// 3: progress dialog
			audio.removeDialog(3);
			audio.unregisterActionReceiver();
			audio.trackInfoTitle = item.title;
			// Null details blank artist, album and year, so values from an earlier track are not
			// shown.
			if (details != null)
			{
				audio.trackInfoArtist = details.artist;
				audio.trackInfoAlbum = details.album;
				audio.trackInfoYear = details.year;
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.removeExtraFromDescriptionForTrackInfo();
			// All track info fields are assigned before showDialog(2).
			audio.trackInfoShowing = true;
			audio.closeOptionsMenuOnActivity();
			// 2: track info dialog
			audio.showDialog(2);
		}
	}
