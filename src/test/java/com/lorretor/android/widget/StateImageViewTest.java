/*
 * Robolectric test that StateImageView inflates a layout with an ImageView and a ProgressBar. The
 * progress bar shows once an image URL is set and hides when a bitmap is set directly, after which
 * the ImageView draws that same bitmap.
 */
package com.lorretor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateImageViewTest {

    @Test
    public void inflatesThePinnedLayoutAndShowsProgressThenTheImage() {
        StateImageView view = new StateImageView(RuntimeEnvironment.getApplication());
        ImageView image = view.findViewById(com.lorretor.android.stateimageview.R.id.imageView);
        ProgressBar progress = view.findViewById(com.lorretor.android.stateimageview.R.id.progressBar);
        assertNotNull(image);
        assertNotNull(progress);

        // No server runs at this address; the test checks only the loading state that setImage
        // sets.
        view.setImage("http://127.0.0.1:1/picture.png");
        assertEquals(View.VISIBLE, progress.getVisibility());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(bitmap);
        assertEquals(View.GONE, progress.getVisibility());
        assertSame(bitmap, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
    }
}
