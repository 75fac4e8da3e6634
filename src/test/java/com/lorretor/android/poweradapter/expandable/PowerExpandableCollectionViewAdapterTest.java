/*
 * Checks an expandable adapter backed by a LinkedHashMap of weeks to days. Groups appear in the
 * map's insertion order and start collapsed, and expanding a group adds its children below it.
 * WeeksAdapter sets row texts that show the expanded state and mark the last child, so one list of
 * texts captures both order and state.
 */
package com.lorretor.android.poweradapter.expandable;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.lorretor.android.poweradapter.TextRowView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerExpandableCollectionViewAdapterTest {

    static class WeeksAdapter extends PowerExpandableCollectionViewAdapter<LinkedHashMap<Integer, Set<String>>, Set<String>, Integer, String, TextRowView, TextRowView> {
        WeeksAdapter() {
            super(TextRowView.class, TextRowView.class);
            // The map is set on the inherited mMap field and filled with week 2 before week 1. The
            // LinkedHashMap and LinkedHashSet keep that order, which the expected texts depend on.
            mMap = new LinkedHashMap<>();
            mMap.put(2, new LinkedHashSet<>(Arrays.asList("run", "swim")));
            mMap.put(1, new LinkedHashSet<>(Arrays.asList("rest")));
        }

        @Override
        public void setGroupViewData(int groupPosition, TextRowView view, Integer week, boolean isExpanded) {
            // Adds " -" for an expanded group and " +" for a collapsed one.
            view.setText("Week " + week + (isExpanded ? " -" : " +"));
        }

        @Override
        public void setChildViewData(int groupPosition, int childPosition, TextRowView view, String day, boolean isLastChild) {
            // Only the last child of a group gets a trailing period.
            view.setText(day + (isLastChild ? "." : ""));
        }
    }

    @Test
    public void groupsFollowTheMapOrderAndShowTheirChildrenWhenExpanded() {
        ExpandableListView list = new ExpandableListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new WeeksAdapter());
        assertEquals(Arrays.asList("Week 2 +", "Week 1 +"), TextRowView.shownTexts(list));

        // Group 0 is week 2, so "run" and "swim." appear between the two headers, with "swim."
        // last in its group.
        list.expandGroup(0);
        List<String> shown = TextRowView.shownTexts(list);
        assertEquals(Arrays.asList("Week 2 -", "run", "swim.", "Week 1 +"), shown);
    }
}
