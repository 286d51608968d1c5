/*
 * A Runnable that closes the getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.welvaren.lagurepvblikoffline;

import android.widget.Toast;

	final class TrackInfoFailure implements Runnable
	{
		final Audio546448 audio;
		
		TrackInfoFailure(final Audio546448 audio)
		{
			this.audio = audio;
		}
		@Override
		public final void run()
		{
			audio.removeDialog(Audio546448.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
