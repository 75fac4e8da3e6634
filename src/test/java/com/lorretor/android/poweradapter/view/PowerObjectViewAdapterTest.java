/*
 * Checks list-backed adapters. PowerObjectViewAdapter shows one TextRowView per list object, and
 * its rows follow insertObject and removeObject. PowerObjectMultiViewAdapter picks the row view
 * class from the view type of each row. Each check lays the list out again through
 * TextRowView.shownTexts and compares the row texts in order.
 */
package com.lorretor.android.poweradapter.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorretor.android.poweradapter.TextRowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerObjectViewAdapterTest {

    /**
     * A second row class, so the test can tell by class which view each row got.
     */
    public static class HeaderRowView extends TextView {
        public HeaderRowView(Context context) {
            super(context);
        }
    }

    static class ExerciseAdapter extends PowerObjectViewAdapter<List<String>, String, TextRowView> {
        ExerciseAdapter(List<String> objects) {
            super(TextRowView.class);
            setObjects(objects);
        }
    }

    static class SectionAdapter extends PowerObjectMultiViewAdapter<List<String>, String> {
        SectionAdapter(List<String> objects) {
            // The view classes follow the view type numbers: type 0 uses TextRowView and type 1
            // uses HeaderRowView.
            super(objects, TextRowView.class, HeaderRowView.class);
        }

        @Override
        public int getItemViewType(int position) {
            // An item starting with "#" is a header, type 1; every other item is type 0.
            return getItem(position).startsWith("#") ? 1 : 0;
        }

        /**
         * Writes "type:item" so the expected texts show the type each row was given.
         */
        @Override
        protected <VIEW_CLASS extends View> void setViewData(VIEW_CLASS viewToSet, int position, int type) {
            ((TextView) viewToSet).setText(type + ":" + getItem(position));
        }
    }

    @Test
    public void rowsShowTheListObjectsAndFollowItsChanges() {
        ExerciseAdapter adapter = new ExerciseAdapter(new ArrayList<>(Arrays.asList("squat", "press")));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        assertEquals(Arrays.asList("squat", "press"), TextRowView.shownTexts(list));

        // Inserting at 1 gives ["squat", "row", "press"], and removing "squat" then leaves ["row",
        // "press"].
        adapter.insertObject("row", 1);
        adapter.removeObject("squat");
        assertEquals(Arrays.asList("row", "press"), TextRowView.shownTexts(list));
    }

    @Test
    public void multiViewRowsUseTheViewClassOfTheirType() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Arrays.asList gives a fixed-size list, which is enough here because this test never
        // changes the list.
        list.setAdapter(new SectionAdapter(Arrays.asList("#legs", "squat")));

        assertEquals(Arrays.asList("1:#legs", "0:squat"), TextRowView.shownTexts(list));
        assertEquals(HeaderRowView.class, list.getChildAt(0).getClass());
        assertEquals(TextRowView.class, list.getChildAt(1).getClass());
    }
}
