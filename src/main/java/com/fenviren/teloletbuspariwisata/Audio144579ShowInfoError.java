/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast; it sets no track-info field and opens
 * no dialog.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144579ShowInfoError implements Runnable {

	private final Audio144579 activity;

	Audio144579ShowInfoError(final Audio144579 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio144579.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
