/*
 * Runs the photo gallery screen under Robolectric: the thumbnail grid and photo screen, setting a
 * photo as wallpaper, the storage permission flow, and sharing a photo through FileAssetProvider.
 * SystemWallpaper shadows WallpaperManager.setStream to keep the bytes it receives, and
 * MediaStoreProvider is registered under the media store authority to record inserted file paths
 * and answer ids 1, 2, and so on in insert order. Each test calls openGallery first, which creates
 * the Host, the provider and the activity; pick then selects a context-menu item by photo index
 * and group. Exported wallpapers are checked byte for byte against the assets.
 */
package com.fenralor.Reynmen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The config applies the SystemWallpaper shadow to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.SystemWallpaper.class)
public class GalleryTest {
    /**
     * Asset folder of the photos; the names in the thumbnail and photo string arrays are relative
     * to it.
     */
    private static final String BASE = "Gallery206254/gallery_993836_683406_206254/";
    /**
     * A share URI is this prefix plus the asset path; FileAssetProvider drops the path's leading
     * "/" to get the asset name back.
     */
    private static final String PROVIDER = "content://com.fenralor.Reynmen.provider.FileAssetProvider/";

    /**
     * The system's wallpaper service: keeps the image it is given. (Robolectric's own ShadowWallpaperManager names
     * an SDK 36 class and can't load under SDK 35.)
     */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaper {
        /**
         * Static so a test can clear it and then read what the gallery passed in.
         */
        static byte[] image;

        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean backup, int which) throws Exception {
            // Reads the whole stream; the 1 returned is the new wallpaper's id.
            image = data.readAllBytes();
            return 1;
        }
    }

    /** The system's media store as this app (target SDK 28, legacy storage) sees it: files registered by path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A path's index plus 1 is its row id, matching the id insert returned.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
            // Treats the first selection argument as the file path and returns one row with its
            // id, or an empty cursor if it was never inserted.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Ids count from 1, so the first export gets id 1, as the wallpaper test expects.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Host host;
    private MediaStoreProvider media;
    private Gallery206254 gallery;

    private RecyclerView openGallery() {
        host = new Host();
        // Registered before the activity is built, so the gallery's media store calls reach this
        // provider.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        gallery = Robolectric.buildActivity(Gallery206254.class).setup().get();
        // Settling first lets the grid lay out its cells before callers read them.
        host.settle();
        return gallery.findViewById(R.id.recycler);
    }

    /** Long-presses the photo's cell and picks the context-menu item of the group. */
    private void pick(int photo, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(photo).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                gallery.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when the photo's menu has no item of the group.
        throw new AssertionError("no item of group " + group);
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = host.app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static File pictures(String name) {
        // Exports land in a Reynmen folder inside the public Pictures directory.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(pictures, "Reynmen/" + name);
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensThePhoto() throws Exception {
        RecyclerView grid = openGallery();
        String[] thumbs = gallery.getResources().getStringArray(R.array.Gallery206254_photo_index_files);
        // One cell per thumbnail name.
        assertEquals(thumbs.length, grid.getChildCount());
        ImageCache cache = ImageCache.getInstance(host.app);
        for (int i = 0; i < thumbs.length; i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.thumbnail);
            assertTrue(host.settleUntil(() -> thumb.getDrawable() != null, 5000));
            // The cell must show the very drawable ImageCache holds for that thumbnail, so the
            // screen shares the cache.
            assertSame(cache.getDrawable(BASE + thumbs[i], null), thumb.getDrawable());
        }

        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Gallery206254_Content.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the test builds it from the
        // recorded intent.
        Gallery206254_Content content = Robolectric.buildActivity(Gallery206254_Content.class, intent).setup().get();
        ImageView view = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(host.settleUntil(() -> view.getDrawable() != null, 5000));
        // Index 1 of the photo list matches the tapped cell 1.
        String second = gallery.getResources().getStringArray(R.array.Gallery206254_photo_files)[1];
        assertSame(cache.getDrawable(BASE + second, null), view.getDrawable());
    }

    @Test
    public void wallpaperIsExportedUnderAFreeNameThenOfferedOrSetDirectly() throws Exception {
        openGallery();
        // Granted up front so the export goes ahead without asking.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        byte[] photo = asset(BASE + "photo2.jpg");

        // Group 1 on cell 1 sets photo2.jpg, the second photo, as wallpaper.
        pick(1, 1);
        File first = pictures("wallpaper.jpg");
        assertArrayEquals(photo, Files.readAllBytes(first.toPath()));
        // The export was registered in the media store once, under its absolute path.
        assertEquals(Arrays.asList(first.getAbsolutePath()), media.paths);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The chooser points at the media store URI with id 1, the one the insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        // The app the user picked sets it: no toast of ours.
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        // The app picked by the user set the wallpaper, so the gallery shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // No app can take the photo: the gallery sets it itself, and says so once the system reports the change.
        shadowOf(host.app).checkActivities(true);
        SystemWallpaper.image = null;
        pick(1, 1);
        // wallpaper.jpg already exists, so the second export takes the next free name,
        // wallpaper1.jpg.
        assertArrayEquals(photo, Files.readAllBytes(pictures("wallpaper1.jpg").toPath()));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // The photo went straight to WallpaperManager, which the shadow recorded.
        assertArrayEquals(photo, SystemWallpaper.image);
        host.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        host.settle();
        // The toast comes only after the system's wallpaper-changed broadcast.
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWithoutPermissionAsksForItFirst() throws Exception {
        openGallery();
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(0, 1);
        // On the first request no reason dialog is shown; Android's own prompt is asked for
        // directly.
        assertNull(ShadowDialog.getLatestDialog());
        PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied result leaves no export behind.
        assertFalse(pictures("wallpaper.jpg").exists());

        // Refused once: Android wants the reason told first; OK asks again, and the grant sets the wallpaper.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                shadowOf(dialog).getMessage().toString());
        // While the dialog is open no new request has been made.
        assertSame(request, shadowOf(gallery).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // OK triggers a fresh request.
        assertNotSame(request, shadowOf(gallery).getLastRequestedPermission());
        request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Photo 0 is photo1.jpg; the grant finishes the export and offers the chooser.
        assertArrayEquals(asset(BASE + "photo1.jpg"), Files.readAllBytes(pictures("wallpaper.jpg").toPath()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void sharedPhotoIsReadThroughTheProvider() throws Exception {
        openGallery();
        // Group 3 on cell 2 shares photo3.jpg.
        pick(2, 3);
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + BASE + "photo3.jpg", uri.toString());
        ContentResolver resolver = host.app.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(asset(BASE + "photo3.jpg"), in.readAllBytes());
        }
        // The provider derives the type from the "jpg" extension.
        assertEquals("image/jpeg", resolver.getType(uri));
        Uri missing = Uri.parse(PROVIDER + BASE + "none.jpg");
        // A missing asset makes openFd fail, which the provider reports as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }
}
