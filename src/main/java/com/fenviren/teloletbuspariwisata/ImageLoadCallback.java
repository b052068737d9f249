package com.fenviren.teloletbuspariwisata;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

// Puts a decoded image into its view, unless the view has been bound to another image since.
public class ImageLoadCallback {
    private final ImageView target;
    private final String uri;

    public ImageLoadCallback(ImageView target, String uri) {
        this.target = target;
        this.uri = uri;
    }

    void onImageLoaded(BitmapDrawable drawable) {
        if (uri.equals(target.getTag())) {
            target.setImageDrawable(drawable);
            target.setTag(null);
        }
    }
}
