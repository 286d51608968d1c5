package com.welvaren.lagurepvblikoffline;

	/**
	 * Fallback path that shows track info with only title and description. Artist, album, year and
	 * shoutcast are cleared.
	 */
	final class Audio546448$18 implements Runnable
	{
		final Audio546448 audio;
		final AudioItem item;
		
		Audio546448$18(final Audio546448 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// 3: progress dialog
			audio.removeDialog(3);
			audio.unregisterActionReceiver();
			audio.closeOptionsMenuOnActivity();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.removeExtraFromDescriptionForTrackInfo();
			audio.trackInfoShowing = true;
			// 2: track info dialog
			audio.showDialog(2);
		}
	}
