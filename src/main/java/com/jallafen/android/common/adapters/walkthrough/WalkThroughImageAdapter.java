/*
 * Serves four fixed walkthrough pages to a ViewPager. Each page is built from a layout when the
 * pager asks for it and removed when the pager releases it, and the page view itself is the key
 * object the pager tracks.
 */
package com.jallafen.android.common.adapters.walkthrough;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;

/**
 * Pages of the splash walkthrough: one image with its caption per page.
 */
public class WalkThroughImageAdapter extends PagerAdapter {

    private static final int[] IMAGES = {
            R.drawable.walkthrough_1,
            R.drawable.walkthrough_2,
            R.drawable.walkthrough_3,
            R.drawable.walkthrough_4
    };

    /**
     * Read by the same index as IMAGES, and only IMAGES sets the page count, so both arrays must
     * stay the same length.
     */
    private static final int[] CAPTIONS = {
            R.string.walkthrough_1,
            R.string.walkthrough_2,
            R.string.walkthrough_3,
            R.string.walkthrough_4
    };

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and then added explicitly, so the returned object is
        // the page itself, which isViewFromObject matches by identity.
        View page = LayoutInflater.from(container.getContext())
                                  .inflate(R.layout.view_walkthrough_page, container, false);
        ((ImageView) page.findViewById(R.id.walkthroughImageView)).setImageResource(IMAGES[position]);
        ((TextView) page.findViewById(R.id.walkthroughTextView)).setText(CAPTIONS[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
