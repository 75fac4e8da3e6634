/*
 * Shows one month as a single-column GridLayout: a title row, then rows of seven day cells
 * produced by a CalendarAdapter. setMonth moves the adapter to a day, takes the month from the
 * adapter's start day and applies the selection, which marks cells from other months differently.
 * Cell clicks go to the outside listener and, for days outside the shown month, also to the
 * different-month listener with that day's month number. Dividers between rows and columns are
 * drawn over the children in dispatchDraw.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.calendar.CalendarAdapter.OnCellClickListener;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class CalendarView extends GridLayout implements OnCellClickListener, ISelectView {

    private static int sMonthPadding = DeviceInfo.dip(10, Application.getInstance());
    private static Paint sDividerPaint = new Paint();
    /**
     * One seventh of the screen width in pixels, used as each cell's height; at 1080 px wide that
     * is 154 after integer division.
     */
    public static int sCellHeight = Application.getInstance().getResources().getDisplayMetrics().widthPixels / 7;

    private DateTime mMonth;
    private CalendarAdapter mAdapter;
    private OnCellClickListener mCellClick;
    private TextView mMonthText;
    private ArrayList<CalendarCellView> mCells = new ArrayList<CalendarCellView>();
    private OnDifferentMonthChangeListener mDifferentMonthChangeListener;

    static {
        sDividerPaint.setColor(Application.getColorForResource(R.color.calendar_divider_color));
        sDividerPaint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
    }

    public CalendarView(Context context) {
        super(context);
        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI();
    }

    protected void setupUI() {
        // The adapter starts at DateUtils.getLenientDay() until setMonth moves it.
        mAdapter = new CalendarAdapter(null, DateUtils.getLenientDay());
        setColumnCount(1);
        mMonthText = new TextView(getContext());
        mMonthText.setLayoutParams(new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
        mMonthText.setPadding(sMonthPadding, sMonthPadding, sMonthPadding, sMonthPadding);
        mMonthText.setBackgroundColor(Application.getColorForResource(R.color.month_color));
        mMonthText.setGravity(Gravity.CENTER);
        mMonthText.setTextColor(Application.getColorForResource(R.color.black));
        mMonthText.setTextSize(20);

        addView(mMonthText);

        // Each pass builds one row from seven consecutive adapter positions: for i = 14, quantity
        // is 21, and positions 14 to 20 are added.
        for (int i = 0; i < CalendarAdapter.CELL_COUNT; i += 7) {
            LinearLayout linear = new LinearLayout(getContext());
            linear.setLayoutParams(new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
            int quantity = (i / 7 + 1) * 7;
            for (int j = i; j < quantity; j++) {
                CalendarCellView child = mAdapter.getView(j, null, linear);
                if (child != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, sCellHeight);
                    params.weight = 1;
                    params.gravity = Gravity.CENTER;
                    linear.addView(child, params);
                    // An mCells index matches its adapter position only while every getView call
                    // returns a cell, and onChanged below relies on that match.
                    mCells.add(child);
                }
            }
            addView(linear);
        }

        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                for (int i = 0; i < mCells.size(); i++) {
                    CalendarCellView view = mCells.get(i);
                    // Rebinds each cell in place by passing it back to the adapter as the view to
                    // reuse, with its row as the parent.
                    mCells.set(i, mAdapter.getView(i, view, (ViewGroup) view.getParent()));
                }
            }
        });
    }

    public void setCellClickListener(OnCellClickListener listener) {
        mCellClick = listener;
    }

    public void setOnDifferentMonthChangeListener(OnDifferentMonthChangeListener listener) {
        mDifferentMonthChangeListener = listener;
    }

    public void setMonth(DateTime day, DateTime selected) {
        mAdapter.setCurrentDay(day);
        // The month that is shown and compared against comes from the adapter's start day, not
        // directly from the given day.
        mMonth = mAdapter.getStartDay();
        mMonthText.setText(DateUtils.getMonthYearString(mMonth.getMonthOfYear(), mMonth.getYear()));
        // Registered on each call so the adapter's cell clicks reach onCellClick here.
        mAdapter.setOnCellClickListener(this);
        setSelectDay(selected);
    }

    @Override
    public boolean setSelectDay(DateTime selected) {
        boolean success = false;
        // Before setMonth there is no month, so nothing is selected and false is returned.
        if (mMonth != null) {
            for (CalendarCellView cell : mCells) {
                if (cell != null) {
                    // Compares month numbers only, not years. In-month cells are initialized with
                    // the selection, and the method returns true if any of them accepted it; other
                    // cells are only marked as belonging to a different month.
                    boolean sameMonth = cell.getDay() != null && mMonth != null && cell.getDay().getMonthOfYear() == mMonth.getMonthOfYear();
                    if (sameMonth && cell.initialize(selected))
                        success = true;
                    else if (!sameMonth)
                        cell.setIsDifferentMonth();
                }
            }
        }
        return success;
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mCellClick != null)
            mCellClick.onCellClick(view, position);

        // Clicking a padding day from a neighbouring month passes that month's number to the
        // different-month listener, for example 4 for an April day in a March grid.
        if (view.getDay().getMonthOfYear() != mMonth.getMonthOfYear() && mDifferentMonthChangeListener != null)
            mDifferentMonthChangeListener.onDifferentMonth(view.getDay().getMonthOfYear());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after super.dispatchDraw so they appear above the cells.
        super.dispatchDraw(canvas);
        FZLog.d("CalendarView", "Dispatch called");
        canvas.save();

        // Draw top divider for calendar
        canvas.drawLine(0, 0, canvas.getWidth(), 0, sDividerPaint);

        // Draw col dividers for calendar
        LinearLayout dayLine = (LinearLayout) this.getChildAt(1);
        // Column positions come from the first row of cells, child 1, because child 0 is the month
        // title; a line is drawn at the left of the first cell and at the right of every cell.
        for (int i = 0; i < dayLine.getChildCount(); i++) {
            View cell = dayLine.getChildAt(i);
            if (i == 0) {
                float left = (float) cell.getLeft();
                canvas.drawLine(left, dayLine.getTop(), left, getBottom(), sDividerPaint);
            }
            float right = (float) cell.getRight();
            canvas.drawLine(right, dayLine.getTop(), right, canvas.getHeight(), sDividerPaint);
        }

        // Draw row dividers for calendar
        for (int i = 1; i < this.getChildCount(); i++) {
            // Starting at child 1 skips the title; a line runs along the bottom of each row.
            View line = this.getChildAt(i);
            float bottom = ((LinearLayout) line).getBottom();
            canvas.drawLine(0, bottom, canvas.getWidth(), bottom, sDividerPaint);
        }

        canvas.restore();
    }

    public interface OnDifferentMonthChangeListener {
        public void onDifferentMonth(int month);
    }

    public DateTime getMonth() {
        return mMonth;
    }

    @Override
    public int getSelectValue() {
        // Month number, 1 to 12, of the shown month; mMonth is set only by setMonth.
        return mMonth.getMonthOfYear();
    }
}
