/*
 * Shows the bundled gallery photos as a grid, opens a detail screen when a photo is tapped, and
 * offers wallpaper and share actions when one is long-pressed. The adapter reads the index file
 * list and gets thumbnails through ImageCache. Each view holder reports taps to onPhotoOpened and
 * builds a context menu whose item id is the adapter position. onContextItemSelected either shares
 * the photo through a content URI or, once storage permission is granted, calls setAsWallpaper.
 * setAsWallpaper either streams the asset into WallpaperManager or exports it to public Pictures,
 * registers it with MediaStore and opens a chooser, while a WALLPAPER_CHANGED receiver shows a
 * success toast for a change this screen started.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery89297 extends AndromoActivity implements PhotoOpenListener {
    
    /**
     * This constant decides whether the share entry goes into the context menu. Together with
     * wallpaperEnabled it also decides whether the holders register a context menu at all.
     */
    private static final boolean shareEnabled = true;
    /**
     * Set once when the class loads. When it is false, the wallpaper menu entry is never added and
     * setAsWallpaper returns without doing anything.
     */
    private static final boolean wallpaperEnabled = !DeviceCheck.isLowEnd();
    /**
     * -1 means no ad slot has been fetched yet. onCreate fills it from AppConfig only while it
     * still holds this value.
     */
    private int adSlot = -1;
    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager.setStream call and read by
     * WallpaperReceiver. This way the success toast appears only for a change started here, and
     * the receiver clears the flag after showing it.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, or the
     * unregister will throw.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Thumbnail edge length in pixels. It is worked out in onCreate from the display size and
     * passed to the adapter.
     */
    private int itemWidth = 0;
    private int columnCount = 0;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * 1 selects a GridLayoutManager with spacing decoration. 0 or any other value selects a single
     * LinearLayoutManager list.
     */
    int layoutMode = 1;
    /**
     * Holds the chosen photo while a permission request is in flight, so
     * onRequestPermissionsResult can still act on it after the asynchronous answer arrives.
     */
    private int selectedPosition;
    /**
     * Set to 2 before the rationale dialog is shown, and the dialog's positive button passes it to
     * requestPermissions. It must match the case that onRequestPermissionsResult handles.
     */
    int pendingRequestCode;
    
    /**
     * Binds one square thumbnail per entry of the index file array. Taps and context-menu requests
     * are routed to the PhotoOpenListener it is given.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private PhotoOpenListener clickListener;
        private int thumbnailSize;
        private ImageCache imageCache = null;
        /**
         * Adapter positions index this array, and photoPath later uses the same positions to index
         * Gallery89297_photo_files. Both arrays therefore need matching order and length.
         */
        String[] photoFiles;
        Resources resources;
        int photoArrayResId = R.array.Gallery89297_photo_index_files;
        
        /**
         * entryWidth becomes both the width and the height of every thumbnail. clickHandler
         * receives tap positions.
         */
        public PhotoAdapter(final Context context, final int entryWidth, final PhotoOpenListener clickHandler) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.get(context);
            this.resources = context.getResources();
            this.photoFiles = this.resources.getStringArray(this.photoArrayResId);
            this.thumbnailSize = entryWidth;
            this.clickListener = clickHandler;
        }
        
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null) {
                if (photoHolder.thumbnail != null) {
                    // Relative asset path: the gallery folder prefix followed by the file name at
                    // this position.
                    final String photoUri = "Gallery89297/gallery_607742_417767_89297/" + this.photoFiles[position];
                    final ImageLoadCallback callback = new ImageLoadCallback(photoHolder.thumbnail, photoUri);
                    // The view is tagged with the path before the cache lookup. A non-null result
                    // is shown at once and the tag cleared; otherwise the view is left tagged,
                    // with the callback built above holding the view and the path.
                    photoHolder.thumbnail.setTag(photoUri);
                    final BitmapDrawable cachedImage = this.imageCache.load(photoUri, callback);
                    if (cachedImage != null) {
                        photoHolder.thumbnail.setImageDrawable(cachedImage);
                        photoHolder.thumbnail.setTag(null);
                    }
                }
            }
        }
        
        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }
        
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Inflated with attachToRoot false, because RecyclerView adds the item view to the
            // parent itself.
            final View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(viewItem, this.thumbnailSize, this.clickListener);
        }
        
        /**
         * Holds one grid cell. It forwards clicks as adapter positions and builds the long-press
         * menu for that position.
         */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnCreateContextMenuListener, android.view.View.OnClickListener {
            private PhotoOpenListener clickListener;
            ImageView thumbnail;
            
            public PhotoViewHolder(final View view, final int thumbnailSize, final PhotoOpenListener clickHandler) {
                super(view);
                this.thumbnail = null;
                this.clickListener = clickHandler;
                view.setOnClickListener(this);
                // The context menu listener is only attached when at least one menu action is
                // enabled.
                if (Gallery89297.wallpaperEnabled || Gallery89297.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces a square thumbnail, thumbnailSize pixels on each side.
                    this.thumbnail.setLayoutParams(new android.widget.LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }
            
            @Override
            public final void onClick(final View v) {
                if (this.clickListener != null) {
                    this.clickListener.onPhotoOpened(this.getAdapterPosition());
                }
            }
            
            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v, final android.view.ContextMenu.ContextMenuInfo menuInfo) {
                // The item id carries the adapter position and the group id carries the action: 1
                // for wallpaper, 3 for share. onContextItemSelected decodes both.
                final int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery89297.wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery89297.shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
    
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
            super();
        }
        
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Ignores wallpaper changes made elsewhere. It only reacts while this activity has a
            // direct set pending.
            if (Gallery89297.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery89297.this.wallpaperSetPending = false;
            }
        }
    }
    
    private Uri exportPhoto(final int position, final boolean wallpaper) {
        final String photoPath = photoPath(position);
        String finalFileExtension = "";
        String finalFileName = "";
        final String fileExportDirectory = "Telolet Bus Pariwisata";
        File outFile = null;
        Uri outUri = null;
        if (photoPath != "") {
            final Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                final String currentFileName = uri.getLastPathSegment();
                final String currentFileExtension = currentFileName.substring(currentFileName.lastIndexOf("."));
                // For wallpaper the base name is always "wallpaper" and the original extension is
                // kept. For example, "bus.png" becomes "wallpaper.png", or "wallpaper1.png" if
                // that file already exists.
                if (wallpaper) {
                    if (currentFileName == null || "".equals(currentFileName)) {
                        finalFileName = "wallpaper";
                        finalFileExtension = ".jpg";
                    } else {
                        finalFileName = "wallpaper";
                        finalFileExtension = currentFileName.substring(currentFileName.lastIndexOf("."));
                    }
                } else if (currentFileName == null || "".equals(currentFileName)) {
                    finalFileName = "image";
                    finalFileExtension = ".jpg";
                } else {
                    finalFileName = currentFileName;
                    finalFileExtension = currentFileExtension;
                }
                File fileDirectory = null;
                // On API 8 and later this uses the platform's public Pictures directory. Older
                // builds assemble the same path from the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + fileExportDirectory);
                } else {
                    fileDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + fileExportDirectory);
                }
                // Creates the export folder tree the first time anything is exported.
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdirs();
                }
                String outUriStr = fileDirectory.getAbsolutePath();
                if (outUriStr != null) {
                    outUriStr = uniqueFileUri(outUriStr, finalFileName, finalFileExtension);
                }
                if (outUriStr != null) {
                    outUri = Uri.parse(outUriStr);
                    if (outUri != null) {
                        outFile = new File(outUri.getPath());
                    }
                }
                if (outFile != null) {
                    try {
                        // AssetManager.openFd needs the asset stored uncompressed in the package.
                        // Otherwise it throws FileNotFoundException, and the catch below handles
                        // it like any other IOException.
                        copyStream(this.getResources().getAssets().openFd(photoPath), outFile);
                        // The media scanner broadcast makes the new file visible to MediaStore and
                        // to gallery apps.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", outUri));
                    } catch (IOException e) {
                        // On failure the partly written file is deleted and a toast is shown.
                        // outUri was already set, so the caller still receives it.
                        e.printStackTrace();
                        outFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return outUri;
    }
    
    // Appends a counter to the base name until no file with that name exists.
    private static String uniqueFileUri(final String baseDir, String baseName, final String extension) {
        String finalFileName = baseName + extension;
        File finalFile = new File(baseDir, finalFileName);
        int uniqueId = 0;
        while (finalFile.exists()) {
            ++uniqueId;
            finalFileName = baseName + uniqueId + extension;
            finalFile = new File(baseDir, finalFileName);
        }
        return "file://" + baseDir + File.separator + finalFileName;
    }
    
    /**
     * Streams the asset into destinationFile in 8 KB chunks. Any IOException is printed and
     * rethrown so that exportPhoto can clean up, and both streams are closed in finally.
     */
    private static void copyStream(final AssetFileDescriptor assetFd, final File destinationFile) throws IOException {
        InputStream assetIs = null;
        OutputStream fileOs = null;
        try {
            final byte[] buf = new byte[8192];
            assetIs = new BufferedInputStream(assetFd.createInputStream());
            fileOs = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int bytesRead = 0;
            // read returns -1 at the end of the asset. Each chunk writes only the bytesRead bytes
            // actually filled.
            while ((bytesRead = assetIs.read(buf)) != -1) {
                fileOs.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (assetIs != null) {
                    assetIs.close();
                }
                if (fileOs != null) {
                    // Closing the buffered output flushes the last chunk, so a failure here also
                    // means an incomplete file and is rethrown.
                    fileOs.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }
    
    /**
     * Reads Gallery89297_photo_files on each call. It returns "" for an empty entry and the
     * folder-prefixed asset path otherwise, and position must be a valid index into that array.
     */
    private String photoPath(final int position) {
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery89297_photo_files);
        String photoPath = "";
        if (photoFiles[position] != "") {
            photoPath = "Gallery89297/gallery_607742_417767_89297/" + photoFiles[position];
        }
        return photoPath;
    }
    
    /**
     * Does nothing unless wallpaperEnabled. Below API 9, when WallpaperFallback reports no
     * support, it streams the asset straight into WallpaperManager; in every other case it exports
     * the file and offers a "set as" chooser.
     */
    private void setAsWallpaper(final int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isSupported()) {
                final String photoPath = photoPath(position);
                if (photoPath != "") {
                    try (final InputStream is = this.getResources().getAssets().open(photoPath)) {
                        // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast
                        // that the call triggers finds it set. The catch lowers it again.
                        this.wallpaperSetPending = true;
                        WallpaperManager.getInstance(this).setStream(is);
                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                final String photoPath = photoPath(position);
                if (photoPath != "") {
                    // wallpaperEnabled is true on this path, so the export is named "wallpaper"
                    // plus the asset's extension.
                    final Uri uri = this.exportPhoto(position, wallpaperEnabled);
                    Uri imageContentUri = null;
                    final File imageFile = new File(uri.getPath());
                    final String imagePath = imageFile.getAbsolutePath();
                    final ContentResolver resolver = this.getContentResolver();
                    final String[] projection = { "_id" };
                    // Looks up an existing MediaStore row by file path. A match gives a content
                    // URI built from its _id; otherwise, if the file exists, a new row is inserted
                    // and its URI used.
                    final Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", new String[] { imagePath }, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (imageFile.exists()) {
                        final ContentValues values = new ContentValues();
                        values.put("_data", imagePath);
                        imageContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (imageContentUri != null) {
                        final Intent wallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                        wallpaperIntent.setDataAndType(imageContentUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent chooserIntent = Intent.createChooser(wallpaperIntent, this.getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e2) {
                            // When no app can handle the chooser, WallpaperFallback is tried
                            // first.
                            if (WallpaperFallback.canHandle()) {
                                WallpaperFallback.handle(this);
                            } else {
                                // No app handles the chooser: set the wallpaper directly from the asset.
                                try {
                                    if (photoPath != "") {
                                        try (final InputStream is = this.getResources().getAssets().open(photoPath)) {
                                            this.wallpaperSetPending = true;
                                            WallpaperManager.getInstance(this).setStream(is);
                                            this.getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            this.wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex) {}
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads the detail activity class by name and passes the tapped position as "index_position"
     * with CLEAR_TOP. Navigator.navigate performs the launch, and if the class cannot be found the
     * tap does nothing.
     */
    @Override
    public final void onPhotoOpened(final int position) {
        Intent launchIntent = null;
        try {
            final Class detailActivityClass = Class.forName("com.fenviren.teloletbuspariwisata.Gallery89297_Content");
            launchIntent = new Intent(this, detailActivityClass);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("index_position", position);
            Navigator.navigate(this, launchIntent);
        } catch (ClassNotFoundException ex) {}
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery89297_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The "material" style is passed to a ParentChecker that is shared by all instances of
        // this activity.
        return Gallery89297.parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Decodes the menu item built in PhotoViewHolder: the item id is the photo position and the
     * group id is the action. Groups 1, 2 and 3 report the item as handled, and any other group
     * falls through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        String photoPath = "";
        boolean handled = false;
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 2: {
                    handled = true;
                    break;
                }
                case 3: {
                    handled = true;
                    if (Gallery89297.shareEnabled) {
                        Intent chooserIntent = null;
                        if (Gallery89297.shareEnabled) {
                            final Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("image/jpeg");
                            photoPath = this.photoPath(position);
                            if (photoPath != "") {
                                // Shares the asset through the app's FileAssetProvider authority,
                                // with the asset path appended. The MIME type is declared as
                                // image/jpeg whatever the file extension.
                                final Uri shareUri = Uri.parse("content://com.fenviren.teloletbuspariwisata.provider.FileAssetProvider/" + photoPath);
                                shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
                                chooserIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                            }
                        }
                        if (chooserIntent != null) {
                            this.startActivity(chooserIntent);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    handled = true;
                    if (Gallery89297.wallpaperEnabled) {
                        // Stores the request code and position before any asynchronous permission
                        // step, so the result callback can finish the job.
                        this.pendingRequestCode = 2;
                        this.selectedPosition = position;
                        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears when the user has already denied the
                            // permission once. Cancel only dismisses it, so no wallpaper is set.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                ActivityCompat.requestPermissions(Gallery89297.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery89297.this.pendingRequestCode);
                                            }
                                            default: {}
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this).setMessage(this.getString(R.string.file_save_permission_request)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            } else {
                                // Uses the same request code 2 that onRequestPermissionsResult
                                // handles.
                                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
                            }
                        } else {
                            // With the permission already granted, the wallpaper is set right
                            // away.
                            this.setAsWallpaper(this.selectedPosition);
                        }
                    }
                    break;
                }
            }
        }
        if (handled) {
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for system wallpaper changes so WallpaperReceiver can confirm a direct set.
        this.registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        if (this.adSlot == -1) {
            this.adSlot = AppConfig.getAdSlot(this);
        }
        this.setToolbarTitle(R.string.Gallery89297_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            // Size thumbnails to a third of the shorter side, then fit whole columns to the width.
            final int optimalWidth = display.getWidth() / 3;
            final int optimalHeight = display.getHeight() / 3;
            this.itemWidth = Math.min(optimalWidth, optimalHeight);
            // For example, on a 1000x1920 display: the width third is 333 and the height third
            // 640, so itemWidth is 333 and the integer column count is 3.
            this.columnCount = display.getWidth() / this.itemWidth;
            // 3 < 1000/333.0 ≈ 3.003, so the column count rounds up to 4. On 1080x1920 the
            // division is exact and the count stays at 3.
            if (this.columnCount < display.getWidth() / (double) this.itemWidth) {
                ++this.columnCount;
            }
            // The width is recomputed so the whole columns fill the display. In the 1000-pixel
            // example this gives 4 columns of 250 pixels each.
            this.itemWidth = display.getWidth() / this.columnCount;
            recyclerView.setHasFixedSize(true);
            switch (this.layoutMode) {
                case 0: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                }
                default: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);
            this.adapter = new PhotoAdapter(this, this.itemWidth, this);
            if (this.layoutMode == 1) {
                // A 4.0 spacing decoration is added only in grid mode.
                recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(adapter);
        }

        // Loads the banner into contentAdLayout. onDelayedAdLoad repeats this when the ad loading
        // is deferred.
        final LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBanner.loadBanner(this, adContainer);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBanner.loadBanner(this, adContainer);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, which comes from a cancelled request, or a denial leaves
                // the wallpaper unset without any message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.selectedPosition);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler and R.id.contentAdLayout, so both must exist in this
        // layout.
        this.setContentView(R.layout.photo_index_main);
    }
}
