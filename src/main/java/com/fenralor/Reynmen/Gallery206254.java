package com.fenralor.Reynmen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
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

public class Gallery206254 extends AndromoActivity implements PhotoClickListener {
    PhotoAdapter adapter;
    int adPlacement = -1;
    int permissionRequestCode;
    private int pendingIndex = -1;
    private boolean wallpaperSetPending = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int selectedPosition;

    // Width of thumbnails
    private int thumbnailSize = 0;
    // Column count for grid layout mode
    private int columnCount = 0;
    // Layout mode
    private static final int LAYOUT_LIST = 0;
    private static final int LAYOUT_GRID = 1;
    private int layoutMode = LAYOUT_GRID;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Exports a photo from the assets bundle onto the Pictures folder, so that it can be accessed by other apps.
     *
     * @param index        Integer index of the photo to download to the device's Pictures folder.
     * @param isForWallpaper  Decides whether the photo is being saved so that it can be used as wallpaper.
     *
     * @return Uri of the exported file, or null if the photo could not be found or copied.
     */
    private Uri exportPhotoToPictures(int index, boolean isForWallpaper) {
        // Check whether the photo can be found at the desired index.
        String assetPath = getPhotoAssetPath(index);
        String fileBasename;
        String fileExtension;
        File outputFile = null;
        // Identity comparison matches here because getPhotoAssetPath returns the literal "", which
        // is interned. An empty string built any other way would not match this check.
        if (assetPath == "")
            return null;

        // The photo is available, find path elements.
        Uri sourceUri = Uri.parse(assetPath);
        if (sourceUri == null)
            return null;

        // By default the source file name is kept, followed by its extension.
        String pathFileName = sourceUri.getLastPathSegment();
        fileBasename = pathFileName;
        int dotPos = pathFileName.lastIndexOf(".");
        fileExtension = pathFileName.substring(dotPos);
        if (isForWallpaper) {
            fileBasename = "wallpaper";
            if (pathFileName != null && !"".equals(pathFileName)) {
                // Grab the extension and use that
                dotPos = pathFileName.lastIndexOf(".");
                fileExtension = pathFileName.substring(dotPos);
            } else {
                fileExtension = ".jpg";
            }
        } else if (pathFileName == null || "".equals(pathFileName)) {
            // No source file name, fall back to the default name.
            fileBasename = "image";
            fileExtension = ".jpg";
        }

        // Make a File object from the URL, save to Pictures.
        File targetDirectory;
        // getExternalStoragePublicDirectory exists from API 8. Older releases build the Pictures
        // path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Reynmen");
        } else {
            targetDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"+ File.separator + "Reynmen");
        }
        if (!targetDirectory.exists())
            targetDirectory.mkdirs();

        String pathName = targetDirectory.getAbsolutePath();

        // Select a unique file name to avoid clobbering existing files.
        if (pathName != null) {
            // Will return a unique file name, but only a string; we'll have to decode it into a Uri.
            pathName = uniqueFilePath(pathName, fileBasename, fileExtension);
        }

        // Convert back to a Uri to do the actual file operations.
        Uri pathUri = null;
        if (pathName != null) {
            pathUri = Uri.parse(pathName);
            if (pathUri != null)
                outputFile = new File(pathUri.getPath());
        }

        // Copy stream and send notification to media manager.
        if (outputFile != null) {
            try {
                // openFd only succeeds for assets stored uncompressed in the package. Any failure
                // here, including that one, lands in the catch below.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
                // The scan request lets the media database index the new file. setWallpaper later
                // queries that database by the file path, and inserts a row itself when the path
                // is not there yet.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri));
            } catch (IOException e) {
                 e.printStackTrace();
                 // This removes a partially written copy so that a failed export leaves no
                 // truncated image in Pictures. Returning null tells callers to stop.
                 outputFile.delete();
                 pathUri = null;
            }
        }
        return pathUri;
    }

    /**
     * Provides a unique file name for use in saving a file to the device.
     *
     * @param targetFolder Folder to save the file into.
     * @param fileName The fileName of the file to be used. Must be specified, but can be empty string.
     * @param extension The extension to be applied to the final file name. Must be specified.
     *
     * @returns The file URI string of a file name that does not exist yet in the folder.
     */
    private static String uniqueFilePath(String targetFolder, String fileName, String extension) {
        int iteration = 0;

        String buildPath = fileName + extension;
        File file = new File(targetFolder, buildPath);
        // The loop probes suffixes 1, 2, 3 and so on until a free name is found. It only checks
        // for existence, so nothing is reserved between this check and the later write.
        while (file.exists()) {
            iteration++;
            buildPath = fileName + iteration + extension;
            file = new File(targetFolder, buildPath);
        }
        return "file://" + targetFolder + File.separator + buildPath;
    }

    /**
     * Copies a file from the application assets bundle onto the device in a location specified by the file path.
     *
     * @param assetFd File in the application assets bundle to be copied onto the device.
     * @param targetFile File object pointing to the file location on the device.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File targetFile) throws IOException {

        // Set up I/O streams
        InputStream in = null;
        OutputStream out = null;
        try
        {
            byte[] buffer = new byte[8192];
            int read;

            in = new BufferedInputStream(assetFd.createInputStream());
            // The buffered output is flushed to disk only when it is closed in the finally block,
            // so the copy is complete only after close returns.
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        } catch(IOException iox) {
            iox.printStackTrace();
            // The exception is rethrown so that exportPhotoToPictures can delete the partial file
            // and report null.
            throw iox;
        } finally {
            try {
                if(in != null)
                    in.close();
                if(out != null)
                    out.close();
            } catch (IOException iox) {
                iox.printStackTrace();
                throw iox;
            }
        }
    }

    /**
     * Returns the path within the application assets where the photo identified by the index position can be found.
     *
     * @param index Integer index position of the photo to be found.
     *
     * @return String containing the path to the asset, or empty string if the asset is not found at the index position.
     */
    private String getPhotoAssetPath(int index) {
        String assetPath = "";
        String[] index_files;
        String assets_base = "Gallery206254/gallery_993836_683406_206254/";

        index_files = getResources().getStringArray(R.array.Gallery206254_photo_files);

        // The index must lie within the Gallery206254_photo_files array, or the lookup throws. An
        // empty entry yields "", which every caller treats as "no photo".
        if (!"".equals(index_files[index])) {
            assetPath = assets_base + index_files[index];
        } else {
            assetPath = "";
        }

        return assetPath;
    }

    /**
     * Sets the given photo as the wallpaper, either directly through WallpaperManager or through
     * an app chosen by the user.
     *
     * @param index Integer index of the photo to be set as wallpaper.
     */
    private void setWallpaper(int index) {
        String assetPath;

        if (!wallpaperEnabled)
            return;

        // Devices before Android 2.3 set the wallpaper directly using WallpaperManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (!WallpaperHelper.isChooserPreferred()) {
                assetPath = getPhotoAssetPath(index);
                if (assetPath == "")
                    return;

                try {
                    // The flag is set before setStream so that the ACTION_WALLPAPER_CHANGED
                    // broadcast triggered by the change finds it and shows the success toast. It
                    // is reset on failure so that no false success is reported.
                    wallpaperSetPending = true;
                    InputStream in = getResources().getAssets().open(assetPath);
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    manager.setStream(in);
                    in.close();
                    getActivityTitleForAnalytics();

                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

        // Chooser variant: let the user pick the app that sets the photo.
        if (wallpaperEnabled) {
            // Check whether the photo can be found at the desired index. This is a string or empty string.
            assetPath = getPhotoAssetPath(index);
            if (assetPath == "")
                return;

            // Need a string representing a File URI, this is a Uri object.
            Uri localUri = exportPhotoToPictures(index, wallpaperEnabled);
            if (localUri == null)
                return;

            File inputFile = new File(localUri.getPath());
            String filePath = inputFile.getAbsolutePath();

            // Need a content Uri that is backed by the media DB.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                    new String[] {filePath}, null);
            Uri contentUri = null;
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (inputFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null)
                cursor.close();

            // Check that the content URI works.
            if (contentUri == null)
                return;

            // Select all intents that can handle this content type, and give user the option to choose.
            Intent chooseIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            chooseIntent.setDataAndType(contentUri, "image/*");
            chooseIntent.putExtra("mimeType", "image/*");
            // These flags let the chosen app read and write the content Uri without holding
            // storage permission itself.
            chooseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent intent = Intent.createChooser(chooseIntent, getString(R.string.set_as_chooser_title));
            // NEW_TASK runs the chooser in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();

            // Attempt to start activity.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // This path is reached only when no app handles ACTION_ATTACH_DATA for images. The
                // photo is then either passed to the fallback handler or written straight through
                // WallpaperManager.
                if (WallpaperHelper.hasFallbackHandler())
                {
                    WallpaperHelper.runFallbackHandler(this);
                } else {
                    try {
                        // Check whether the photo can be found at the desired index.
                        if (assetPath == "")
                            return;
                        wallpaperSetPending = true;
                        InputStream in = getResources().getAssets().open(assetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(in);
                        in.close();

                        getActivityTitleForAnalytics();

                    } catch (IOException e2) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } catch (NullPointerException e2) {
                    }
                }
            }
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only wallpaper changes started from this activity produce the toast. Changes made
            // elsewhere arrive while the flag is false and are ignored.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    // Callback to handle a click event received from a thumbnail.
    @Override
    public final void onPhotoSelected(int id) {
        // Open the content activity for the selected photo.
        try {
            // The content activity is resolved by name. If it is absent, the click does nothing.
            Class<?> activityClass = Class.forName("com.fenralor.Reynmen.Gallery206254_Content");
            Intent intent = new Intent(this, activityClass);
            // CLEAR_TOP reuses an existing instance of the content activity in the stack instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", id);
            Navigator.startActivity(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    /* (non-Javadoc)
     * @see com.fenralor.Reynmen.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery206254_activity_title);
    }

    /* (non-Javadoc)
     * @see com.fenralor.Reynmen.AndromoActivity#getActivityTypeForAnalytics()
     */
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see com.fenralor.Reynmen.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.fenralor.Reynmen.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position, because onCreateContextMenu passes it as the
        // item id in menu.add. The group id selects the operation.
        final int position = item.getItemId();

        // return if not a valid item.
        if (position == -1)
            return super.onContextItemSelected(item);

        // Branch on specific operation, which is identified by the group Id.
        switch (item.getGroupId()) {
            case 1: // Wallpaper
                if (wallpaperEnabled) {
                    // This request code must match the case 2 in onRequestPermissionsResult.
                    // selectedPosition is stored because the permission result arrives later, in a
                    // separate callback.
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    int permissionCheck = ContextCompat.checkSelfPermission(Gallery206254.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED ) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request is made from the dialog only after the
                                            // user accepts the rationale. Cancel leaves the
                                            // wallpaper unset.
                                            ActivityCompat.requestPermissions(Gallery206254.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    } else {
                        // Permission already granted
                        setWallpaper(selectedPosition);
                    }
                }
                break;

            case 2: // Save
            	// The Save entry is never added to the menu, so this group performs no action.
            	break;
    
            case 3: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
    
                        String assetPath = getPhotoAssetPath(position);
                        if (assetPath == "")
                            return true;
                        // The photo is shared through the app's FileAssetProvider, with the asset
                        // path appended to the authority Uri. No file is exported to storage for
                        // this.
                        Uri imageUri = Uri.parse("content://com.fenralor.Reynmen.provider.FileAssetProvider/" + assetPath);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    }
    
                    // Attempt to start activity.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Return if no operation was found matching the groupId.
            default:
        	    return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register receiver to listen for wallpaper change broadcasts
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy. Both must stay in
        // matching lifecycle methods, or the receiver either leaks or is unregistered before it
        // was registered.
        registerReceiver(wallpaperReceiver, filter);

        // Initialize the ad placement.
        if (adPlacement == -1) {
            adPlacement = AdSlotProvider.getPlacement(this);
        }

        // Initialize the activity.
        setToolbarTitle(R.string.Gallery206254_activity_title);

        // Set up the content view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnail sizing aims for at least three columns and a whole number of columns that
            // fill the width. On 1000x1600, min(333, 533) gives 333; 1000/333 is 3, but 1000/333.0
            // is about 3.003, so the count is rounded up to 4 and each thumbnail is 1000/4 = 250.
            // On 1080x1920 the division is exact, so the result stays at 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // This rounds the integer division up: one column is added only when the exact ratio
            // has a remainder. In landscape 1920x1080 the ratio 1920/360 is about 5.33, so the
            // count becomes 6.
            columnCount += (double) display.getWidth()/thumbnailSize > columnCount ? 1 : 0;
            // The size is recomputed from the final column count so that the columns together span
            // the display width, apart from any leftover pixels from the integer division.
            thumbnailSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                        case LAYOUT_LIST:
                            layoutManager = new LinearLayoutManager(this);
                            break;
                        case LAYOUT_GRID:
                            layoutManager = new GridLayoutManager(this, columnCount);
                            break;
                        default:
                            layoutManager = new LinearLayoutManager(this);
                    }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutMode == LAYOUT_GRID)
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
            recyclerView.setAdapter(adapter);
        }

        // Set up the ad content slot.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, contentAdLayout);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up the broadcast receivers
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: { // Request permission for wallpaper operation
                // Check whether the permission was granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setWallpaper(selectedPosition);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.fenralor.Reynmen.AndromoActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private PhotoClickListener clickListener;

        Resources resources;

        String photoFiles[];
        int photoIndexArrayId = R.array.Gallery206254_photo_index_files;
        private final LayoutInflater inflater;
        private int thumbnailSize;

        private ImageCache imageCache = null;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            // Adapter positions are used as indexes into Gallery206254_photo_files by
            // getPhotoAssetPath. This thumbnail array must therefore keep the same order and
            // length as that array.
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
            if (holder != null && holder.thumbnail != null) {
                // Find the asset path at the index.
                String filePath = "Gallery206254/gallery_993836_683406_206254/" + photoFiles[index];
                // Create the callback
                ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, filePath);
                // Tag the thumbnail view with the file path to handle view recycling. Handled within
                // the ImageLoadCallback class.
                holder.thumbnail.setTag(filePath);
                // Get the thumbnail from the image cache.
                BitmapDrawable bitmap = imageCache.getDrawable(filePath, callback);
                // Set the thumbnail image
                if (bitmap != null) {
                    holder.thumbnail.setImageDrawable(bitmap);
                    // On a cache hit the image is already set, so the tag is cleared and no
                    // pending load can claim this view.
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView, thumbnailSize, clickListener);
        }

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private PhotoClickListener clickListener;
            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu is attached only when there is at least one action to offer.
                // Both flags are static and fixed when the class loads.
                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each cell is square, using the side length computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v)   {
                if (clickListener != null)    {
                    int position = getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final int position = getAdapterPosition();

                // Create the menu header
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                // Group Id 1: Wallpaper
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                // Group Id 3: Share
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }

    }
}
