/*
 * Runnable that removes Audio144574's GETTING_TRACK_INFO dialog and tells the user with a long
 * toast that the track info could not be fetched.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144574ShowInfoError implements Runnable {

	final Audio144574 parentActivity;

	Audio144574ShowInfoError(Audio144574 parentActivity) {
		this.parentActivity = parentActivity;
	}

	@Override
	public final void run() {
		parentActivity.removeDialog(Audio144574.GETTING_TRACK_INFO);
		Toast.makeText(parentActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
