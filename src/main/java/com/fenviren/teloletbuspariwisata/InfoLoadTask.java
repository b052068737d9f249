package com.fenviren.teloletbuspariwisata;

import android.os.AsyncTask;

// The common type of the track-info tasks a screen holds (and cancels).
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
