/*
 * A callback that fills the activity's track-info fields from found details and the item, then
 * shows the track-info dialog in place of the getting-track-info dialog.
 */
package com.welvaren.lagurepvblikoffline;

	final class TrackDetailsFound implements DetailsCallback
	{
		final Audio546448 audio;
		final AudioItem item;
		
		TrackDetailsFound(final Audio546448 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDetails(final TrackDetails details)
		{
			audio.removeDialog(Audio546448.DIALOG_GETTING_TRACK_INFO);
			audio.unregisterActionReceiver();
			audio.trackInfoTitle = item.title;
			// A null details object still shows the dialog, with artist, album and year left
			// empty.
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
			// All track info fields are assigned before showDialog.
			audio.trackInfoShowing = true;
			audio.closeOptionsMenuOnActivity();
			audio.showDialog(Audio546448.DIALOG_TRACK_INFO);
		}
	}
