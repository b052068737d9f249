package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144578ShowInfoError implements Runnable {
   final Audio144578 this$0;

   Audio144578ShowInfoError(Audio144578 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
