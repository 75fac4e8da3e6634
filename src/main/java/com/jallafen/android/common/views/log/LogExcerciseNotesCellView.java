/*
 * Shows free-text notes. setData stores the row map and copies its "notes" string into the single
 * text view, overwriting whatever a reused cell showed before. setupUI supplies the layout, and
 * the inflater binds the label.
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

public class LogExcerciseNotesCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseNotesCellView";

    @PIView private TextView notesTextView;

    public LogExcerciseNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_notes_cell);
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        updateUi();
    }

    private void updateUi(){
        String str = (String) data.get("notes");
        notesTextView.setText(str);
    }

}
