/*
 * A prompt cell that always shows the same fixed instruction about choosing an alternate exercise.
 * setData stores the row map through the superclass but reads nothing from it. The layout is
 * inflated in setupUI, and the inflater binds the prompt label.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseAltPromptCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseAltPromptCellView";

    @PIView private TextView promptTextView;

    public LogExcerciseAltPromptCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_prompt_cell);
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        updateUi();
    }

    private void updateUi(){
        // The text is set again on every setData, so a reused view is also reset to the prompt.
        promptTextView.setText("Replace current exercise with an alternate below.");
    }
}
