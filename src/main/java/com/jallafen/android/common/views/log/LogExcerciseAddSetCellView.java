/*
 * A cell with one add button and no data of its own. Each click sends the fixed strings "pressed",
 * "button", "add" to the selection delegate, so the receiver can tell this cell apart only by
 * those strings. setupUI inflates the layout, and the inflater's @PIMethod hook attaches the click
 * listener.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;

public class LogExcerciseAddSetCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseAddSetCellView";

    public LogExcerciseAddSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_add_set_cell);
    }

    @PIMethod
    private void setupAddButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySelectionDelegate("pressed", "button", "add");
            }
        });
    }

}
