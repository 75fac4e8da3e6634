package com.lorretor.android.poweradapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorretor.android.poweradapter.setter.IPowerCursorViewSetter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Row for the adapter tests: shows its object, or the cursor's "name" column.
 */
public class TextRowView extends TextView implements IPowerViewSetter<Object>, IPowerCursorViewSetter {

    public TextRowView(Context context) {
        super(context);
    }

    @Override
    public void setObject(Object object) {
        setText(String.valueOf(object));
    }

    @Override
    public void setCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws if the cursor has no "name" column.
        setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    }

    /**
     * Lays the list out on a 480x800 screen and returns the texts of its rows.
     */
    public static List<String> shownTexts(ViewGroup list) {
        // List views add their row children only during layout, so the list is measured and laid
        // out exactly first. Only rows that fit in 800 px become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child is expected to be a TextView.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
