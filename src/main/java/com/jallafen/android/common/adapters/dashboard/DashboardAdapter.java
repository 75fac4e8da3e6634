/*
 * Backs an action-bar spinner with three fixed positions: the closed view always shows the month
 * and year held here, and each drop-down row shows the tab name at its position in
 * R.array.dashboard_tabs. setMonthYear is the only way the title changes, and it tells the spinner
 * to redraw.
 */
package com.jallafen.android.common.adapters.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.DateUtils;

/**
 * The action bar's navigation list of the dashboard: the closed list shows the month and year in
 * view, the open list the day, calendar and list tabs in the order DashboardParentFragment numbers
 * them.
 */
public class DashboardAdapter extends BaseAdapter implements SpinnerAdapter {
    private int mMonth;
    private int mYear;

    public DashboardAdapter(int month, int year) {
        mMonth = month;
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getYear() {
        return mYear;
    }

    public void setMonthYear(int month, int year) {
        mMonth = month;
        mYear = year;
        // getView reads the title on every call, so this notification is what makes the closed
        // spinner show the new month.
        notifyDataSetChanged();
    }

    public String getTitle() {
        return DateUtils.getMonthYearString(mMonth, mYear);
    }

    @Override
    public int getCount() {
        // Fixed at three; R.array.dashboard_tabs must have at least three entries, because
        // getTabName indexes it directly by position.
        return 3;
    }

    @Override
    public Integer getItem(int position) {
        // The item is just its position, which is also the tab number.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String getTabName(ViewGroup parent, int position) {
        return parent.getResources().getStringArray(R.array.dashboard_tabs)[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dashboard_navigation_title, parent, false));
        // Every position gets the same month-year title, so the closed spinner reads the same
        // whichever tab is selected.
        view.setText(getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.view_dashboard_navigation_item, parent, false));
        view.setText(getTabName(parent, position));
        return view;
    }
}
