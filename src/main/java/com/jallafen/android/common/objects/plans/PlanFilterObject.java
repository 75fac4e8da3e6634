/*
 * Holds the plan-filter state for a grouped option list. The map itself goes from each group label
 * to that group's option labels, and two side maps hold a selection flag per option and the list
 * of selected option labels per group. reset builds all three from string resources, using
 * getChildList for each group's options. setSelectedItem keeps the flag list and the name list in
 * step, and filterPlans reads only the selected-name lists to decide which plans to keep. Group
 * positions follow the DIFFICULTY_LEVEL to PLAN_LENGTH constants, so the filter_plan array order
 * must match them.
 */
package com.jallafen.android.common.objects.plans;

import android.content.res.Resources;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("unused")
public class PlanFilterObject extends LinkedHashMap<String, ArrayList<String>> implements Serializable {
    /**
     * Index of each group: it is the position passed to getChildList by reset and the loop index i
     * compared in filterPlans.
     */
    public static final int DIFFICULTY_LEVEL = 0;
    public static final int PLAN_OBJECTIVE = 1;
    public static final int FREE_PRO = 2;
    public static final int GENDER = 3;
    public static final int DAYS_PER_WEEK = 4;
    public static final int PLAN_LENGTH = 5;

    /**
     * Per group, one flag per option in the same order as that group's option list, so flag j
     * belongs to option j of get(group).
     */
    private LinkedHashMap<String, ArrayList<Boolean>> mSelectedMap;
    /**
     * Per group, the labels of the options selected right now; filterPlans reads only this map.
     */
    private LinkedHashMap<String, ArrayList<String>> mSelectedChildNameMap;

    public PlanFilterObject() {
        reset();
    }

    /**
     * Copies the three maps entry by entry after reset. The lists are the same objects as in
     * other, not duplicates, so a selection changed through one filter also shows in the other.
     */
    public PlanFilterObject(PlanFilterObject other) {
        reset();

        for(String key: other.keySet()) {
            ArrayList<String> obj = other.get(key);
            put(key, obj);
        }

        for(String key: other.mSelectedMap.keySet()) {
            ArrayList<Boolean> value = other.mSelectedMap.get(key);
            mSelectedMap.put(key, value);
        }

        for(String key: other.mSelectedChildNameMap.keySet()) {
            ArrayList<String> value = other.mSelectedChildNameMap.get(key);
            mSelectedChildNameMap.put(key, value);
        }
    }

    /* Get the is the item selected */
    public boolean getSelectedItem(String group, int position) {
        // Throws NullPointerException for a group that is not in the map, and
        // IndexOutOfBoundsException for a position past that group's option list.
        return mSelectedMap.get(group).get(position);
    }

    /* Get the select key map */
    public ArrayList<Boolean> getSelected(String group) {
        return mSelectedMap.get(group);
    }

    /* Get the select key map */
    public ArrayList<String> getSelectedChildNameMap(String group) {
        return mSelectedChildNameMap.get(group);
    }

    /**
     * The constructors also call this. It rebuilds both side maps from scratch and puts a fresh
     * option list under each group label, replacing any list already stored there.
     */
    public void reset () {
        mSelectedMap = new LinkedHashMap<>();
        mSelectedChildNameMap = new LinkedHashMap<>();
        Resources res = Application.getInstance().getResources();
        String[] parentList = res.getStringArray(R.array.filter_plan);
        String allValue = Application.getResourceString(R.string.all);

        for (int i = 0; i < parentList.length; i++) {
            ArrayList<String> childList = getChildList(i);
            put(parentList[i], childList);
            ArrayList<Boolean> groupList = new ArrayList<>();
            for (int j =0; j< childList.size(); j++) {
                // Only the option whose label matches the all string, ignoring case, starts
                // selected; for example, options [All, Easy, Hard] give flags [true, false,
                // false].
                if (childList.get(j).equalsIgnoreCase(allValue)) {
                    groupList.add(true);
                } else
                    groupList.add(false);
            }
            mSelectedMap.put(parentList[i], groupList);

            // The selected names start as a list built by ListUtils.getList from the all string,
            // so every group starts out unfiltered.
            ArrayList<String> allValueList = ListUtils.getList(ArrayList.class, allValue);
            mSelectedChildNameMap.put(parentList[i], allValueList);
        }
    }

    /* Set the selected item */
    public void setSelectedItem(String group, int position, boolean selected) {
        // remember to add this global filter name "All"
        getSelected(group).set(position, selected);
        // The flag and the name are updated together so the two maps stay in step; the name is
        // read from this group's option list at the same position.
        ArrayList<String> selectedChildNameMap = getSelectedChildNameMap(group);

        String name = this.get(group).get(position);

        if (selected) { //need to add into list
            // The contains check keeps a label from being listed twice when an option that is
            // already selected is selected again.
            if (!selectedChildNameMap.contains(name))
                selectedChildNameMap.add(name);
        } else { //need to remove from list
            // Selecting another option leaves the all label in this list, and filterPlans lets a
            // group through while that label is present, so the all option has to be deselected
            // before a group narrows the results.
            selectedChildNameMap.remove(name);
        }
    }

    /* Get subItem List */
    public static ArrayList<String> getChildList(int group) {
        // Zero marks an unknown group: any group outside 0 to 5 falls through the switch and gets
        // an empty list.
        int textArray = 0;
        switch (group) {
            case DIFFICULTY_LEVEL:
                textArray = R.array.difficulty_level;
                break;
            case PLAN_OBJECTIVE:
                textArray = 2;
                break;
            case FREE_PRO:
                textArray = R.array.free_pro;
                break;
            case GENDER:
                textArray = R.array.gender;
                break;
            case DAYS_PER_WEEK:
                textArray = R.array.days_per_week;
                break;
            case PLAN_LENGTH:
                textArray = R.array.plan_length;
                break;
        }
        ArrayList<String> childList = new ArrayList<>();

        // Every known group gets an All option at position 0, ahead of its own options.
        if (textArray != 0) { //add All to the list
            String allFilter = "All";
            childList.add(allFilter);
        }

        if (group == PLAN_OBJECTIVE) {
            // Objective options come from the database instead of resources, one per distinct name
            // via getAllWithGroupby on name, so this list follows the stored PlanObjectiveObject
            // rows.
            SingleDBManager manager = SingleDBManager.getSharedInstance();
            List<PlanObjectiveObject> objectives = manager.getAllWithGroupby(PlanObjectiveObject.class, "name");
            for(PlanObjectiveObject objective: objectives) {
                childList.add(objective.getName());
            }
        } else if (textArray != 0) {
            String[] data = Application.getInstance().getResources().getStringArray(textArray);
            for (String s : data) {
                childList.add(s);
            }
        }

        return childList;
    }

    //filter plans with selected child name map
    public List<Plan> filterPlans(List<Plan> plans) {
        List<Plan> result = new ArrayList<>();
        // Keys come out in insertion order, which reset took from filter_plan, so position i is
        // what gets compared with the group constants below.
        String[] keys = this.keySet().toArray(new String[this.keySet().size()]);

        String allText = Application.getResourceString(R.string.all);

        for (Plan plan : plans) {
            // A plan is kept unless some group check fails and breaks out; a group whose selected
            // names include the all string never rejects a plan.
            boolean canAdd = true;
            for (int i = 0; i < keys.length; i++) {
                //get key details
                ArrayList<String> details = getSelectedChildNameMap(keys[i]);
                if (i == DIFFICULTY_LEVEL) {
                    if (!details.contains(allText) && !details.contains(plan.getDifficultyLevel())) {
                        canAdd = false;
                        break;
                    }
                } else if (i == FREE_PRO) {
                    if (!details.contains(allText)) {
                        // Premium plans need the pro label selected and other plans need the free
                        // label; for example, a free plan with only pro selected is dropped.
                        if (plan.getIsPremium() && !details.contains(Application.getResourceString(R.string.pro))) {
                            canAdd = false;
                            break;
                        } else if (!plan.getIsPremium() && !details.contains(Application.getResourceString(R.string.free))){
                            canAdd = false;
                            break;
                        }
                    }

                } else if (i == GENDER) {
                    if (!details.contains(allText)) {
                        // Gender 1 needs the male label and gender 2 needs the female label; any
                        // other gender value passes this group.
                        if (plan.getGender() == 1 && !details.contains(Application.getResourceString(R.string.male))) {
                            canAdd = false;
                            break;
                        } else if (plan.getGender() == 2 && !details.contains(Application.getResourceString(R.string.female))) {
                            canAdd = false;
                            break;
                        }
                    }
                } else if (i == PLAN_LENGTH) {
                    if (!details.contains(allText)) {
                        String lengthDetail = "";
                        // Recommended length falls into the first bucket whose upper bound it
                        // fits: 7 needs less_one_week, while 20 exceeds 7 but is at most 30, so it
                        // needs less_one_month.
                        if (plan.getRecommendedLength() <= 7)
                            lengthDetail = Application.getResourceString(R.string.less_one_week);
                        else if (plan.getRecommendedLength() <= 30)
                            lengthDetail = Application.getResourceString(R.string.less_one_month);
                        else if (plan.getRecommendedLength() <= 90)
                            lengthDetail = Application.getResourceString(R.string.less_three_month);
                        if (!details.contains(lengthDetail)) {
                            canAdd = false;
                            break;
                        }
                    }
                } else if (i == PLAN_OBJECTIVE) {
                    //here is list, you need to check the list
                    if (!details.contains(allText)) {
                        // Passes when any selected name equals any entry in the plan's objectives,
                        // so a plan with an empty objectives list always fails once All is
                        // deselected.
                        boolean objectiveInList = false;
                        List<String> objectives = plan.getObjectives();
                        for (int j = 0; j < details.size(); j++) {
                            String objectiveName = details.get(j);
                            for (String objectiveId : objectives) {
                                if (objectiveId.equals(objectiveName)) {
                                    objectiveInList = true;
                                    break;
                                }
                            }
                        }
                        if (!objectiveInList) {
                            canAdd = false;
                            break;
                        }
                    }
                } else if (i == DAYS_PER_WEEK) {
                    if (!details.contains(allText)) {
                        // Matches when some selected label, converted with
                        // DateUtils.convertStringNumberToInt, equals the plan's recommended days
                        // per week.
                        int days = Integer.valueOf(plan.getRecommendedDaysPerWeek());
                        boolean match = false;
                        for (String string : details) {
                            if (DateUtils.convertStringNumberToInt(string) == days) {
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                            canAdd = false;
                            break;
                        }
                    }
                }

                //reaching this point indicates we can add this in to result
                canAdd = true;
            }

            // Input order is kept, so the result is the given list minus rejected plans; an empty
            // input gives an empty list.
            if (canAdd) {
                result.add(plan);
            }
        }

        return result;
    }
}
