/*
 * Turns an exercise's steps, tips and variations into expandable groups, in that order. Each list
 * is trimmed and stripped of blank entries at construction, and a list left empty gets no group.
 * Group views are header views titled from string resources, and child views are padded text rows,
 * with numbers only for steps.
 */
package com.jallafen.android.common.adapters.exercise;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.HeaderView;
import com.lorretor.android.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The text sections of an exercise's page: its steps (numbered), tips and variations, each an
 * expandable group. Sections the exercise has no entries for are left out.
 */
public class ExerciseDetailsAdapter extends BaseExpandableListAdapter {

    /**
     * Parallel lists: index i of each describes the same group, and addSection appends to all
     * three together or to none.
     */
    private List<Integer> mTitles = new ArrayList<>();
    private List<List<String>> mSections = new ArrayList<>();
    private List<Boolean> mNumbered = new ArrayList<>();

    public ExerciseDetailsAdapter(Exercise exercise) {
        addSection(R.string.exercise_steps, exercise.getSteps(), true);
        addSection(R.string.exercise_tips, exercise.getTips(), false);
        addSection(R.string.exercise_variations, exercise.getVariations(), false);
    }

    /**
     * Example: entries [" Keep back straight ", "", null] keep one line, "Keep back straight";
     * null entries and entries that are only whitespace are dropped.
     */
    private void addSection(int title, List<String> entries, boolean numbered) {
        List<String> lines = new ArrayList<>();
        if (entries != null) {
            for (String entry : entries) {
                if (entry != null && entry.trim().length() > 0) {
                    lines.add(entry.trim());
                }
            }
        }
        // An empty section adds no group, so later sections move up: with no tips, variations
        // becomes group 1.
        if (lines.isEmpty()) {
            return;
        }
        mTitles.add(title);
        mSections.add(lines);
        mNumbered.add(numbered);
    }

    @Override
    public int getGroupCount() {
        return mSections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mSections.get(groupPosition).size();
    }

    /**
     * The group is a string resource id, resolved to text in getGroupView.
     */
    @Override
    public Integer getGroup(int groupPosition) {
        return mTitles.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mSections.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within a group, so they repeat across groups; hasStableIds
        // reports false to match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderView headerView = convertView instanceof HeaderView ? (HeaderView) convertView : new HeaderView(parent.getContext());
        headerView.setGroupMode(isExpanded, parent.getContext().getString(getGroup(groupPosition)));
        headerView.setBackgroundResource(R.color.section_header_light_color);
        return headerView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : createChildView(parent.getContext());
        String text = getChild(groupPosition, childPosition);
        // Steps are done in order, so they carry their number; tips and variations do not.
        textView.setText(mNumbered.get(groupPosition) ? (childPosition + 1) + ". " + text : text);
        return textView;
    }

    private TextView createChildView(Context context) {
        TextView textView = new TextView(context);
        // 12 dp converted to pixels for the current screen; the top and bottom padding get half of
        // it.
        int padding = DeviceInfo.dip(12, context);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setTextColor(context.getResources().getColor(R.color.exercise_detail_grey));
        textView.setTextSize(15);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return textView;
    }
}
