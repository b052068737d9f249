/*
 * Removes dialog 3 and reports the failure with a long toast; it writes no track-info field and
 * opens no dialog.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144578ShowInfoError implements Runnable {
   final Audio144578 activity;

   Audio144578ShowInfoError(Audio144578 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
