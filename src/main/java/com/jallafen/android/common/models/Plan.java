/*
 * Models a workout plan parsed from JSON and fetches plans from the API as jdeferred promises. The
 * constructor copies each present key over its default and builds one PlanWorkout per "workouts"
 * entry. As a side effect it queues the plan's objectives for background storage, so every parsed
 * plan feeds the stored objective options, including each item of an index result. index, show and
 * downloadMissingPlans all go through Api.getInstance().get. downloadMissingPlans reuses index
 * with a "with_ids" param after checking the cache.
 */
package com.jallafen.android.common.models;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.services.Api;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;

/**
 * Workout plan from the /workout-plans API. The summary list leaves out the workouts, so that list
 * is empty there and filled only by show.
 */
public class Plan implements Serializable {
    /**
     * Boxed fields start non-null and are only overwritten with non-null JSON values, so unboxing
     * getters such as getIsPremium, getGender and getRecommendedLength cannot hit a null.
     */
    protected Long planId = 0L;
    protected String name = "";
    protected String slug = "";
    protected String planDescription = "";
    protected String largePlanImage = "";
    protected String smallPlanImage = "";
    protected String link = "";
    protected Boolean isPremium = false;
    protected String difficultyLevel = "";
    /**
     * 1 for men, 2 for women, anything else for both.
     */
    protected Integer gender = 0;
    /**
     * Length of the plan in days.
     */
    protected Integer recommendedLength = 0;
    /**
     * Kept as the server's string rather than parsed to a number; "0" when absent.
     */
    protected String recommendedDaysPerWeek = "0";
    protected List<String> days = new ArrayList<>();
    protected List<String> objectives = new ArrayList<>();
    protected List<PlanWorkout> workouts = new ArrayList<>();

    public Plan(JSONObject json) {
        if (json.getLong("id") != null) planId = json.getLong("id");
        if (json.getString("name") != null) name = json.getString("name");
        if (json.getString("slug") != null) slug = json.getString("slug");
        if (json.getString("link") != null) link = json.getString("link");
        if (json.getString("plan_description") != null) planDescription = json.getString("plan_description");
        if (json.getString("large_plan_image") != null) largePlanImage = json.getString("large_plan_image");
        if (json.getString("small_plan_image") != null) smallPlanImage = json.getString("small_plan_image");
        if (json.getBoolean("premium") != null) isPremium = json.getBoolean("premium");
        if (json.getString("difficulty_level") != null) difficultyLevel = json.getString("difficulty_level");
        if (json.getInteger("gender") != null) gender = json.getInteger("gender");
        if (json.getInteger("recommended_length") != null) recommendedLength = json.getInteger("recommended_length");
        if (json.getString("recommended_days_per_week") != null) recommendedDaysPerWeek = json.getString("recommended_days_per_week");
        // Both lists are replaced by whatever Exercise.stringList returns for the "days" and
        // "objectives" arrays.
        days = Exercise.stringList(json.getJSONArray("days"));
        objectives = Exercise.stringList(json.getJSONArray("objectives"));
        // Stored for the plans filter's Objective options. An objective is a plain name, so the name
        // is its id as well and a name shared by several plans keeps one row.
        List<PlanObjectiveObject> objectiveObjects = new ArrayList<>();
        for (int i = 0; i < objectives.size(); i++) {
            // The objective's position i within this plan's list is passed as the third argument.
            objectiveObjects.add(new PlanObjectiveObject(objectives.get(i), objectives.get(i), i));
        }
        // Runs on every construction, so even parsing a plan only to read it writes its objectives
        // to the database in the background.
        SingleDBManager.getSharedInstance().addAllInBackground(objectiveObjects);

        // Each entry must be a JSON object. A missing array leaves workouts as an empty list,
        // never null.
        JSONArray workoutsArray = json.getJSONArray("workouts");
        if (workoutsArray != null) {
            for (int i = 0; i < workoutsArray.size(); i++) {
                workouts.add(new PlanWorkout(workoutsArray.getJSONObject(i)));
            }
        }
    }

    public Long getPlanId() { return planId; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public String getPlanDescription() { return planDescription; }
    public String getLargePlanImage() { return largePlanImage; }
    public String getSmallPlanImage() { return smallPlanImage; }
    public boolean getIsPremium() { return isPremium; }
    public String getDifficultyLevel() { return difficultyLevel; }
    public int getGender() { return gender; }
    public int getRecommendedLength() { return recommendedLength; }
    public String getRecommendedDaysPerWeek() { return recommendedDaysPerWeek; }
    public List<String> getDays() { return days; }
    public List<String> getObjectives() { return objectives; }
    public List<PlanWorkout> getWorkouts() { return workouts; }

    public String getLink() { return link; }

    // Static methods
    public static Promise index(Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();

        String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans";
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // The body must be a JSON array. Each element becomes a Plan through the
                    // constructor above, so each one also stores its objectives.
                    response.setResult(Api.jsonArrayToList((JSONArray) response.getJson(), Plan.class));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    public static Promise show(Object planIdOrSlug, Map<String, Object> params, Api.HTTPCachePolicy cachePolicy) {
        final Deferred deferred = new DeferredObject();
        // A null params map is replaced by an empty one before the request, so callers may pass
        // null here. index passes its params through unchanged.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // The id or slug is appended as text, so a Long 42 gives "/workout-plans/42" and a slug
        // "full-body" gives "/workout-plans/full-body".
        String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans/" + planIdOrSlug;
        Api.getInstance().get(url, params, cachePolicy, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    deferred.reject(error);
                } else {
                    // show expects a single JSON object and parses it into a full Plan, including
                    // its workouts.
                    response.setResult(new Plan((JSONObject) response.getJson()));
                    deferred.resolve(response);
                }
            }
        });
        return deferred.promise();
    }

    /**
     * Makes sure the full plans of these ids are in the cache, as the one "with_ids" index that
     * UserPlan.userPlanForPlanWorkoutId reads back. Nothing is requested when that index is cached
     * already; either way the promise resolves with MultipleResults.
     */
    public static Promise downloadMissingPlans(Collection<Long> planIds) {
        Map<String, Object> params = new HashMap<>();
        // Joined in the collection's iteration order, so ids 3 and 7 give "3,7". This string is
        // also the param of the cache lookup below. Guava's Joiner throws on a null id.
        params.put("with_ids", Joiner.on(",").join(planIds));

        String url = Application.getInstance().getString(R.string.api_base_url) + "/workout-plans";
        // An empty collection resolves at once without touching the cache. Otherwise, a non-null
        // cached response for this URL and param means no request is made.
        if (planIds.isEmpty() || Api.getInstance().get(url, params) != null) {
            // Resolved with an empty MultipleResults so both paths hand callers the same value
            // type as when() below.
            return new DeferredObject().resolve(new MultipleResults(0)).promise();
        }

        // when() over a single promise resolves with a MultipleResults holding index's response,
        // or rejects with index's error.
        return new DefaultDeferredManager().when(new Promise[] { index(params, Api.HTTPCachePolicy.Ignore) });
    }
}
