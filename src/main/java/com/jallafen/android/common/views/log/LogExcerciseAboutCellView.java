/*
 * Shows one exercise as the header cell of a logged workout block. setData pulls the block form
 * and the exercise out of the row map, then draws the name, the thumbnail and a colored block
 * label from them. The label's color and visibility follow the block form, and the name's top
 * margin shifts to match whether the label is shown. The cell's button reports a "view" selection
 * with this exercise's id to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class LogExcerciseAboutCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseAboutCellView";

    @PIView private StateImageView mainImageView;
    @PIView private TextView nameTextView;
    @PIView private TextView blockTitleLabelView;
    private Exercise exercise;
    private UserWorkoutBlockForm blockForm;

    public LogExcerciseAboutCellView(Context context,
                                     ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_about_cell);
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        // The id is sent as text by joining it to an empty string, so id 42 becomes "42". The
        // exercise is read at click time, so it is the one from the latest setData.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // link to exercise
                notifySelectionDelegate("view", "exercise", "" + exercise.getExerciseId());
            }
        });
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        // updateMainUi reads both objects directly, so the row map is expected to carry both
        // "blockForm" and "exercise".
        this.blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        this.exercise = (Exercise)data.get("exercise");
        updateMainUi();
    }

    private void updateMainUi() {
        nameTextView.setText(exercise.getName());
        // A null or empty thumbnail falls back to the bundled small default image. Either way each
        // call sets an image, replacing whatever an earlier row left in a reused view.
        if(StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            mainImageView.setImage(exercise.getThumbnail()).load();
        }
        else{
            mainImageView.setImage(R.drawable.default_image_sm).load();
        }
        updateBlockTypeUi();
    }

    private void updateBlockTypeUi(){
        String normalColor = "#BBBBBB";
        String backgroundColor = normalColor;
        // The comparison is exact and case sensitive: only "superset" and "circuit" get their own
        // colors, and any other type, such as "Superset", keeps the default color.
        if(blockForm.getBlockType().equals("superset")){
            backgroundColor = "#6ED0E4";
        }
        else if(blockForm.getBlockType().equals("circuit")){
            backgroundColor = "#95B537";
        }
        blockTitleLabelView.setBackgroundColor(Color.parseColor(backgroundColor));
        // With a summary, the label is shown and the name gets a top margin of 0. With an empty
        // summary, the label is hidden with GONE so it takes no space, and the name gets a 12 px
        // top margin instead. setMargins takes raw pixels.
        if(blockForm.blockSummary().length() > 0) {
            blockTitleLabelView.setText(blockForm.blockSummary());
            blockTitleLabelView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nameTextView.getLayoutParams();
            params.setMargins(4, 0, 10, 0);
            nameTextView.setLayoutParams(params);
        }
        else{
            blockTitleLabelView.setText("");
            blockTitleLabelView.setVisibility(GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nameTextView.getLayoutParams();
            params.setMargins(4, 12, 10, 0);
            nameTextView.setLayoutParams(params);
        }
    }

}
