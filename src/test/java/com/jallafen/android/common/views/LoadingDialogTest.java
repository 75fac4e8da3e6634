/*
 * Runs one LoadingDialog inside a Robolectric activity three times: a normal dismiss, an error,
 * and closing by dismissSuper or by time-out. Time passes only through idle, which advances the
 * main looper's virtual clock so delayed closes run when the test asks. The message and progress
 * views are looked up once before the first show and checked after each step, so the test expects
 * the dialog to keep the same views across runs.
 */
package com.jallafen.android.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsProgressThenTheFinalMessageOrTheErrorBeforeClosing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The setters return the dialog, so they chain. The 30000 ms time-out never comes due
        // within this run's 2000 ms of idling.
        LoadingDialog dialog = new LoadingDialog(activity).setMessage("Saving").setFinalMessage("Saved").setTimeOut(30000);
        TextView message = dialog.findViewById(R.id.loadingDialogMessageView);
        View progress = dialog.findViewById(R.id.loadingDialogProgressView);

        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("Saving", message.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // dismiss shows the final message for a moment.
        dialog.dismiss();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", message.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // Two seconds of virtual time is enough for the delayed close; the test checks only that
        // it happens within that span, not the exact delay.
        idle(2000);
        assertFalse(dialog.isShowing());

        // The next run spins again; an error replaces the final message.
        dialog.show();
        assertEquals("Saving", message.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The error text takes the place of both "Saving" and the final message, and the dialog
        // still closes by itself within the next 2000 ms.
        dialog.showError("Login Failed");
        assertEquals("Login Failed", message.getText().toString());
        idle(2000);
        assertFalse(dialog.isShowing());

        // dismissSuper closes at once, and a request that outlasts the time-out closes it too.
        dialog.show();
        dialog.dismissSuper();
        assertFalse(dialog.isShowing());
        // The time-out is now 5000 ms. The dialog is still open after 4000 ms and closed by 5500
        // ms, which brackets the time-out.
        dialog.setTimeOut(5000).show();
        idle(4000);
        assertTrue(dialog.isShowing());
        idle(1500);
        assertFalse(dialog.isShowing());
    }

    /**
     * Advances the paused main looper by the given virtual milliseconds and runs every task that
     * falls due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
