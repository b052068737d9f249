/*
 * Shows one gallery photo at full size: the "index_position" extra picks a file name from the
 * photo array, and that file is decoded from the gallery's asset folder straight into the photo
 * view. Up navigation leads to the gallery list screen.
 */
package com.fenviren.teloletbuspariwisata;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// The gallery's detail screen: the full-size photo at the "index_position" extra.
public class Gallery89297_Content extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery89297_activity_title);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery89297_photo_files);
        // Without the extra the first photo is shown; an index past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        int position = getIntent().getIntExtra("index_position", 0);
        ImageView photo = (ImageView) findViewById(R.id.photo);
        try {
            InputStream is = getAssets().open("Gallery89297/gallery_607742_417767_89297/" + photoFiles[position]);
            try {
                // The whole image is decoded at its full size; a stream that cannot be decoded
                // gives a null bitmap, and the view stays empty.
                photo.setImageBitmap(BitmapFactory.decodeStream(is));
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // An asset that cannot be opened only leaves the view without an image.
            e.printStackTrace();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery89297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The gallery list screen is the only parent named.
        return new String[] { Gallery89297.class.getName() };
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail_main);
    }
}
