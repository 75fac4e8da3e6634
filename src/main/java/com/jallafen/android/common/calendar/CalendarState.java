/*
 * Keeps a pool of selectable calendar views, created by reflection, and maps endless pager offsets
 * onto them and onto dates counted from mStart in week or month steps. A pager adapter supplies
 * the endless component, the observer and an Initializer, and initialize then fills each pooled
 * view. The selection lives in mSelected and is pushed to every pooled view, whether it comes from
 * setSelectDay, setCurrentDay or a cell click forwarded here. setEndlessComponent must be called
 * before setCurrentDay, which reads the component.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.jallafen.android.common.calendar.CalendarAdapter.OnCellClickListener;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.utils.MathUtils;
import com.lorretor.android.endlessviews.IEndlessComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class CalendarState<VIEW extends ISelectView> implements ISelectAdapter, OnCellClickListener, OnPageChangeListener {
    /**
     * Size of the view pool, and the value getView passes to MathUtils.getMod to choose a pooled
     * view.
     */
    public static int VIEW_COUNT = 5;

    public enum Mode {WEEK, MONTH}

    private OnCellClickListener mCellClick;
    private Initializer<VIEW> mInitializer;
    private ArrayList<VIEW> mCurrentViews = new ArrayList<VIEW>();
    private int mPreviousPosition = MathUtils.getMiddleOfNumber(VIEW_COUNT);
    private IEndlessComponent mEndlessComponent;
    private DateTime mStart;
    private Mode mMode;
    private DateTime mSelected;
    private DataSetObserver mObservable;
    private WeakReference<CalendarCellView> mSelectedCell;

    public CalendarState(Context context, Mode mode, Class<VIEW> clazz, DateTime startingDay) {
        mStart = startingDay;
        mMode = mode;
        for (int i = 0; i < VIEW_COUNT; i++) {
            try {
                // VIEW needs a public constructor taking only a Context; any failure is printed
                // and skipped, which leaves the pool shorter than VIEW_COUNT.
                mCurrentViews.add(clazz.getConstructor(Context.class).newInstance(context));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setCurrentDay(DateTime day) {
        mStart = day;
        // Jumps without animation to the middle of the endless adapter's count, the page the week
        // adapter treats as offset zero from mStart.
        mEndlessComponent.setCurrentItem(mEndlessComponent.getEndlessAdapter().getCount() / 2, false);
        setSelectDay(day);
    }

    public void setEndlessComponent(IEndlessComponent component) {
        mEndlessComponent = component;
    }

    public void setObservable(DataSetObserver observable) {
        mObservable = observable;
    }

    public void initialize(Initializer<VIEW> initializer) {
        mInitializer = initializer;
        initializeInternal();
    }

    private void initializeInternal() {
        for (int i = 1; i < VIEW_COUNT + 1; i++) {
            // Offsets are centred on MathUtils.getMiddleOfNumber(VIEW_COUNT), so the Initializer
            // receives indices before and after the start page, each with the view getView picks
            // for it.
            mInitializer.initializeComponent(i - MathUtils.getMiddleOfNumber(VIEW_COUNT), getView(i));
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        // The day is stored even when no view accepts it; the result is true if at least one
        // pooled view reports accepting it.
        mSelected = day;
        boolean success = false;
        for (int i = 0; i < mCurrentViews.size(); i++) {
            VIEW view = mCurrentViews.get(i);
            if (view != null && view.setSelectDay(day))
                success = true;
        }
        return success;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        mCellClick = listener;
    }

    public int getStartingIndex() {
        return getComponentValue(mStart);
    }

    private int getComponentValue(DateTime day) {
        if (mMode.equals(Mode.WEEK))
            return day.getWeekOfWeekyear();
        else
            return day.getMonthOfYear();
    }

    public DateTime getItem(int position) {
        if (mMode.equals(Mode.WEEK)) {
            // Joda weeks run Monday to Sunday, so a Sunday start belongs to the week ending that
            // day, and the extra 1 moves to the next week. For a Sunday start in week 10, position
            // 0 gives week 11 and position -1 gives week 10.
            DateTime day = mStart.withWeekOfWeekyear(mStart.getWeekOfWeekyear() + position + (mStart.getDayOfWeek() == DateTimeConstants.SUNDAY ? 1 : 0));
            return day;
        } else
            return mStart.withMonthOfYear(position);
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        // The outside listener is told first; the selection is then recorded and pushed to every
        // pooled view.
        if (mCellClick != null)
            mCellClick.onCellClick(view, position);

        mSelected = view.getDay();
        setSelectDay(mSelected);

        if (mSelectedCell != null) {
            CalendarCellView lastSelected = mSelectedCell.get();
            if (lastSelected != null && !lastSelected.equals(view)) {
                lastSelected.setIsDeselected();
                mSelectedCell = new WeakReference<CalendarCellView>(view);
            }
        }
    }

    public DateTime getSelectDay() {
        return mSelected;
    }

    public VIEW getView(int position) {
        return mCurrentViews.get(MathUtils.getMod(position, VIEW_COUNT));
    }

    public interface Initializer<VIEW extends ISelectView> {
        public void initializeComponent(int index, VIEW calendar);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    public IEndlessComponent getEndlessComponent() {
        return mEndlessComponent;
    }

    public DateTime getStart() {
        return mStart;
    }

    public void notifyDataSetChanged() {
        if (mObservable != null)
            mObservable.onChanged();
    }
}
