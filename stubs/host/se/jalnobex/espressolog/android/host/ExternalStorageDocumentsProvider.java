/*
 * Stand-in for the device's shared-storage documents provider (the system's
 * com.android.externalstorage.documents, behind the file picker), which Robolectric does not run.
 * It plays the system's part beside the app: a picked file of the shared storage is handed to the
 * app as a document URI, which the app opens through it.
 */
package se.jalnobex.espressolog.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of the shared storage by document id "primary:<path below the storage root>".
 * Register it with Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class,
 * ExternalStorageDocumentsProvider.AUTHORITY).
 */
public class ExternalStorageDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String ROOT = "primary:";

    /** The URI by which the file picker hands a file of the shared storage to an app. */
    public static Uri documentUri(File file) {
        String root = storageRoot().getAbsolutePath() + "/";
        String path = file.getAbsolutePath();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException(file + " is not on the shared storage");
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT + path.substring(root.length()));
    }

    /** The shared storage's root: the folder that holds the public Documents folder. */
    private static File storageRoot() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                .getParentFile();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        if (!documentId.startsWith(ROOT)) {
            throw new FileNotFoundException("no document " + uri);
        }
        File file = new File(storageRoot(), documentId.substring(ROOT.length()));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
