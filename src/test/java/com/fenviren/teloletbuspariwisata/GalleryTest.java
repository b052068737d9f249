/*
 * Opens the Gallery89297 screen and checks its thumbnail grid, the photo screen that a tap opens,
 * and the long-press actions for wallpaper and sharing. Bitmaps are really decoded and drawn in
 * native graphics mode, so each image shown is compared with its decoded asset by the centre
 * pixel. WallpaperShadow records the bytes that reach setStream. MediaStoreFake, registered under
 * the MediaStore authority, answers every query with one row. openGallery registers that provider
 * and resets the recorded wallpaper bytes before building the activity, because the field is
 * static and would otherwise carry over between tests.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryTest.WallpaperShadow.class)
public class GalleryTest {

    // Robolectric 4.18.1's own WallpaperManager shadow names an API 36 type and fails to load on
    // API 35: this one keeps the stream that the wallpaper is set from.
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static so that the tests can read what the activity set; null means setStream was never
         * reached.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws Exception {
            // Reads the whole stream so that the test can compare it byte for byte with the asset;
            // the returned 1 is a nonzero wallpaper id, which WallpaperManager reports on success.
            wallpaper = data.readAllBytes();
            return 1;
        }
    }

    // MediaStore as an app targeting API 28 sees it: the exported file is found by its _data path
    // (Robolectric's own fake has the rules of API 29+).
    public static class MediaStoreFake extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its selection, returns one row with _id 1, so a lookup by file
            // path always finds an entry.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { 1 });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final String FOLDER = "Gallery89297/gallery_607742_417767_89297/";
    private Application app;
    private Gallery89297 gallery;
    private RecyclerView grid;

    @Before
    public void openGallery() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so every MediaStore query the screen makes
        // reaches this provider.
        Robolectric.buildContentProvider(MediaStoreFake.class).create(MediaStore.AUTHORITY);
        WallpaperShadow.wallpaper = null;
        gallery = Robolectric.buildActivity(Gallery89297.class).setup().get();
        Screens.settle();
        grid = (RecyclerView) gallery.findViewById(R.id.recycler);
    }

    private ImageView thumbnail(int position) {
        return (ImageView) grid.getChildAt(position).findViewById(R.id.thumbnail);
    }

    /**
     * Reads the asset from the gallery folder in full and closes the stream even when reading
     * fails.
     */
    private byte[] asset(String name) throws Exception {
        InputStream in = app.getAssets().open(FOLDER + name);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private Bitmap decode(String name) throws Exception {
        byte[] bytes = asset(name);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static int centre(Bitmap bitmap) {
        // Comparing only the centre pixel lets a scaled or re-encoded copy still match its source
        // image.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Place where the export to public Pictures storage is expected: an app subfolder holding
     * wallpaper.jpg.
     */
    private File exported() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Telolet Bus Pariwisata/wallpaper.jpg");
    }

    @Test
    public void showsOneThumbnailPerPhoto() throws Exception {
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            Bitmap shown = ((BitmapDrawable) thumbnail(i).getDrawable()).getBitmap();
            // Asset names count from 1 while grid positions count from 0, so position i shows
            // photo_(i + 1)_thumb.jpg.
            assertEquals(centre(decode("photo_" + (i + 1) + "_thumb.jpg")), centre(shown));
        }
    }

    @Test
    public void tappingAThumbnailOpensThatPhotoAtItsRatio() throws Exception {
        // Position 2 opens photo_3.jpg.
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery89297_Content.class.getName(), intent.getComponent().getClassName());
        Gallery89297_Content content = Robolectric.buildActivity(Gallery89297_Content.class, intent).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.photo);
        assertTrue(photo instanceof AspectRatioImageView);
        assertEquals(centre(decode("photo_3.jpg")), centre(((BitmapDrawable) photo.getDrawable()).getBitmap()));
        // Where its height is unbounded (a scroll container), the photo is scaled to the width.
        photo.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        Drawable drawable = photo.getDrawable();
        assertEquals(300.0 * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth(), photo.getMeasuredHeight(), 1);
    }

    @Test
    public void wallpaperWithPermissionExportsThePhotoAndOffersSetAs() throws Exception {
        // With the permission granted, the photo is exported to storage first and then offered to
        // apps through ATTACH_DATA.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.longPress(grid.getChildAt(1), "Set as wallpaper");
        assertArrayEquals(asset("photo_2.jpg"), Files.readAllBytes(exported().toPath()));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ATTACH_DATA intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void wallpaperWithNoSetAsAppIsSetFromTheAsset() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes starting an activity fail when nothing resolves, so no
        // Set-as app is found and the wallpaper is set directly from the asset bytes.
        shadowOf(app).checkActivities(true);
        Screens.longPress(grid.getChildAt(1), "Set as wallpaper");
        assertArrayEquals(asset("photo_2.jpg"), WallpaperShadow.wallpaper);
        // No toast is shown when the bytes are set; the "Wallpaper set" toast appears only once
        // the WALLPAPER_CHANGED broadcast is received.
        assertEquals(0, ShadowToast.shownToastCount());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Screens.settle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWithPermissionDeniedSetsNothing() throws Exception {
        Screens.longPress(grid.getChildAt(1), "Set as wallpaper");
        // Without the permission the screen asks for it with request code 2; the denial is then
        // answered with that same code.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Clearing the queue means the later null check sees only activities started after the
        // denial.
        shadowOf(gallery).clearNextStartedActivities();
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(exported().exists());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertNull(WallpaperShadow.wallpaper);
    }

    @Test
    public void shareSendsTheContentUriThatTheProviderOpens() throws Exception {
        // Position 3 shares photo_4.jpg.
        Screens.longPress(grid.getChildAt(3), "Share");
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri is the FileAssetProvider authority followed by the asset path. The
        // resolver must report image/jpeg for it and stream back the asset's exact bytes.
        assertEquals("content://com.fenviren.teloletbuspariwisata.provider.FileAssetProvider/" + FOLDER + "photo_4.jpg",
                uri.toString());
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            assertArrayEquals(asset("photo_4.jpg"), in.readAllBytes());
        } finally {
            in.close();
        }
    }
}
