/*
 * Removes dialog 3 and shows a long failure toast; it sets no track-info field and opens no
 * dialog.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144580ShowInfoError implements Runnable {
    final Audio144580 audio;

    Audio144580ShowInfoError(Audio144580 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
