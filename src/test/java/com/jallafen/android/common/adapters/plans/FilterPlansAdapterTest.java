/*
 * Checks the plan filter against three plans built from JSON. It covers
 * PlanFilterObject.filterPlans narrowing by each group and by several groups at once, and
 * FilterPlansAdapter's option clicks, labels and group count. Groups are named by the filter_plan
 * string array, indexed by PlanFilterObject's group constants, and option 0 of each group is
 * "All". setUp waits until the plans' objectives are stored, and tearDown erases the cached user
 * so the premium user of one test cannot reach another.
 */
package com.jallafen.android.common.adapters.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.views.PlansFilterCellView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The plan filter's rules: what each group lets through (PlanFilterObject.filterPlans) and how
 * the filter screen's options keep "All" exclusive and hide the free/pro group from free users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterPlansAdapterTest {

    /**
     * Group names in filter_plan order, read in setUp; indexed by PlanFilterObject's group
     * constants.
     */
    private String[] groups;
    /**
     * Arguments: id, name, difficulty, premium, gender, recommended days, days per week,
     * objectives. Gender 0 is for both genders, as the GENDER asserts show.
     */
    private final Plan shortMalePlan = plan(1, "Sprint Week", "Beginner", false, 1, 7, "3", "Endurance");
    private final Plan longFemalePlan = plan(2, "Strong Spring", "Advanced", true, 2, 60, "4", "Build strength");
    private final Plan veryLongPlan = plan(3, "Year of Running", "Intermediate", false, 0, 120, "2", "Endurance", "Lose fat");
    /**
     * filterPlans keeps this order, so each expected name list is written in it.
     */
    private final List<Plan> plans = Arrays.asList(shortMalePlan, longFemalePlan, veryLongPlan);

    @Before
    public void setUp() throws Exception {
        groups = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.filter_plan);
        // The objective options come from the objectives the plans stored when they were read.
        SingleDBManager db = SingleDBManager.getSharedInstance();
        // Gives up without failing after 5 s of real time. The loop idles the main looper until
        // the three distinct objectives (Endurance, Build strength, Lose fat) are stored.
        long end = System.currentTimeMillis() + 5000;
        while (db.getAll(PlanObjectiveObject.class).size() < 3 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() {
        UserInfoCache.getSharedInstance().erase();
    }

    @Test
    public void eachGroupNarrowsThePlansAndGroupsCombine() {
        // A new filter has "All" in every group, so every plan passes, in order.
        assertEquals(plans, new PlanFilterObject().filterPlans(plans));

        // 7 days falls in less_one_week; 60 days falls in less_three_month, as the next assert
        // shows.
        assertEquals(names(shortMalePlan), names(only(PlanFilterObject.PLAN_LENGTH, R.string.less_one_week)));
        // 120 days falls in no length bucket, so it passes only while "All" is chosen.
        assertEquals(names(shortMalePlan, longFemalePlan), names(only(PlanFilterObject.PLAN_LENGTH, R.string.less_one_week, R.string.less_three_month)));
        assertEquals(names(longFemalePlan), names(only(PlanFilterObject.DAYS_PER_WEEK, R.string.four)));
        // A plan for both genders passes either choice.
        assertEquals(names(shortMalePlan, veryLongPlan), names(only(PlanFilterObject.GENDER, R.string.male)));
        assertEquals(names(longFemalePlan, veryLongPlan), names(only(PlanFilterObject.GENDER, R.string.female)));
        // Only the premium plan passes "pro".
        assertEquals(names(longFemalePlan), names(only(PlanFilterObject.FREE_PRO, R.string.pro)));
        // Objective and difficulty options are the plans' own values, so pick takes them as plain
        // text.
        assertEquals(names(shortMalePlan, veryLongPlan), names(pick(new PlanFilterObject(), PlanFilterObject.PLAN_OBJECTIVE, "Endurance").filterPlans(plans)));
        assertEquals(names(longFemalePlan), names(pick(new PlanFilterObject(), PlanFilterObject.DIFFICULTY_LEVEL, "Advanced").filterPlans(plans)));

        // Groups combine with AND. Endurance keeps shortMalePlan and veryLongPlan, male keeps both
        // of them, and less than a week keeps only shortMalePlan.
        PlanFilterObject both = pick(new PlanFilterObject(), PlanFilterObject.PLAN_OBJECTIVE, "Endurance");
        pick(both, PlanFilterObject.GENDER, getString(R.string.male));
        pick(both, PlanFilterObject.PLAN_LENGTH, getString(R.string.less_one_week));
        assertEquals(names(shortMalePlan), names(both.filterPlans(plans)));
    }

    @Test
    public void optionsKeepAllExclusiveAndFreeUsersSeeNoProGroup() {
        // No premium user is cached, so the free/pro group is left out and there is one group
        // fewer than in filter_plan.
        FilterPlansAdapter adapter = new FilterPlansAdapter(null);
        // Only used as the parent for getChildView and as the source view for onChildClick.
        ExpandableListView list = new ExpandableListView(RuntimeEnvironment.getApplication());
        assertEquals(groups.length - 1, adapter.getGroupCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            shown.add(adapter.getGroup(i));
        }
        assertFalse(shown.contains(getString(R.string.free_pro)));

        // Adapter positions shift once free/pro is hidden, so groups are found by name rather than
        // by constant.
        int gender = shown.indexOf(groups[PlanFilterObject.GENDER]);
        assertEquals("All", adapter.getSelectedChildrenString(gender));
        // Option 1 is male; ticking it unticks "All", as the following asserts check.
        click(adapter, list, gender, 1);
        assertEquals(getString(R.string.male), adapter.getSelectedChildrenString(gender));
        assertFalse(adapter.getPlanFilterObject().getSelectedItem(groups[PlanFilterObject.GENDER], 0));
        assertEquals(names(shortMalePlan, veryLongPlan), names(adapter.getPlanFilterObject().filterPlans(plans)));

        // Unticking the last option brings "All" back.
        click(adapter, list, gender, 1);
        assertTrue(adapter.getPlanFilterObject().getSelectedItem(groups[PlanFilterObject.GENDER], 0));

        int days = shown.indexOf(groups[PlanFilterObject.DAYS_PER_WEEK]);
        // Options 2 and 4 let through veryLongPlan's 2 and longFemalePlan's 4 days, but not
        // shortMalePlan's 3. With more than one option ticked, the label becomes a count.
        click(adapter, list, days, 2);
        click(adapter, list, days, 4);
        assertEquals("2 selected", adapter.getSelectedChildrenString(days));
        assertEquals(names(longFemalePlan, veryLongPlan), names(adapter.getPlanFilterObject().filterPlans(plans)));
        // "All" clears the others.
        click(adapter, list, days, 0);
        assertEquals("All", adapter.getSelectedChildrenString(days));
        assertEquals(plans, adapter.getPlanFilterObject().filterPlans(plans));

        // Every option ticked is the same as "All".
        int length = shown.indexOf(groups[PlanFilterObject.PLAN_LENGTH]);
        // Starts at 1 to skip "All"; once every other option is ticked, the group reads "All"
        // again.
        for (int i = 1; i < adapter.getChildrenCount(length); i++) {
            click(adapter, list, length, i);
        }
        assertEquals("All", adapter.getSelectedChildrenString(length));

        // A premium user gets the free/pro group as well.
        UserInfoObject premium = new UserInfoObject();
        premium.setPremium(true);
        UserInfoCache.getSharedInstance().setData(premium);
        // With the premium user cached, a new adapter shows every filter_plan group; tearDown
        // erases this user.
        assertEquals(groups.length, new FilterPlansAdapter(null).getGroupCount());
    }

    //==============================================================================================

    private static void click(FilterPlansAdapter adapter, ExpandableListView list, int group, int child) {
        // Builds the option's cell view to pass to onChildClick, where child also serves as the id
        // argument.
        PlansFilterCellView cell = adapter.getChildView(group, child, false, null, list);
        adapter.onChildClick(list, cell, group, child, child);
    }

    /** A filter with one group set to the given options instead of "All". */
    private List<Plan> only(int group, int... options) {
        PlanFilterObject filter = new PlanFilterObject();
        for (int option : options) {
            pick(filter, group, getString(option));
        }
        return filter.filterPlans(plans);
    }

    private PlanFilterObject pick(PlanFilterObject filter, int group, String option) {
        String name = groups[group];
        // Unticks "All" first, so the group lets through only the picked options. indexOf finds
        // the option by its label among the group's options.
        filter.setSelectedItem(name, 0, false);
        filter.setSelectedItem(name, filter.get(name).indexOf(option), true);
        return filter;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> names(Plan... plans) {
        return names(Arrays.asList(plans));
    }

    private static List<String> names(List<Plan> plans) {
        List<String> names = new ArrayList<>();
        for (Plan plan : plans) {
            names.add(plan.getName());
        }
        return names;
    }

    private static Plan plan(long id, String name, String difficulty, boolean premium, int gender, int days, String perWeek, String... objectives) {
        // name and difficulty are spliced into the JSON unescaped, so they must hold no quotes.
        // Days per week is written as a string and the objectives as a JSON array.
        return new Plan(JSON.parseObject("{\"id\":" + id + ",\"name\":\"" + name + "\",\"difficulty_level\":\"" + difficulty
                + "\",\"premium\":" + premium + ",\"gender\":" + gender + ",\"recommended_length\":" + days
                + ",\"recommended_days_per_week\":\"" + perWeek + "\",\"objectives\":" + JSON.toJSONString(objectives) + "}"));
    }
}
