/*
 * Content provider that serves files from the app's cache directory by name through content URIs
 * under AUTHORITY. openFile matches a single-segment path, reduces it to a bare file name and
 * opens that file read-only, whatever mode is requested. Query, type, insert, delete and update do
 * nothing and return null or 0.
 */
package se.jalnobex.espressolog.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provides read-only access to files in the app's cache directory.
 * Only the last path segment of the uri is used as the file name.
 */
public class CachedFileProvider extends ContentProvider {

    /**
     * Must equal the authority declared for this provider in the manifest, or URIs built with it
     * will not reach this provider.
     */
    public static final String AUTHORITY = "se.jalnobex.espressolog.android.provider.CachedFile";
    private static final String TAG = "CachedFileProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "*" pattern matches exactly one path segment of any text. A path of just shot.png
        // yields code 1, while a deeper path such as a/b matches nothing and is rejected in
        // openFile.
        uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
            case 1: {
                String fileName = uri.getLastPathSegment();
                if (fileName != null) {
                    // keep only the name so the path cannot leave the cache directory
                    fileName = new File(fileName).getName();
                }
                // Builds cacheDir/name, so a last segment of shot.png opens shot.png directly
                // inside the cache directory. A missing file makes the open below throw
                // FileNotFoundException to the client.
                String fileLocation = getContext().getCacheDir() + File.separator + fileName;
                Log.v(TAG, "/FILE /LOCATION " + fileLocation);
                return ParcelFileDescriptor.open(new File(fileLocation), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            default:
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No cursor is returned, so clients cannot query file metadata through this provider.
        return null;
    }


    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported, so clients have to infer the type themselves.
        return null;
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
