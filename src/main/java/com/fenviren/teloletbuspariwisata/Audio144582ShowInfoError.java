/*
 * Removes dialog 3 and shows a long failure toast; it sets no track-info field and opens no
 * dialog.
 */
package com.fenviren.teloletbuspariwisata;

import android.widget.Toast;

final class Audio144582ShowInfoError
        implements Runnable
{

    final Audio144582 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio144582ShowInfoError(Audio144582 audio1)
    {
        audio = audio1;
    }
}
