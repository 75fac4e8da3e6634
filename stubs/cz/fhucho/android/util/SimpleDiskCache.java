// Stand-in for a small string disk cache, written here on the served DiskLruCache
// (com.jakewharton:disklrucache). Each entry keeps the string and, beside it, the serialized
// metadata map it was stored with.
package cz.fhucho.android.util;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SimpleDiskCache {

    private static final int VALUE_STRING = 0;
    private static final int VALUE_METADATA = 1;
    private static final int VALUE_COUNT = 2;

    private final File mDir;
    private final int mAppVersion;
    private final long mMaxSize;
    private DiskLruCache mDiskLruCache;

    private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
        mDir = dir;
        mAppVersion = appVersion;
        mMaxSize = maxSize;
        mDiskLruCache = DiskLruCache.open(dir, appVersion, VALUE_COUNT, maxSize);
    }

    /**
     * Opens the cache in dir. Entries written under another appVersion are dropped.
     */
    public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        // This stub lets a folder be opened again, unlike the real library, which throws for a
        // folder already in use.
        return new SimpleDiskCache(dir, appVersion, maxSize);
    }

    public synchronized boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = mDiskLruCache.get(toDiskKey(key));
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    /**
     * The stored string, or null when the key is not in the cache.
     */
    public synchronized StringEntry getString(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = mDiskLruCache.get(toDiskKey(key));
        if (snapshot == null) {
            return null;
        }
        try {
            // Only the string is returned here; the real StringEntry also carries the stored
            // metadata map.
            return new StringEntry(snapshot.getString(VALUE_STRING));
        } finally {
            snapshot.close();
        }
    }

    public synchronized void put(String key, String value, Map<String, Serializable> metadata) throws IOException {
        DiskLruCache.Editor editor = mDiskLruCache.edit(toDiskKey(key));
        if (editor == null) {
            throw new IOException("entry is being edited: " + key);
        }
        try {
            editor.set(VALUE_STRING, value);
            ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(VALUE_METADATA));
            try {
                out.writeObject(metadata != null ? new HashMap<String, Serializable>(metadata) : new HashMap<String, Serializable>());
            } finally {
                out.close();
            }
            editor.commit();
        } catch (IOException e) {
            editor.abort();
            throw e;
        } catch (RuntimeException e) {
            editor.abort();
            throw e;
        }
    }

    /**
     * Removes every entry and its files, leaving an empty cache open in the same folder.
     */
    public synchronized void clear() throws IOException {
        mDiskLruCache.delete();
        mDiskLruCache = DiskLruCache.open(mDir, mAppVersion, VALUE_COUNT, mMaxSize);
    }

    /**
     * DiskLruCache only takes keys of [a-z0-9_-]{1,64}, so any key is mapped to its MD5 in hex.
     */
    private static String toDiskKey(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class StringEntry {
        private final String mString;

        StringEntry(String string) {
            mString = string;
        }

        public String getString() {
            return mString;
        }
    }
}
