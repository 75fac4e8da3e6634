/*
 * Holds one process-wide workout form, its timer values and a set of stats listeners, all reached
 * through static accessors that read and write sInstance. The instance also listens for value
 * changes: a time change updates the form's times and then tells every registered listener to
 * refresh its log stats.
 */
package com.jallafen.android.common.workoutForm;

import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.lorretor.android.util.ObjectUtils;

import java.util.HashSet;

public final class CurrentWorkoutForm implements OnValueChangedListener {
    private static final CurrentWorkoutForm sInstance = new CurrentWorkoutForm();

    private UserWorkoutFormObject mWorkoutForm;
    /**
     * A set, so adding the same listener twice keeps one entry, and the order in which listeners
     * are notified is not defined.
     */
    private final HashSet<StatsListener> listeners = new HashSet<StatsListener>();
    private long mTotalWorkoutTime;
    private long mRestTime;
    private Boolean totalTimerIsRunning = false;

    public static CurrentWorkoutForm getInstance() {
        return sInstance;
    }

    public static void clear() {
        // Resets only the form and the listeners; the stored times and the timer flag keep their
        // values.
        sInstance.mWorkoutForm = null;
        sInstance.listeners.clear();
    }

    public static void setWorkoutForm(UserWorkoutFormObject form) {
        sInstance.mWorkoutForm = form;
    }

    public static UserWorkoutFormObject getWorkoutForm() {
        return sInstance.mWorkoutForm;
    }

    public static void addListener(final StatsListener listener) {
        sInstance.listeners.add(listener);
    }

    public static void removeListener(final StatsListener listener) {
        sInstance.listeners.remove(listener);
    }

    private CurrentWorkoutForm() {

    }

    public static void setTotalWorkoutTime(long time) {
        sInstance.mTotalWorkoutTime = time;
    }

    public static void setRestTime(long time) {
        sInstance.mRestTime = time;
    }

    public static long getTotalWorkoutTime() {
        return sInstance.mTotalWorkoutTime;
    }

    public static long getRestTime() {
        // Returns the stored value divided by 1000 with integer division, so a stored 2500 reads
        // back as 2, while setRestTime stores the undivided value.
        return sInstance.mRestTime / 1000;
    }

    public static void setTotalTimerIsRunning(Boolean totalTimerIsRunning) {
        sInstance.totalTimerIsRunning = totalTimerIsRunning;
    }

    public static Boolean getTotalTimerIsRunning() {
        return sInstance.totalTimerIsRunning;
    }

    // listeners

    @Override
    public void onValueChanged(double value, String bundleKey) {
        // Moves the start logging time by the gap between the form's total workout time and the
        // new value: start 1000, total 300 and value 200 give a new start of 1100. mWorkoutForm
        // must be non-null whenever a matching key arrives.
        if (bundleKey.equals("time_set")) {
            mWorkoutForm.setStartLoggingTime((long)(mWorkoutForm.getStartLoggingTime() +
                                            (mWorkoutForm.getTotalWorkoutTime() - value)));
        }

        // For keys matching "time" or "time_set", the value is truncated to a long total before
        // the listeners run, so they read the updated form.
        if (ObjectUtils.equals(bundleKey, "time", "time_set")) {
            mWorkoutForm.setTotalTime((long)value);
            for (final StatsListener listener : listeners) {
                listener.updateLogStats();
            }
        }
    }
}
