/*
 * Draws one calendar day cell: the day number, a bottom divider or a top selection bar, and a
 * coloured dot for the day's workout state. setDay binds the cell to the CalendarDay that
 * CalendarCache returns for the date, registers the cell's listener there and reads the state;
 * later updates arrive through that listener and redraw the dot. The five dot bitmaps and both
 * paints are static and shared by every cell, and setupUI rebuilds the bitmaps each time a cell is
 * made. The selection methods swap background, text colour and the bar, and initialize picks the
 * selected or deselected look by comparing dates.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.widgets.TypefacedTextView;

import org.joda.time.DateTime;

public class CalendarCellView extends TypefacedTextView {
    public enum State {
        NOT_STARTED, NOT_EMPTY, IN_PROGRESS, COMPLETE, NONE;

        /**
         * Maps a state to one of the shared dot bitmaps; any state not named, NONE included, gets
         * the separator-coloured dot. The result is null until setupUI has run in at least one
         * cell, because the bitmaps are only assigned there.
         */
        public static Bitmap getDrawableState(State state) {
            switch (state) {
                case NOT_STARTED :
                    return mTodoDot;
                case NOT_EMPTY :
                    return mNotEmptyDot;
                case IN_PROGRESS :
                    return mInProgressDot;
                case COMPLETE :
                    return mDoneDot;
                default :
                    return mNoneDot;
            }
        }
    };

    /**
     * Divider drawn along the bottom of unselected cells; the static block below gives it the
     * separator colour and a 2dp width once, when the class loads.
     */
    private static Paint sDividerPaint = new Paint();

    /**
     * The dot bitmaps are static, so every cell shares whichever set the most recent setupUI call
     * built.
     */
    private static Bitmap mTodoDot;

    private static Bitmap mNotEmptyDot;

    private static Bitmap mDoneDot;

    private static Bitmap mInProgressDot;

    private static Bitmap mNoneDot;

    static {
        sDividerPaint.setColor(Application
            .getColorForResource(R.color.separator_color));
        sDividerPaint.setStrokeWidth(DeviceInfo.dip(2,
            Application.getInstance()));
    }

    private boolean showBar = false;
    private boolean showIndicator = false;
    /**
     * Last known workout state; null until setDay runs, and both setDay and the listener assign it
     * before they turn the indicator on.
     */
    private State mState;

    private DateTime mDay;


    private CalendarDay mCalendarDay;

    /**
     * CalendarDay keeps listeners only through weak references, so this field keeps the listener
     * alive for as long as the cell lives. On each update it re-reads the day's state and shows
     * the dot for any state other than NONE.
     */
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(CalendarDay day) {
            CalendarCellView.this.mState = day.getCellState();
            setCircleIndicatorEnabled(!CalendarCellView.this.mState
                .equals(State.NONE));
        }
    };

    public CalendarCellView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // Centres the day number both ways.
        setGravity(Gravity.CENTER);

        // Width fills the parent; both the layout height and the minimum height come from the
        // calendar_cell_height dimension.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (int) context.getResources()
                .getDimension(R.dimen.calendar_cell_height));
        setMinimumHeight((int) context.getResources().getDimension(
            R.dimen.calendar_cell_height));
        this.setLayoutParams(params);

        // Each dot starts from a mask drawable tinted with SRC_ATOP, which keeps the mask's shape
        // and alpha and replaces its colour. The in-progress dot uses the hollow mask and the
        // others use the solid one.
        Drawable drawable = getResources().getDrawable(
            R.drawable.calendar_dot_solid_mask);
        drawable.setColorFilter(
            getResources().getColor(R.color.schedule_dot_todo_color),
            PorterDuff.Mode.SRC_ATOP);
        mTodoDot = drawableToBitmap(drawable);

        drawable = getResources().getDrawable(
            R.drawable.calendar_dot_solid_mask);
        drawable.setColorFilter(
            getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
        mNotEmptyDot = drawableToBitmap(drawable);

        drawable = getResources().getDrawable(
            R.drawable.calendar_dot_solid_mask);
        drawable.setColorFilter(
            getResources().getColor(R.color.schedule_dot_done_color),
            PorterDuff.Mode.SRC_ATOP);
        mDoneDot = drawableToBitmap(drawable);

        drawable = getResources().getDrawable(
            R.drawable.calendar_dot_hollow_mask);
        drawable.setColorFilter(
            getResources().getColor(R.color.schedule_dot_inprogress_color),
            PorterDuff.Mode.SRC_ATOP);
        mInProgressDot = drawableToBitmap(drawable);

        drawable = getResources().getDrawable(
            R.drawable.calendar_dot_solid_mask);
        drawable.setColorFilter(
            getResources().getColor(R.color.separator_color), PorterDuff.Mode.SRC_ATOP);
        mNoneDot = drawableToBitmap(drawable);
    }

    /**
     * Binds the cell to a date: it shows the day of month, moves the listener from the old day to
     * the new one and sets the state. When no user is logged in the state is NONE and no listener
     * is registered on the new day.
     */
    public void setDay(DateTime day) {
        // The listener stays set for the life of the cell, so this step runs whenever there is an
        // old day.
        if (mDay != null && mDayUpdatedListener != null) {
            CalendarDay oldDay = CalendarCache.getCalendarDayForDay(mDay);
            oldDay.unregisterDayListener(mDayUpdatedListener);
        }

        this.mDay = day;
        this.setText(day.getDayOfMonth() + "");

        if (UserInfoCache.isLoggedIn()) {
            mCalendarDay = CalendarCache.getCalendarDayForDay(mDay);
            mCalendarDay.registerDayListener(mDayUpdatedListener);
            mState = mCalendarDay.getCellState();
        } else {
            mState = State.NONE;
        }

        // The indicator is switched after the current message finishes and reads mState at that
        // moment, so a listener update that arrives first is not replaced by an older value.
        post(new Runnable() {
            @Override
            public void run() {
                setCircleIndicatorEnabled(!mState.equals(State.NONE));
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from the day. A detached cell gets no further updates until it is
        // reattached.
        if (mCalendarDay != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unregistering first removes one existing entry for this listener, so repeated attach
        // calls do not add further entries.
        if (mCalendarDay != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
            mCalendarDay.registerDayListener(mDayUpdatedListener);
        }
    }

    /**
     * Only stores the flag and requests a redraw; onDraw picks the bitmap from mState.
     */
    public void setCircleIndicatorEnabled(boolean enabled) {
        showIndicator = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The bar is centred at half the stroke width so the whole line lies inside the top edge;
        // with a 4px stroke it sits at y=2 and covers 0 to 4.
        if (showBar) {
            canvas.drawLine(0, paint.getStrokeWidth() / 2,
                canvas.getWidth(), paint.getStrokeWidth() / 2, paint);
        } else {
            canvas.drawLine(0, getBottom(), canvas.getWidth(),
                getBottom(), sDividerPaint);
        }
        if (showIndicator) {
            Bitmap bitmap = State.getDrawableState(mState);
            // Centres the dot horizontally, so a width of 100 and a 20px dot give x=40, and puts
            // its top 12dp above getBottom().
            canvas.drawBitmap(bitmap,
                (getMeasuredWidth() - bitmap.getWidth()) / 2, getBottom()
                    - DeviceInfo.dip(12, getContext()), null);
        }
        canvas.restore();
    }

    /**
     * Paint for the selection bar: main chrome colour and 2dp wide, set once in the static block
     * below.
     */
    private static Paint paint = new Paint();

    static {
        paint.setColor(Application.getColorForResource(R.color.main_chrome_color));
        paint.setStrokeWidth(DeviceInfo.dip(2, Application.getInstance()));
    }

    /**
     * Returns true and applies the selected look when this cell's day matches selectDay by
     * DateUtils.isSameDay; otherwise it applies the deselected look and returns false.
     */
    public boolean initialize(DateTime selectDay) {
        if (DateUtils.isSameDay(mDay, selectDay)) {
            setIsSelected();
            return true;
        } else {
            setIsDeselected();
            return false;
        }
    }

    public void setAsCurrentDay() {
        setBackgroundResource(R.drawable.calendar_cell_background_current);
    }

    public void setIsSelected() {
        showBar = true;
        setBackgroundResource(R.drawable.calendar_cell_background_selected);
        setTextColor(getResources().getColor(R.color.main_chrome_color));
    }

    public void setIsDeselected() {
        showBar = false;
        setBackgroundResource(R.drawable.calendar_cell_background_normal);
        setTextColor(getResources().getColor(R.color.calendar_deselected_text));
        // The current-day background is applied after the normal one so it replaces it, while the
        // deselected text colour stays.
        if (DateUtils.isCurrentDay(mDay)) {
            setAsCurrentDay();
        }
    }

    /**
     * Unlike setIsDeselected, this never applies the current-day background.
     */
    public void setIsDifferentMonth() {
        showBar = false;
        setBackgroundResource(R.drawable.calendar_cell_background_normal);
        setTextColor(getResources().getColor(
            R.color.calendar_different_month_text));
    }

    public DateTime getDay() {
        return mDay;
    }

    public CalendarDay.OnDayUpdatedListener getDayUpdatedListener() {
        return mDayUpdatedListener;
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap of its intrinsic size. A drawable with no
     * intrinsic width or height gets a 1x1 bitmap, because createBitmap rejects sizes of zero or
     * less.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable.getIntrinsicWidth() <= 0
            || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
