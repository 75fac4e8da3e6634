/*
 * Holds the workout events for one date in three lists and derives the cell state from them. A
 * plan (object type "workout") and a logged workout ("logged-workout") are paired when the logged
 * event's plan workout id equals the plan's object id. A pair is kept as the logged event in the
 * scheduled-and-logged list, and unpaired events stay in the pending or logged-not-scheduled list.
 * Each addEvent notifies registered listeners, which are held only by weak references and are
 * called under the listener list's lock, while clearEvents empties the lists without notifying
 * anyone.
 */
package com.jallafen.android.common.calendar;

import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarDay {
    private DateTime mDay;
    /**
     * Holds the last result of getCellState; it starts as NONE.
     */
    private CalendarCellView.State mState = CalendarCellView.State.NONE;

    private ArrayList<Event> scheduledPendingWorkouts = new ArrayList<Event>();
    private ArrayList<Event> scheduledLoggedWorkouts = new ArrayList<Event>();
    private ArrayList<Event> loggedNotScheduledWorkouts = new ArrayList<Event>();

    public CalendarDay(DateTime day) {
        mDay = day;

    }

    public DateTime getDay() {
        return mDay;
    }

    /**
     * Builds a new list with the scheduled-and-logged events first, then the plans still pending.
     */
    public List<Event> allScheduledWorkouts() {
        List<Event> allEvents = new ArrayList<Event>();
        allEvents.addAll(scheduledLoggedWorkouts);
        allEvents.addAll(scheduledPendingWorkouts);
        return allEvents;
    }

    public List<Event> allLoggedWorkouts() {
        List<Event> allEvents = new ArrayList<Event>();
        allEvents.addAll(scheduledLoggedWorkouts);
        allEvents.addAll(loggedNotScheduledWorkouts);
        return allEvents;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this day; the two methods
     * above return new lists.
     */
    public ArrayList<Event> loggedNotScheduledWorkouts() {
        return loggedNotScheduledWorkouts;
    }

    /**
     * Events of any other object type are ignored, but listeners are still notified.
     */
    public void addEvent(Event event) {
        if (event.getObjectType().equals("workout")) {
            addPendingWorkout(event);
        } else if (event.getObjectType().equals("logged-workout")) {
            addLoggedWorkout(event);
        }
        fireOnDayUpdatedListeners();
    }

    /**
     * A planned workout that a logged entry already refers to is moved into the
     * scheduled-and-logged list. The logged entry is moved there in place of the plan event. A
     * plan already matched there is dropped, so it is never counted twice.
     */
    private void addPendingWorkout(Event event) {
        Event scheduledLoggedWorkout = scheduledLoggedWorkout(event);
        Event loggedNotScheduledWorkout = loggedNotScheduledWorkout(event);
        if (loggedNotScheduledWorkout != null) {
            loggedNotScheduledWorkouts.remove(loggedNotScheduledWorkout);
            scheduledLoggedWorkouts.add(loggedNotScheduledWorkout);
        } else if (scheduledLoggedWorkout == null) {
            scheduledPendingWorkouts.add(event);
        }
    }

    /**
     * A logged event whose plan id matches a pending plan replaces that plan: the plan leaves the
     * pending list and the logged event joins the scheduled-and-logged list.
     */
    private void addLoggedWorkout(Event event) {
        Event scheduledPendingWorkout = scheduledPendingWorkout(event);
        if (scheduledPendingWorkout != null) {
            scheduledPendingWorkouts.remove(scheduledPendingWorkout);
            scheduledLoggedWorkouts.add(event);
        } else {
            loggedNotScheduledWorkouts.add(event);
        }
    }

    /**
     * Replaces the lists instead of clearing them, so a list handed out earlier by
     * loggedNotScheduledWorkouts keeps its old contents. Listeners are not notified, so a cell
     * keeps its dot until a later addEvent or setDay reads the state again.
     */
    public void clearEvents() {
        scheduledPendingWorkouts = new ArrayList<Event>();
        scheduledLoggedWorkouts = new ArrayList<Event>();
        loggedNotScheduledWorkouts = new ArrayList<Event>();
    }

    /**
     * Finds the pending plan whose object id equals this event's plan workout id, with both
     * compared as int. Returns null when the event has no plan id or nothing matches.
     */
    public Event scheduledPendingWorkout(Event event) {
        Long planId = event.planWorkoutId();
        for (Event e : scheduledPendingWorkouts) {
            int id = e.getObjectId().intValue();
            if (planId != null && planId.intValue() == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * Reverse lookup: finds the stored logged event whose plan workout id equals the given event's
     * object id, again compared as int.
     */
    public Event scheduledLoggedWorkout(Event event) {
        for (Event e : scheduledLoggedWorkouts) {
            Long planId = e.planWorkoutId();
            if (planId != null && planId.intValue() == event.getObjectId().intValue()) {
                return e;
            }
        }
        return null;
    }

    public Event loggedNotScheduledWorkout(Event event) {
        for (Event e : loggedNotScheduledWorkouts) {
            Long planId = e.planWorkoutId();
            if (planId != null && planId.intValue() == event.getObjectId().intValue()) {
                return e;
            }
        }
        return null;
    }

    /**
     * The trainer case is checked first: with pending plans, trainer mode on and a trainer user,
     * the state is NOT_EMPTY whatever is logged. Otherwise one pending plan plus one
     * logged-not-scheduled event gives IN_PROGRESS, and no pending plans with any logged event
     * gives COMPLETE. The result is also stored in mState.
     */
    public CalendarCellView.State getCellState() {
        Boolean hasPendingEvents = scheduledPendingWorkouts.size() > 0;
        Boolean hasLoggedEvents = (scheduledLoggedWorkouts.size() + loggedNotScheduledWorkouts
            .size()) > 0;
        Boolean onlyLoggedEvents = scheduledPendingWorkouts.size() == 0
            && scheduledLoggedWorkouts.size() > 0;
        Boolean isTrainer = User.currentUser() != null ? User
            .currentUser().getIsTrainer() : false;
        if(hasPendingEvents && Settings.getInstance().getTrainerMode() && isTrainer) {
            mState = CalendarCellView.State.NOT_EMPTY;
        } else if (hasPendingEvents && !hasLoggedEvents) {
            mState = CalendarCellView.State.NOT_STARTED;
        } else if (hasPendingEvents && !onlyLoggedEvents && hasLoggedEvents) {
            mState = CalendarCellView.State.IN_PROGRESS;
        } else if (hasPendingEvents && onlyLoggedEvents) {
            mState = CalendarCellView.State.COMPLETE;
        } else if (!hasPendingEvents && hasLoggedEvents) {
            mState = CalendarCellView.State.COMPLETE;
        } else {
            mState = CalendarCellView.State.NONE;
        }
        return mState;
    }

    /**
     * Weak references let a listener be collected once nothing else holds it; cleared entries are
     * skipped when firing but stay in the list.
     */
    private final ArrayList<WeakReference<OnDayUpdatedListener>> mListeners = new ArrayList<WeakReference<OnDayUpdatedListener>>();

    public void registerDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            WeakReference<OnDayUpdatedListener> weakReference = new WeakReference<OnDayUpdatedListener>(
                listener);
            if (!mListeners.contains(weakReference)) {
                mListeners.add(new WeakReference<OnDayUpdatedListener>(
                    listener));
            }
        }
    }

    /**
     * Removes only the first entry whose referent equals the listener and passes over entries
     * whose referent has been collected.
     */
    public void unregisterDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            int position = -1;
            for (int i = 0; i < mListeners.size(); i++) {
                WeakReference<OnDayUpdatedListener> weakReference = mListeners
                    .get(i);
                if (weakReference != null && weakReference.get() != null &&
                    weakReference.get().equals(listener)) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                mListeners.remove(position);
            }
        }
    }

    /**
     * Calls each live listener on the caller's thread, in registration order, while holding the
     * list's lock.
     */
    protected void fireOnDayUpdatedListeners() {
        synchronized (mListeners) {
            for (WeakReference<OnDayUpdatedListener> weakReference : mListeners) {
                if (weakReference != null) {
                    OnDayUpdatedListener listener = weakReference.get();
                    if (listener != null) {
                        listener.onDayUpdated(this);
                    }
                }
            }
        }
    }

    public static interface OnDayUpdatedListener {
        public void onDayUpdated(CalendarDay day);
    }
}
