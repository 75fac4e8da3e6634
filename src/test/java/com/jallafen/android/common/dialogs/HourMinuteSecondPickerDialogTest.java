/*
 * Opens the picker dialog at a duration in milliseconds and checks that its three pickers split it
 * into hours, minutes and seconds. It then changes two pickers, presses the positive button and
 * checks that the listener receives the values shown.
 */
package com.jallafen.android.common.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HourMinuteSecondPickerDialogTest {

    @Test
    public void opensAtTheGivenDurationAndReturnsTheHoursMinutesAndSecondsSet() {
        // The listener appends hour, minute and second in order, so one string compare at the end
        // checks all three.
        final List<Integer> picked = new ArrayList<>();
        HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(Robolectric.setupActivity(Activity.class),
                new HourMinuteSecondPickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(HourMinuteSecondView view) {
                        picked.add(view.getCurrentHour());
                        picked.add(view.getCurrentMinute());
                        picked.add(view.getCurrentSecond());
                    }
                });
        // 3,723,000 ms is 3,723 s: 3,600 for 1 hour, 120 for 2 minutes and 3 seconds left over.
        dialog.setTotalTimeMillis(3723000L);
        dialog.show();
        NumberPicker hours = dialog.findViewById(R.id.hmsHourPicker);
        NumberPicker minutes = dialog.findViewById(R.id.hmsMinutePicker);
        NumberPicker seconds = dialog.findViewById(R.id.hmsSecondPicker);
        assertEquals(1, hours.getValue());
        assertEquals(2, minutes.getValue());
        assertEquals(3, seconds.getValue());

        // Hours stay at 1, so the expected result is [1, 45, 0].
        minutes.setValue(45);
        seconds.setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before picked is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[1, 45, 0]", picked.toString());
    }
}
