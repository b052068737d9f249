/*
 * Removes dialog 3 and shows a long failure toast, without touching the track-info fields or
 * opening a dialog.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144581ShowInfoError implements Runnable {

    final Audio144581 outer;

    Audio144581ShowInfoError(Audio144581 outer1) {
        outer = outer1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
