/*
 * A pressable grid tile showing a ProfileItem: title and detail text, and a picture loaded through
 * StateImageView. setProfileItem stores the item and fills the texts, setImageDimens fixes the
 * picture's size, and both end in loadImage. So the two calls can come in either order, and each
 * loads the picture again with whatever is known so far.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateLinearLayout;
import com.lorretor.android.widget.StateImageView;

/**
 * Tile of the profile grid: a picture over the tile's title and a line of detail.
 */
public class ProfileItemCell extends PressStateLinearLayout {

    /**
     * What a tile shows. The title also tells which tile was tapped.
     */
    public static class ProfileItem {
        private final String title;
        private final String detail;
        private final String imageUrl;
        /**
         * Local drawable shown when there is no URL, and used as placeholder and error image.
         */
        private final int imageResource;

        public ProfileItem(String title, String detail, String imageUrl, int imageResource) {
            this.title = title;
            this.detail = detail;
            this.imageUrl = imageUrl;
            this.imageResource = imageResource;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getImageResource() {
            return imageResource;
        }
    }

    @PIView
    private StateImageView profileItemImageView;

    @PIView
    private TextView profileItemTitleView;

    @PIView
    private TextView profileItemDetailView;

    /**
     * Null until setProfileItem; loadImage does nothing while it is null.
     */
    private ProfileItem mProfileItem;
    /**
     * Zero until setImageDimens; loadImage only asks for a crop once both sides are positive.
     */
    private int mImageWidth;
    private int mImageHeight;

    public ProfileItemCell(Context context) {
        super(context);
        setupUI(context);
    }

    public ProfileItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(android.R.color.white);
        PowerInflater.inflate(this, context, R.layout.view_profile_item_cell);
    }

    public ProfileItem getProfileItem() {
        return mProfileItem;
    }

    public void setProfileItem(ProfileItem item) {
        mProfileItem = item;
        profileItemTitleView.setText(item.getTitle());
        profileItemDetailView.setText(item.getDetail());
        loadImage();
    }

    /**
     * Sizes the picture in pixels and loads it again at that size.
     */
    public void setImageDimens(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        // Edits the existing layout params and sets them back, which requests a new layout at the
        // new size.
        ViewGroup.LayoutParams params = profileItemImageView.getLayoutParams();
        params.width = width;
        params.height = height;
        profileItemImageView.setLayoutParams(params);
        loadImage();
    }

    private void loadImage() {
        if (mProfileItem == null) return;
        // When the URL passes StringUtils' check it is loaded, otherwise the drawable is shown
        // directly.
        if (StringUtils.stringNotNullOrEmpty(mProfileItem.getImageUrl())) profileItemImageView.setImage(mProfileItem.getImageUrl());
        else profileItemImageView.setImage(mProfileItem.getImageResource());
        // The same drawable stands in while the URL loads and if it fails.
        profileItemImageView.setPlaceHolder(mProfileItem.getImageResource()).setError(mProfileItem.getImageResource());
        // E.g. after setImageDimens(200, 150) the picture is cropped to 200 by 150; before that
        // call, or with a zero side, no crop is asked for.
        if (mImageWidth > 0 && mImageHeight > 0) profileItemImageView.setCenterCrop(mImageWidth, mImageHeight);
        profileItemImageView.load();
    }
}
