/*
 * A Runnable that replaces the getting-track-info dialog with the track-info dialog for an item.
 * It uses only the item's own title and description, and artist, album, year and shoutcast are
 * cleared to empty strings.
 */
package com.welvaren.lagurepvblikoffline;

	final class NoTrackDetails implements Runnable
	{
		final Audio546448 audio;
		final AudioItem item;
		
		NoTrackDetails(final Audio546448 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(Audio546448.DIALOG_GETTING_TRACK_INFO);
			audio.unregisterActionReceiver();
			audio.closeOptionsMenuOnActivity();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.removeExtraFromDescriptionForTrackInfo();
			// The flag and all fields are set before showDialog builds the dialog from them.
			audio.trackInfoShowing = true;
			audio.showDialog(Audio546448.DIALOG_TRACK_INFO);
		}
	}
