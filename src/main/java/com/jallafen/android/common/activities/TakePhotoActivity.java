package com.jallafen.android.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jallafen.android.common.caches.TakePhotoCache;
import com.lorretor.android.camera.CameraActivity;

/**
 * Camera screen for the profile picture. The photo taken is kept in TakePhotoCache, which the
 * caller reads when the screen returns; a cancelled camera leaves the cache empty.
 */
public class TakePhotoActivity extends CameraActivity {

    private static final String PHOTO_NAME = "profile_photo.jpg";

    public static Intent getCameraIntent(Activity activity) {
        Intent intent = new Intent(activity, TakePhotoActivity.class);
        intent.putExtra(EXTRA_PHOTO_NAME, PHOTO_NAME);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An earlier photo must not pass for this one.
        if (savedInstanceState == null) TakePhotoCache.getSharedInstance().erase();
    }

    @Override
    public void pictureTaken(byte[] data) {
        super.pictureTaken(data);
        // The photo field is read after super has handled the data. A missing or empty file leaves
        // the cache erased, which the caller reads as cancelled.
        if (photo != null && photo.length() > 0) {
            TakePhotoCache.getSharedInstance().setData(photo.getAbsolutePath());
        }
    }
}
