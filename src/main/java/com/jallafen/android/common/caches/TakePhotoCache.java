package com.jallafen.android.common.caches;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Path of the last photo taken by the camera screen; the photo itself stays in its file.
 */
public class TakePhotoCache extends SingleObjectCache<String> {
    private static TakePhotoCache cache;

    public static TakePhotoCache getSharedInstance() {
        if (cache == null) {
            cache = new TakePhotoCache();
        }
        return cache;
    }

    public TakePhotoCache() {
        super("takephoto");
    }

    public String getPhotoPath() {
        // The stored object is the path string itself.
        return getData();
    }

    /**
     * Decoded from the file on each call; null when no photo is stored or its file can't be read.
     */
    public Bitmap getBitMap() {
        String path = getPhotoPath();
        // Decoded at full size, with no sampling options.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
