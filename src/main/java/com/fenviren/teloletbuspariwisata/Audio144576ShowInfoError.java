/*
 * Runnable that closes Audio144576's fetching dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144576ShowInfoError implements Runnable
{
	final Audio144576 activity;

	Audio144576ShowInfoError(Audio144576 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		int resId = R.string.unable_to_get_track_info;
		Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
	}
}
