/*
 * Checks that PowerPagerAdapter creates a TextRowView page for each list object it builds and
 * shows the object's text. After the looper idles, the pages the pager has built are read back
 * through TextRowView.shownTexts.
 */
package com.lorretor.android.poweradapter.pager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lorretor.android.poweradapter.TextRowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerPagerAdapterTest {

    @Test
    public void pagesShowTheirObjects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        // The type arguments are the list type, its element type and the page view class.
        PowerPagerAdapter<List<String>, String, TextRowView> adapter =
                new PowerPagerAdapter<>(TextRowView.class, new ArrayList<>(Arrays.asList("mon", "tue", "wed")));
        pager.setAdapter(adapter);
        // Runs pending work on the main looper so the pager populates its pages before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The current page and its neighbour are built.
        assertEquals(Arrays.asList("mon", "tue"), TextRowView.shownTexts(pager));
    }
}
