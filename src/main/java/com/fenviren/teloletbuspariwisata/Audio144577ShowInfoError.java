/*
 * Runnable that closes dialog 3 on the outer Audio144577 and shows a long toast saying the track
 * info could not be loaded.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144577ShowInfoError implements Runnable {

	final Audio144577 outer;
	
	Audio144577ShowInfoError (Audio144577 audio144577) {
		outer = audio144577;		
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
