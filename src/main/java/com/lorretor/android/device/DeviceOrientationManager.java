/*
 * Turns raw sensor angles from an OrientationEventListener into one of four screen orientations,
 * split by four ascending boundary angles. Each time the angle crosses into a different range, the
 * new orientation is stored at once and a one-shot Timer reports it to the registered listener
 * after a fixed delay. A newer change cancels the pending report, so quick swings deliver only the
 * last orientation. Callers set a listener and call enable(); quadrant setters check against
 * values already stored, so setQuadrants applies them first to fourth.
 */
package com.lorretor.android.device;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceOrientationManager {

    public interface DeviceOrientationChangedListener {
        public void onDeviceOrientationChange(int newOrientation);
    }

    private OrientationEventListener mOrientationListener;
    /**
     * Starts at 0, which equals SCREEN_ORIENTATION_LANDSCAPE, so a first reading in the landscape
     * range changes nothing and fires no callback.
     */
    private int mOrientation = 0;
    private DeviceOrientationChangedListener mListener;
    private Timer mCallTimer;

    /**
     * With these defaults, 46 to 134 degrees is reverse landscape, 135 to 224 reverse portrait,
     * 225 to 315 landscape, and above 315 or up to 45 portrait; for example, 100 gives reverse
     * landscape and 350 gives portrait.
     */
    private int mFirstQuadrant = 45;
    private int mSecondQuadrant = 135;
    private int mThirdQuadrant = 225;
    private int mFourthQuadrant = 315;

    /**
     * mSDelays is the sensor rate handed to OrientationEventListener; delay is the wait in
     * milliseconds before the listener is told.
     */
    public DeviceOrientationManager(Context global, int mSDelays, long delay) {
        mOrientationListener = new OrientationEventListener(global, mSDelays) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE &&
                        orientation > mFirstQuadrant && orientation < mSecondQuadrant) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    scheduleListener(delay);
                }
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                        orientation >= mThirdQuadrant && orientation <= mFourthQuadrant) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    scheduleListener(delay);
                }
                // ORIENTATION_UNKNOWN (-1, device lying flat) would otherwise match "up to the
                // first boundary" and be taken as portrait.
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                        orientation != OrientationEventListener.ORIENTATION_UNKNOWN &&
                        (orientation > mFourthQuadrant || orientation <= mFirstQuadrant)) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    scheduleListener(delay);
                }
                if (mOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT &&
                        orientation >= mSecondQuadrant && orientation < mThirdQuadrant) {
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    scheduleListener(delay);
                }
            } };
    } 

    public void setQuadrants(int firstQuadrantStart, int secondQuadrantStart, int thirdQuadrantStart, int fourthQuadrantStart) {
        setFirstQuadrant(firstQuadrantStart);
        setSecondQuadrant(secondQuadrantStart);
        setThirdQuadrant(thirdQuadrantStart);
        setFourthQuadrant(fourthQuadrantStart);
    }

    private void checkBounds(int degree) {
        if (degree < 0 || degree > 360)
            throw new IllegalArgumentException("Each quadrant must be between 0 and 360 degrees");
    }

    public void setFirstQuadrant(int firstQuadrant) {
        checkBounds(firstQuadrant);
        mFirstQuadrant = firstQuadrant;
    }

    public void setSecondQuadrant(int secondQuadrant) {
        checkBounds(secondQuadrant);
        if (secondQuadrant <= mFirstQuadrant)
            throw new IllegalArgumentException("Second quadrant must be higher than the first");
        mSecondQuadrant = secondQuadrant;
    }

    public void setThirdQuadrant(int thirdQuadrant) {
        checkBounds(thirdQuadrant);
        if (thirdQuadrant <= mSecondQuadrant)
            throw new IllegalArgumentException("Third quadrant must be higer than the second");
        mThirdQuadrant = thirdQuadrant;
    }

    public void setFourthQuadrant(int fourthQuadrant) {
        checkBounds(fourthQuadrant);
        if (fourthQuadrant <= mThirdQuadrant)
            throw new IllegalArgumentException("Fourth quadrant must be higher than the third");
        mFourthQuadrant = fourthQuadrant;
    }

    /**
     * If no listener is set, the orientation is still updated but nothing is scheduled. A
     * cancelled Timer cannot take new tasks, so a fresh one is created each time. The task reads
     * mOrientation when it runs, on the timer's thread.
     */
    private void scheduleListener(long delay) {
        if (mListener != null) {
            if (mCallTimer != null) {
                mCallTimer.cancel();
                mCallTimer.purge();
            }
            mCallTimer = new Timer();
            mCallTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A local copy keeps a clear on another thread between the check and the call
                    // from causing a null dereference.
                    DeviceOrientationChangedListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceOrientationChange(mOrientation);
                    }
                }
            }, delay);
        }
    }

    public void setDeviceOrientationChangedListener(DeviceOrientationChangedListener listener) {
        mListener = listener;
    }

    public void clearDeviceOrientationChangedListener() {
        mListener = null;
    }

    /**
     * Returns false when the device cannot detect orientation, in which case no callbacks will
     * ever arrive.
     */
    public boolean enable() { 
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        return mOrientationListener.canDetectOrientation();
    }

    public void disable() {
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.disable();
        }
    }

    public int getCurrentOrientation() {
        return mOrientation;
    }
}
