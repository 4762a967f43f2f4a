package com.fenralor.Reynmen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Lets other apps read the app's assets: content://&lt;authority&gt;/&lt;asset path&gt; serves that asset.
 * The assets are read only, so querying and changing them does nothing.
 */
public class FileAssetProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing to prepare; the asset manager is fetched from the context on each call.
        return true;
    }

    /**
     * Opens the asset named by the URI's path.
     *
     * @throws FileNotFoundException if there is no such asset (or it is stored compressed).
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = assetPath(uri);
        try {
            // openFd works only for assets stored uncompressed in the package. Any failure is
            // turned into FileNotFoundException, the exception a ContentResolver caller expects
            // for a missing file.
            return getContext().getAssets().openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
    }

    /**
     * @return The MIME type matching the extension of the URI's path, or null if unknown.
     */
    @Override
    public String getType(Uri uri) {
        String path = assetPath(uri);
        // If there is no dot, lastIndexOf gives -1, so the whole path is used as the extension.
        // Locale.ROOT keeps lower-casing the same in every locale, e.g. "photo3.JPG" gives "jpg".
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The assets are read-only, so no rows are ever listed or changed.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * @return The URI's path without its leading "/", which is the asset path.
     */
    private static String assetPath(Uri uri) {
        String path = uri.getPath();
        // Asset paths are relative: "/Gallery206254/x.jpg" becomes "Gallery206254/x.jpg". A null
        // path is passed through as is.
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }
}
