/*
 * Runnable that removes Audio144575's fetching dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144575ShowInfoError implements Runnable {
    final Audio144575 audio;

    Audio144575ShowInfoError(Audio144575 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
