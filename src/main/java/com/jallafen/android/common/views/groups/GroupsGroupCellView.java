/*
 * Shows one group as a list cell. setData takes the group from the "group" entry of the row map
 * and fills the image, name and description from it. setupUI inflates the layout, and the inflater
 * ties the @PIView fields and @PIMethod hooks to that layout. The cell's button reports taps
 * through the selection delegate, using the "tap" entry of whatever map setData last stored.
 */
package com.jallafen.android.common.views.groups;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class GroupsGroupCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "GroupsGroupCellView";

    @PIView private StateImageView mainImageView;
    @PIView private ImageView caretImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;

    private Group group;

    public GroupsGroupCellView(android.content.Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_groups_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView){
        // Tints the caret icon with the accessory color resource; getColor(int) reads it from this
        // view's resources.
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before any setData, or on rows whose map has no "tap" entry,
                // are dropped instead of being forwarded.
                if(data == null){
                    return;
                }
                Map tap = (Map)data.get("tap");
                if(tap == null){
                    return;
                }
                String type = (String)tap.get("type");
                String value = (String)tap.get("value");
                String action = (String)tap.get("action");

                // Action, type and value are passed on unchanged, and any of them is null if the
                // "tap" map lacks that key.
                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @Override
    public void setData(Map data) {
        // super.setData runs first, so the inherited data map that the click handler reads holds
        // this row's map.
        super.setData(data);
        this.group = (Group)data.get("group");
        updateMainUi();
    }

    private void updateMainUi(){
        updateImageUI();
        String name = group.getName();
        String description = group.getDescription();
        nameTextView.setText(name);
        descriptionTextView.setText(description);
    }

    private void updateImageUI(){
        String imageUrl = group.getImageUrl();
        mainImageView.setImage(imageUrl);
        // The dimension comes back in pixels as a float and the cast truncates it, so 63.75
        // becomes 63. The same number is used for width and height, so the image is loaded as a
        // square.
        int resize = (int)getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(resize, resize).load();
    }
}
