/*
 * Runs the header of a workout being logged, with a count-up total workout timer, a count-down
 * rest timer and a stats panel. It keeps the shared static state in CurrentWorkoutForm in step
 * with them. Timer callbacks write times, the running flag and logging stops into
 * CurrentWorkoutForm. As a StatsListener, updateLogStats copies the current form into the stats
 * panel unless updates are paused. initialize resets the shared state and starts a new run, while
 * resume rebuilds both timers from the stored state. The header registers as a listener in setupUI
 * and again on attach, and unregisters on detach.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.TimerView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.jallafen.android.common.workoutForm.CurrentWorkoutForm;
import com.jallafen.android.common.workoutForm.StatsListener;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;

public class LogWorkoutHeaderView extends RelativeLayout implements TimerView.TimeListener, StatsListener
{
    private final static String TAG = "LogWorkoutHeaderView";

    @PIView @SuppressWarnings("unused")
    private TimerView restTimer;
    @PIView @SuppressWarnings("unused")
    private TimerView totalWorkoutTime;
    @PIView @SuppressWarnings("unused")
    private UserWorkoutStatsView userStatsView;
    
    /**
     * While false, stats updates from CurrentWorkoutForm are ignored. Turning it back on refreshes
     * the panel at once.
     */
    private Boolean shouldUpdateUi = true;
    
    public LogWorkoutHeaderView(Context context)
    {
        super(context);
        setupUI(context);
    }

    public LogWorkoutHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public LogWorkoutHeaderView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    /**
     * Every constructor calls this, so the timers, the stats view and the listener registration
     * exist as soon as the view is built.
     */
    protected void setupUI(Context context)
    {
        // Inflate from default layout file
        PowerInflater.inflate(this, context, R.layout.view_log_workout_header);

        totalWorkoutTime.setData(getResources().getString(R.string.total_workout_time),
                getResources().getString(R.string.start),
                getResources().getString(R.string.edit_time));
        totalWorkoutTime.setTimeListener(this);

        restTimer.setData(getResources().getString(R.string.rest_timer),
                getResources().getString(R.string.start),
                getResources().getString(R.string.set_time));
        restTimer.setTimeListener(this);
        
        userStatsView.setBackgroundColor(Color.WHITE);
        
        // Value changes on the total timer go to the CurrentWorkoutForm instance.
        setTotalWorkoutTimeChangeListener(CurrentWorkoutForm.getInstance());
        CurrentWorkoutForm.addListener(this);
    }
    
    public void setShouldUpdateUi(Boolean shouldUpdateUi)
    {
        this.shouldUpdateUi = shouldUpdateUi;
        if (shouldUpdateUi)
        {
            updateLogStats();
        }
    }
    
    @Override
    public void updateLogStats()
    {
        if (!shouldUpdateUi)
        {
            return;
        }
        UserWorkoutFormObject workoutForm = CurrentWorkoutForm.getWorkoutForm();
        userStatsView.setStatsObject(workoutForm);
    }
    
    /**
     * The total timer counts up from the given seconds and the rest timer counts down. The stats
     * view gets the same total seconds.
     */
    public void setTime(long totalWorkoutTimeSeconds, long restTimerSeconds)
    {
        FZLog.d(TAG, "TotalWorkoutTime: " + totalWorkoutTimeSeconds);

        totalWorkoutTime.setCountingUp(true, totalWorkoutTimeSeconds);
        userStatsView.setTime(totalWorkoutTimeSeconds);

        restTimer.setCountingUp(false, restTimerSeconds);
    }

    public void setTotalTime(long totalWorkoutTimeSeconds)
    {
        FZLog.d(TAG, "TotalWorkoutTime: " + totalWorkoutTimeSeconds);
        
        totalWorkoutTime.setCountingUp(true, totalWorkoutTimeSeconds);
        userStatsView.setTime(totalWorkoutTimeSeconds);
    }

    public void setRestTime(long restTimerSeconds)
    {
        restTimer.setCountingUp(false, restTimerSeconds);
        // The form stores rest time in milliseconds, so 60 seconds is stored as 60000.
        CurrentWorkoutForm.setRestTime(restTimerSeconds*1000);
    }

    private void setTotalWorkoutTimeChangeListener(OnValueChangedListener listener)
    {
        totalWorkoutTime.setOnValueChangedListener(listener);
    }

    public void startTotalWorkoutTimer()
    {
        totalWorkoutTime.start();
    }
    
    public long getTotalTime()
    {
        return CurrentWorkoutForm.getTotalWorkoutTime();
    }
    
    public long getRestTime()
    {
        return CurrentWorkoutForm.getRestTime();
    }
    
    public long getStartTime()
    {
        return totalWorkoutTime.getStartTime();
    }

    @Override
    public void onStart(TimerView timerView)
    {
        // equals tells the two timers apart, because both report to this one listener.
        if (timerView.equals(totalWorkoutTime))
        {
            CurrentWorkoutForm.setTotalTimerIsRunning(true);
        }
    }

    @Override
    public void onStop(TimerView timerView, long time)
    {
        if (timerView.equals(totalWorkoutTime))
        {
            // Stopping the total timer saves its time, clears the running flag and stops time
            // logging on the form.
            CurrentWorkoutForm.setTotalWorkoutTime(time);
            CurrentWorkoutForm.setTotalTimerIsRunning(false);
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
        }
        else if (timerView.equals(restTimer))
        {
            // The rest timer's start time is stored, not the time left when it stopped.
            CurrentWorkoutForm.setRestTime(restTimer.getStartTime());
        }
    }

    @Override
    public void onValueSet(TimerView timerView, long time)
    {
        if (timerView.equals(totalWorkoutTime))
        {
            CurrentWorkoutForm.setTotalWorkoutTime(time);
            // After the user edits the total time, the form is also notified as a "time_set"
            // change.
            CurrentWorkoutForm.getInstance().onValueChanged(time, "time_set");
        }
        else if (timerView.equals(restTimer))
        {
            CurrentWorkoutForm.setRestTime(time);
        }
    }
    
    @Override
    public void onTimerFinished(TimerView timerView)
    {
        // Only a count-down timer raises the finished dialog. setTime and setTotalTime make the
        // total timer count up, so in practice only the rest timer does.
        if (timerView.isCountingUp())
        {
            return;
        }
        
        String title = getContext().getString(R.string.rest_timer_finished_title);
        String message = getContext().getString(R.string.rest_timer_finished_message);
        String cancelText = getContext().getString(R.string.close);
        DialogModule.makeDialog(getContext(), message, title, cancelText, null);

        if (UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired())
        {
            // vibrate for 5 seconds
            VibratorUtils.getSharedInstance().vibrate(5000L);
        }
    }
    
    public void stopRestTimer()
    {
        restTimer.stop();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Removing before adding keeps the header from being registered both by setupUI and by
        // this attach. The timer listeners cleared on detach are set again here.
        CurrentWorkoutForm.removeListener(this);
        CurrentWorkoutForm.addListener(this);
        totalWorkoutTime.setTimeListener(this);
        restTimer.setTimeListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        CurrentWorkoutForm.removeListener(this);
        // The timer fields are checked for null before their listeners are cleared.
        if (totalWorkoutTime != null)
        {
            totalWorkoutTime.setTimeListener(null);
        }
        if (restTimer != null)
        {
            restTimer.setTimeListener(null);
        }
    }

    public void setStats(UserWorkoutFormObject object)
    {
        userStatsView.setStatsObject(object);
    }
    
    public static UserWorkoutFormObject getWorkoutForm()
    {
        return CurrentWorkoutForm.getWorkoutForm();
    }
    
    /**
     * stop runs before destroy because both need the old form still present, and destroy clears
     * it. The new run starts with a 60 second rest timer. The total time is the form's
     * milliseconds divided by 1000, so 90500 becomes 90 seconds.
     */
    public void initialize(UserWorkoutFormObject userWorkoutForm)
    {
        stop();
        destroy();
        CurrentWorkoutForm.setWorkoutForm(userWorkoutForm);
        setRestTime(60);
        setTotalTime(userWorkoutForm.getTotalWorkoutTime() / 1000);
        startTotalWorkoutTimer();
    }
    
    public void resume()
    {
        setRestTime(getRestTime());
        // When the total timer is not running, the logging start is set to now minus the stored
        // total, taken as milliseconds. For example, a stored 120000 gives a start 120000 ms ago,
        // so the next line shows 120 seconds.
        if (!CurrentWorkoutForm.getTotalTimerIsRunning())
        {
            long progress = System.currentTimeMillis() - CurrentWorkoutForm.getTotalWorkoutTime();
            getWorkoutForm().setStartLoggingTime(progress);
        }
        // Elapsed seconds are the time since the logging start, cut down to whole seconds by
        // integer division.
        setTotalTime((System.currentTimeMillis() - getWorkoutForm().getStartLoggingTime()) / 1000);
        // The total timer restarts only if it was running before.
        if (CurrentWorkoutForm.getTotalTimerIsRunning())
        {
            startTotalWorkoutTimer();
        }
    }
    
    public static void destroy()
    {
        // Does nothing when no form is set. Otherwise it stops time logging and clears the shared
        // state.
        if (CurrentWorkoutForm.getWorkoutForm() != null)
        {
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
            CurrentWorkoutForm.clear();
        }
    }
    
    public void stop()
    {
        // Stops logging and the total timer only when a form exists. The rest timer is left as it
        // is.
        if (CurrentWorkoutForm.getWorkoutForm() != null)
        {
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
            totalWorkoutTime.stop();
            totalWorkoutTime.stop();
        }
    }
}
