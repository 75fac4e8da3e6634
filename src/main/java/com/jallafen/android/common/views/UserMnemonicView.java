/*
 * Inflates a horizontal image-and-name row and fills it from either a User or a Client. Both
 * setters reduce their model to a name and an image URL and pass them to one private method, so a
 * null model and empty fields end the same way. A background already set by the layout attributes
 * is kept; only a view without one gets the default color.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.models.User;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

/**
 * Banner over a screen that shows another person's data (a trainer's client): their picture and
 * name. Without a user it shows the placeholder picture and no name.
 */
public class UserMnemonicView extends LinearLayout {

    @PIView
    private StateImageView userMnemonicImageView;

    @PIView
    private TextView userMnemonicNameView;

    public UserMnemonicView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserMnemonicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserMnemonicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_user_mnemonic);
        // The super constructor has already applied any background given in XML, so this only
        // fills in the default for views that have none.
        if (getBackground() == null) {
            setBackgroundResource(R.color.user_mnemonic_background);
        }
    }

    public void setUser(User user) {
        if (user == null) {
            show(null, null);
            return;
        }
        show(user.getDisplayName(), user.getImageUrl());
    }

    public void setClient(Client client) {
        if (client == null) {
            show(null, null);
            return;
        }
        show(client.displayName(), client.getImageUrl());
    }

    private void show(String name, String imageUrl) {
        // A null or empty name clears the text instead of showing the formatted label with no name
        // in it.
        userMnemonicNameView.setText(StringUtils.stringNotNullOrEmpty(name) ? getResources().getString(R.string.user_mnemonic_viewing, name) : "");

        // Only the image source is chosen here; the chained call below sets the size, placeholder
        // and error picture and starts the load, so a URL that fails to load also ends on the
        // placeholder.
        if (StringUtils.stringNotNullOrEmpty(imageUrl)) {
            userMnemonicImageView.setImage(imageUrl);
        } else {
            userMnemonicImageView.setImage(R.drawable.user_mnemonic_placeholder);
        }
        // getDimension returns pixels as a float, and the cast drops the fraction, so 48.75
        // becomes 48; the same value is used for width and height.
        int size = (int) getResources().getDimension(R.dimen.user_mnemonic_image_size);
        userMnemonicImageView.resize(size, size)
                .setPlaceHolder(R.drawable.user_mnemonic_placeholder)
                .setError(R.drawable.user_mnemonic_placeholder)
                .load();
    }
}
