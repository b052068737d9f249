/*
 * Callback that receives the position of the photo opened.
 */
package com.fenviren.teloletbuspariwisata;

public interface PhotoOpenListener {
    void onPhotoOpened(int position);
}
