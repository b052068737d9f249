package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

// Display a toast telling the user that no track info could be shown.
final class Audio144584ShowInfoError implements Runnable {

	Audio144584ShowInfoError(Audio144584 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3); // dismiss progress dialog
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio144584 audio;
}
