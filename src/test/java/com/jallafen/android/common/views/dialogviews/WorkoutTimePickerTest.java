/*
 * Checks that a WorkoutTimePicker built with a null attribute set has its layout inflated into
 * itself, so its am/pm switch can be found on the picker, and that getAMPM follows that switch.
 */
package com.jallafen.android.common.views.dialogviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Switch;

import com.jallafen.android.common.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTimePickerTest {

    @Test
    public void inflatesIntoItselfAndTheBoundSwitchPicksAmOrPm() {
        WorkoutTimePicker picker = new WorkoutTimePicker(Robolectric.setupActivity(Activity.class), null);
        Switch amPm = picker.findViewById(R.id.amPmSwitch);

        // Checked gives Calendar.PM and unchecked gives Calendar.AM. Toggling both ways shows the
        // value is read from the switch each time, not fixed at construction.
        amPm.setChecked(true);
        assertEquals(Calendar.PM, picker.getAMPM());
        amPm.setChecked(false);
        assertEquals(Calendar.AM, picker.getAMPM());
    }
}
