/*
 * Asks a yes/no question through DialogModule twice, answering once with the positive button and
 * once with the negative. It checks that the shared listener gets each button code in order and
 * that the dialog closes after each click. The module is attached to a Robolectric activity
 * through onCreate before any question is made.
 */
package com.lorretor.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogModuleTest {

    @Test
    public void showsAQuestionWhoseButtonsAnswerTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogModule module = new DialogModule();
        module.onCreate(activity, null);

        final List<Integer> answers = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answers.add(which);
            }
        };

        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE };
        for (int which : buttons) {
            // The message argument is empty, yet the assertion below expects the dialog's message
            // to equal the title string.
            module.makeQuestion(activity.getString(android.R.string.dialog_alert_title), "",
                    activity.getString(android.R.string.yes), activity.getString(android.R.string.no), listener, listener);
            // getLatestDialog returns the most recently shown dialog, so each pass checks the one
            // just made.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(android.R.string.dialog_alert_title),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(which).performClick();
            // Idling runs any dismissal the click posted to the main looper before isShowing is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // One answer per pass, in button order: positive, then negative.
        assertEquals(2, answers.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) answers.get(0));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) answers.get(1));
    }
}
