/*
 * Checks Bundler, which fills an object's annotated fields from a Bundle and writes saved fields
 * into a new one, including fields of a superclass. @PIArg fields are read under their argName, or
 * under the field name with a leading m dropped, and values are converted to the field type.
 * Whether required and nonNull are enforced depends on a static switch, setsUseConstraints, which
 * each test leaves off. @PISave fields go out through createBundle and come back through
 * loadBundle.
 */
package com.lorretor.android.powerinflater.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundlerTest {

    static class BaseScreen {
        /**
         * Read under "ShowBack", not under the field name.
         */
        @PIArg(argName = "ShowBack") boolean showBack = false;
        /**
         * Read under "Title", because the leading m of mTitle is dropped.
         */
        @PIArg String mTitle = "";
    }

    static class PlanScreen extends BaseScreen {
        /**
         * An Object field takes the value as stored, here a Long.
         */
        @PIArg Object planIdOrSlug;
        /**
         * The int 100 in the bundle fills this double as 100.0.
         */
        @PIArg double total_weight;
        /**
         * required needs the key to be present; nonNull also needs its value to be non-null.
         */
        @PIArg(required = true, nonNull = true) Long userId;
        @PIArg(required = true) ArrayList<Long> users;
    }

    static class EditScreen {
        /**
         * Saved under "User", with the leading m dropped as for arguments.
         */
        @PISave ArrayList<String> mUser;
        @PISave boolean isChanged;
        /**
         * Not annotated, so createBundle leaves it out and loadBundle leaves it alone.
         */
        String notSaved = "kept";
    }

    /**
     * The switch is static, so it is turned off after each test to keep one test from changing the
     * next.
     */
    @After
    public void constraintsOff() {
        Bundler.setsUseConstraints(false);
    }

    @Test
    public void argumentsFillFieldsUnderArgNameOrFieldNameWithoutLeadingM() {
        Bundle args = new Bundle();
        args.putBoolean("ShowBack", true);
        args.putString("Title", "Plans");
        args.putLong("planIdOrSlug", 7L);
        args.putInt("total_weight", 100);
        args.putLong("userId", 3L);
        args.putSerializable("users", new ArrayList<>(Arrays.asList(1L, 2L)));
        PlanScreen screen = new PlanScreen();

        Bundler.loadBundle(screen, args);

        assertTrue(screen.showBack);
        assertEquals("Plans", screen.mTitle);
        assertEquals(7L, screen.planIdOrSlug);
        assertEquals(100.0, screen.total_weight, 0);
        assertEquals(Long.valueOf(3), screen.userId);
        assertEquals(Arrays.asList(1L, 2L), screen.users);
    }

    @Test
    public void missingRequiredAndNullNonNullArgumentsAreReportedOnlyWithConstraints() {
        Bundle args = new Bundle();
        // The userId key is present with a null value and users is absent, so each constraint has
        // one case to fail.
        args.putSerializable("userId", null);

        // The app's Application turns the constraints on at start.
        Bundler.setsUseConstraints(false);
        PlanScreen lenient = new PlanScreen();
        Bundler.loadBundle(lenient, args);
        // With constraints off, the null is stored, and the missing Title leaves mTitle at its
        // default "".
        assertNull(lenient.userId);
        assertEquals("", lenient.mTitle);

        Bundler.setsUseConstraints(true);
        try {
            Bundler.loadBundle(new PlanScreen(), args);
            fail();
        } catch (IllegalArgumentException e) {
            // Both problems are reported in one message rather than stopping at the first.
            assertTrue(e.getMessage(), e.getMessage().contains("\"userId\" is null"));
            assertTrue(e.getMessage(), e.getMessage().contains("missing required argument \"users\""));
        }
    }

    @Test
    public void saveFieldsRoundTripThroughCreateBundle() {
        EditScreen before = new EditScreen();
        before.mUser = new ArrayList<>(Arrays.asList("ann"));
        before.isChanged = true;
        before.notSaved = "changed";

        Bundle state = Bundler.createBundle(before);
        // Only the two @PISave fields are written, so the bundle has two keys.
        assertEquals(2, state.size());
        assertTrue(state.containsKey("User"));

        EditScreen after = new EditScreen();
        Bundler.loadBundle(after, state);
        assertEquals(Arrays.asList("ann"), after.mUser);
        assertTrue(after.isChanged);
        assertEquals("kept", after.notSaved);
    }
}
