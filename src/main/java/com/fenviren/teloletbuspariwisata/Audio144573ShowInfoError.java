/*
 * Runnable that removes the fetching dialog (id 3) on Audio144573 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144573ShowInfoError implements Runnable {

	final Audio144573 parentActivity;

	Audio144573ShowInfoError(Audio144573 parentActivity) {
		this.parentActivity = parentActivity;
	}

	@Override
	public final void run() {
		parentActivity.removeDialog(3);
		Toast.makeText(parentActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
