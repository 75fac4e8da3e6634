/*
 * Holds a single editable text field for a workout's name, inflated from its layout. setName
 * writes the field and getName reads back what the user typed.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class LogWorkoutEditNameCellView extends ItemView
{
    private static final String TAG = "LogWorkoutEditNameCellView";

    public LogWorkoutEditNameCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate)
    {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_edit_name_cell);
    }

    @PIView @SuppressWarnings("unused")
    private EditText textEditView;

    public void setName(String name)
    {
        textEditView.setText(name);
    }

    public String getName()
    {
        // Concatenating with "" turns the field's Editable text into a String.
        return "" + textEditView.getText();
    }
}
