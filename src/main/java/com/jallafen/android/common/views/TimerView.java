package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A clock that counts up from a start time (the workout's total time) or down to zero (a rest
 * timer), with a start/stop button and a button that sets the time in a picker. Times are given in
 * seconds and reported in milliseconds.
 */
public class TimerView extends LinearLayout {

    /**
     * All times are in milliseconds. onStop gets the time shown when stopped, and onValueSet gets
     * the time picked. onTimerFinished comes only from a countdown that reaches zero.
     */
    public interface TimeListener {
        void onStart(TimerView view);

        void onStop(TimerView view, long time);

        void onValueSet(TimerView view, long time);

        void onTimerFinished(TimerView view);
    }

    /**
     * Four redraws a second keep the shown second within a quarter second of the clock.
     */
    private static final int TICK_MS = 250;

    @PIView private TextView timerTitleView;
    @PIView private TextView timerTimeView;
    @PIView private Button timerStartButtonView;
    @PIView private Button timerSetButtonView;

    private TimeListener timeListener;
    private OnValueChangedListener onValueChangedListener;

    private String startLabel;
    private boolean countingUp = true;
    /**
     * Set time in ms. A countdown goes back to it when it finishes.
     */
    private long startTime;
    /**
     * Shown time in ms. While running it is current only after a tick; timeNow gives the exact
     * value.
     */
    private long currentTime;
    private boolean running;
    // While running, the time is worked out from where it stood when the clock last started, so a
    // late tick loses nothing.
    private long anchorClock;
    private long anchorTime;

    /**
     * On the main looper, so ticks run on the UI thread and may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public TimerView(Context context) {
        super(context);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_timer);
        // The layout's own button text is the start label until setData gives another; halt
        // restores it.
        startLabel = timerStartButtonView.getText().toString();
        updateTimeUi();
    }

    public void setData(String title, String startLabel, String setLabel) {
        timerTitleView.setText(title);
        this.startLabel = startLabel;
        // A running clock keeps its stop label. A new start label shows only after the next halt.
        timerStartButtonView.setText(running ? getResources().getString(R.string.timer_view_stop) : startLabel);
        timerSetButtonView.setText(setLabel);
    }

    public void setHeaderVisibility(int visibility) {
        timerTitleView.setVisibility(visibility);
    }

    public void setTimeListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    /**
     * Counts up from, or down from, startSeconds. A running clock goes on from the new time.
     */
    public void setCountingUp(boolean countingUp, long startSeconds) {
        this.countingUp = countingUp;
        // 90 seconds becomes 90000 ms. Moving the anchor makes a running clock go on from the new
        // time instead of adding the time already elapsed.
        startTime = startSeconds * 1000;
        currentTime = startTime;
        anchorClock = SystemClock.elapsedRealtime();
        anchorTime = currentTime;
        updateTimeUi();
    }

    public boolean isCountingUp() {
        return countingUp;
    }

    /**
     * The time the clock was set to, in milliseconds.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * The time the clock shows now, in milliseconds: the total so far, or what is left.
     */
    public long getTotalTime() {
        if (running) {
            currentTime = timeNow();
        }
        return currentTime;
    }

    public void start() {
        if (running) {
            return;
        }
        // Counting up from zero is allowed. A countdown needs a set time above zero, otherwise
        // start does nothing.
        if (!countingUp && currentTime <= 0) {
            // A finished countdown starts over from its set time.
            currentTime = startTime;
            if (currentTime <= 0) {
                return;
            }
        }
        running = true;
        // Anchored here so the time spent stopped is not counted.
        anchorClock = SystemClock.elapsedRealtime();
        anchorTime = currentTime;
        timerStartButtonView.setText(R.string.timer_view_stop);
        if (timeListener != null) {
            timeListener.onStart(this);
        }
        handler.postDelayed(ticker, TICK_MS);
    }

    public void stop() {
        if (!running) {
            return;
        }
        // Read before halt so the listener gets the time at the moment of the press.
        currentTime = timeNow();
        halt();
        updateTimeUi();
        if (timeListener != null) {
            timeListener.onStop(this, currentTime);
        }
    }

    private void halt() {
        running = false;
        handler.removeCallbacks(ticker);
        timerStartButtonView.setText(startLabel);
    }

    private long timeNow() {
        long elapsed = SystemClock.elapsedRealtime() - anchorClock;
        // With anchorTime 60000 and 1500 ms elapsed, counting up gives 61500 and counting down
        // gives 58500. A countdown is held at 0, so a late tick never shows negative time.
        return countingUp ? anchorTime + elapsed : Math.max(0, anchorTime - elapsed);
    }

    private void tick() {
        // A tick that runs after halt does nothing.
        if (!running) {
            return;
        }
        currentTime = timeNow();
        if (!countingUp && currentTime <= 0) {
            // The rest is over: the clock goes back to its set time for the next one.
            halt();
            currentTime = startTime;
            updateTimeUi();
            if (timeListener != null) {
                timeListener.onTimerFinished(this);
            }
            return;
        }
        updateTimeUi();
        if (onValueChangedListener != null) {
            // Sent on every tick in ms under the key "time", but not on the tick that finishes a
            // countdown.
            onValueChangedListener.onValueChanged(currentTime, "time");
        }
        handler.postDelayed(ticker, TICK_MS);
    }

    private void updateTimeUi() {
        // A countdown shows the seconds it has begun, so 0.4 s left reads 0:01.
        long seconds = countingUp ? currentTime / 1000 : (currentTime + 999) / 1000;
        // 3725 s reads 1:02:05. Under an hour the hours are left out, so 125 s reads 02:05.
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        String text = hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%02d:%02d", minutes, seconds % 60);
        timerTimeView.setText(text);
    }

    @PIMethod
    private void onClickTimerStartButtonView() {
        if (running) {
            stop();
        } else {
            start();
        }
    }

    @PIMethod
    private void onClickTimerSetButtonView() {
        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(HourMinuteSecondView view) {
                // 1 h 2 m 3 s gives 3723 s. The long factors keep the sum in long; the largest is
                // 99:59:59, which is 359999 s.
                long seconds = view.getCurrentHour() * 3600L + view.getCurrentMinute() * 60L + view.getCurrentSecond();
                // Keeps the direction, and a running clock goes on from the picked time.
                setCountingUp(countingUp, seconds);
                if (timeListener != null) {
                    timeListener.onValueSet(TimerView.this, seconds * 1000);
                }
            }
        });
        // A running clock opens the picker on the time shown now. A stopped countdown opens it on
        // its set time, not on what is left.
        dialog.setTotalTimeMillis(running ? timeNow() : (countingUp ? currentTime : startTime));
        dialog.setTitle(timerSetButtonView.getText());
        dialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            // Removing first means a reattach never queues a second ticker, which would double the
            // tick rate. Posting at once redraws the time that passed while detached.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Off screen the clock keeps its time but stops redrawing.
        handler.removeCallbacks(ticker);
    }
}
