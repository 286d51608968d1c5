package com.welvaren.lagurepvblikoffline;

import android.widget.Toast;

	/**
	 * Dismisses the progress dialog and reports the failure with a long toast.
	 */
	final class Audio546448$19 implements Runnable
	{
		final Audio546448 audio;
		
		Audio546448$19(final Audio546448 audio)
		{
			this.audio = audio;
		}
		@Override
		public final void run()
		{
			// 3: progress dialog
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
