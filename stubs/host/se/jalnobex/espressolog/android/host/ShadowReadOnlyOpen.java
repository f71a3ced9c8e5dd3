/*
 * Host correction, not app code: Robolectric's ShadowLinux.open picks the file mode from the
 * permission bits instead of the open flags, so a read-only open (as BitmapFactory.decodeFile
 * makes) of a missing file creates it empty. Android fails such an open with ENOENT; this shadow
 * opens read-only opens read-only.
 */
package se.jalnobex.espressolog.android.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Opens files that are opened for reading only as Android does: a missing file is an error.
 * src/test/resources/robolectric.properties installs it for every test (a shadow given to one test
 * class only would give that class a sandbox of its own, where native graphics do not load).
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowReadOnlyOpen extends ShadowLinux {

    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
            return super.open(path, flags, mode);
        }
        try {
            return new RandomAccessFile(path, "r").getFD();
        } catch (FileNotFoundException e) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }
}
