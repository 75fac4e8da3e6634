/*
 * Serves files through content URIs whose text after the app's authority is a file path, and
 * reports every type as PDF. getURI and getURIString build such URIs from the package name, while
 * openFile and openAssetFile strip that same prefix back off, so both sides depend on one shared
 * format. Local paths are served only when their canonical form lies under the app's files
 * directory. openAssetFile also maps http-prefixed paths to a path from FileUtils, and falls back
 * to the asset manager when opening fails.
 */
package com.jallafen.android.common.providers;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.activeandroid.content.ContentProvider;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFProvider extends ContentProvider {

    public static String getURIString(String path) {
        return "content://" + Application.getInstance().getPackageName() + "/" + path;
    }

    public static Uri getURI(String path) {
        return Uri.parse(getURIString(path));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // Plain text removal of the getURIString prefix; a URI of another authority keeps its
        // scheme, becomes a path like "/content:/…", and fails the files-directory check.
        String path = uri.toString().replace("content://" + Application.getInstance().getPackageName() + "/", "");

        if (path == null) {
            throw new IllegalArgumentException("Not a Path");
        }

        // The paths are absolute; the platform folds the "//" after the authority of an incoming
        // URI into one slash, so the path may arrive without its leading one.
        File f = new File("/", path);
        // Canonical form resolves ".." and symbolic links, so a path that climbs out of the files
        // directory is refused with FileNotFoundException.
        if (!isInFilesDir(f)) {
            throw new FileNotFoundException(path);
        }
        int m;

        // Maps "r" to read-only, "rw" to read-write and "rwt" to read-write with truncation; any
        // other mode string, "w" included, throws IllegalArgumentException.
        if ("r".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("rw".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_WRITE;
        } else if ("rwt".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode");
        }

        return (ParcelFileDescriptor.open(f, m));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.toString().replace("content://" + Application.getInstance().getPackageName() + "/", "");
        AssetFileDescriptor afd = null;

        // An http-prefixed path is replaced by the path FileUtils.createFilePathWithCRC returns,
        // which is then opened as a file.
        boolean remote = path.startsWith("http");
        if(remote) {
            path = FileUtils.createFilePathWithCRC(getContext(), path, 128);
        }

        try {

            File file = new File("/", path);
            // Paths derived from a remote URL skip the files-directory check.
            if (!remote && !isInFilesDir(file)) {
                throw new FileNotFoundException(path);
            }

            // Offset 0 and UNKNOWN_LENGTH expose the whole file.
            afd = new AssetFileDescriptor(
                    ParcelFileDescriptor.open(
                            file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);

        } catch (Throwable t) {

            // Any failure above, including the files-directory refusal, retries the same path as
            // an asset name; if that also fails, null is returned.
            try {
                afd = Application.getInstance().getAssets().openFd(path);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
            t.printStackTrace();

        }

        return afd;

    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports "application/pdf" regardless of its path.
        return "application/pdf";
    }

    /**
     * The trailing separator keeps a sibling such as "files2/a.pdf" from matching the "files"
     * prefix; a path whose canonical form can't be computed is refused.
     */
    private static boolean isInFilesDir(File file) {
        try {
            String base = Application.getInstance().getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
