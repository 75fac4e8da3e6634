/*
 * Robolectric test of EditTextDialogBuilder. For each input, it builds a dialog with a validity
 * checker and an input-check listener, shows it, clicks the positive button and collects the
 * listener's reports in order. It expects the malformed input to go to onFailure and the padded
 * address to go to onSuccess.
 */
package com.lorretor.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextDialogBuilderTest {

    @Test
    public void positiveButtonReportsWhetherTheInputPassedTheCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<>();

        for (String input : new String[] { "not-an-address", " someone@example.com " }) {
            EditTextDialogBuilder builder = new EditTextDialogBuilder(activity, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input);
            builder.setTitle("Email");
            // With a null click listener, the outcome is reported only through the
            // InputCheckListener.
            builder.setPositiveButton("Done", null);
            builder.setValidityChecker(new EditTextDialogBuilder.ValidityChecker() {
                @Override
                public boolean isValid(String text) {
                    // The pattern allows no whitespace, so the padded address passes only if the
                    // builder trims the text before checking it; the expected success text is also
                    // trimmed.
                    return text.matches("[^@\\s]+@[^@\\s]+");
                }
            }).setInputCheckListener(new EditTextDialogBuilder.InputCheckListener() {
                @Override
                public void onFailure(String text) {
                    results.add("failure:" + text);
                }

                @Override
                public void onSuccess(String text) {
                    results.add("success:" + text);
                }
            });
            AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-looper tasks posted by the click, so the report arrives before the
            // next dialog is built.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("failure:not-an-address", results.get(0));
        assertEquals("success:someone@example.com", results.get(1));
    }
}
